/*
 * Handles a remote cloud-update command: it logs the serial and request id, asks UpdateService to
 * start its asynchronous update, and answers immediately.
 */
package pl.lorlevik.logger.mqtt.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.UpdateService;

@Component("softwareUpdateCommandHandler")
public class SoftwareUpdateCommandHandler implements DeviceCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(SoftwareUpdateCommandHandler.class);

    private final UpdateService updateService;

    public SoftwareUpdateCommandHandler(UpdateService updateService) {
        this.updateService = updateService;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        log.info("Zdalna aktualizacja z chmury (serial={}, requestId={})", ctx.serialNumber(), ctx.requestId());
        // OK is returned whenever runUpdateAsync returns without throwing; the result of the
        // update itself is not reflected in the status.
        updateService.runUpdateAsync();
        return CommandStatus.OK;
    }
}
