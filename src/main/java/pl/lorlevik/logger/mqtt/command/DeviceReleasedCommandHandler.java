/*
 * Handles deviceReleased by having AccountOwnershipService mark the account as released, then
 * logging the serial. It ignores the request id and the payload. It returns OK whenever
 * markReleased returns normally; an exception from that call is not caught here.
 */
package pl.lorlevik.logger.mqtt.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.AccountOwnershipService;

/**
 * This name matches DEVICE_RELEASED's handlerBeanName.
 */
@Component("deviceReleasedCommandHandler")
public class DeviceReleasedCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(DeviceReleasedCommandHandler.class);

    private final AccountOwnershipService ownershipService;

    public DeviceReleasedCommandHandler(AccountOwnershipService ownershipService) {
        this.ownershipService = ownershipService;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        ownershipService.markReleased();
        log.info("Konto ACME odpięte (deviceReleased, serial={})", ctx.serialNumber());
        return CommandStatus.OK;
    }
}
