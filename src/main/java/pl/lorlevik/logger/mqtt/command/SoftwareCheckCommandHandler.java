/*
 * Handles a remote software-check command by logging the device serial and request id, then
 * running a cloud update check followed by a status publish on a virtual thread. handle returns OK
 * at once, so the status says nothing about how the check or publish turned out.
 */
package pl.lorlevik.logger.mqtt.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.UpdateService;
import pl.lorlevik.logger.telemetry.TelemetryExportService;

@Component("softwareCheckCommandHandler")
public class SoftwareCheckCommandHandler implements DeviceCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(SoftwareCheckCommandHandler.class);

    private final UpdateService updateService;
    private final TelemetryExportService telemetry;

    public SoftwareCheckCommandHandler(UpdateService updateService, TelemetryExportService telemetry) {
        this.updateService = updateService;
        this.telemetry = telemetry;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        log.info("Zdalne sprawdzenie aktualizacji (serial={}, requestId={})", ctx.serialNumber(), ctx.requestId());
        // The publish runs only after checkForCloudReport returns on this thread; an exception
        // from the check ends the thread and skips the publish.
        Thread.ofVirtual().name("software-check").start(() -> {
            updateService.checkForCloudReport();
            telemetry.publishStatus();
        });
        return CommandStatus.OK;
    }
}
