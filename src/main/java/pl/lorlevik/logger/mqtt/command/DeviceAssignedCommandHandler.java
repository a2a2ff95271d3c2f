/*
 * Handles deviceAssigned by having AccountOwnershipService mark the local account as linked, then
 * logging the serial. It ignores the request id and the payload. It returns OK whenever
 * markLocalLinked returns normally; an exception from that call is not caught here.
 */
package pl.lorlevik.logger.mqtt.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.AccountOwnershipService;

/**
 * This name matches DEVICE_ASSIGNED's handlerBeanName.
 */
@Component("deviceAssignedCommandHandler")
public class DeviceAssignedCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(DeviceAssignedCommandHandler.class);

    private final AccountOwnershipService ownershipService;

    public DeviceAssignedCommandHandler(AccountOwnershipService ownershipService) {
        this.ownershipService = ownershipService;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        ownershipService.markLocalLinked();
        log.info("Konto ACME powiązane (deviceAssigned, serial={})", ctx.serialNumber());
        return CommandStatus.OK;
    }
}
