/*
 * Handles a notice that the synoptic diagram changed in the cloud by running the sync service's
 * reconcile on the calling thread. It logs the serial with the boolean result and maps true to OK
 * and false to WARN.
 */
package pl.lorlevik.logger.mqtt.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.SynopticCloudSyncService;

@Component("synopticDiagramChangedCommandHandler")
public class SynopticDiagramChangedCommandHandler implements DeviceCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(SynopticDiagramChangedCommandHandler.class);

    private final SynopticCloudSyncService sync;

    public SynopticDiagramChangedCommandHandler(SynopticCloudSyncService sync) {
        this.sync = sync;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        boolean ok = sync.reconcile();
        log.info("Schemat synoptyczny zmieniony w cloud (serial={}, uzgodniono={})", ctx.serialNumber(), ok);
        return ok ? CommandStatus.OK : CommandStatus.WARN;
    }
}
