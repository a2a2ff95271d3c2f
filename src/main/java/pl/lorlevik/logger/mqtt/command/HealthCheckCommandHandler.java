/*
 * Answers healthcheck by probing local readiness and posting a HealthcheckReport for the command's
 * serial to CloudDeviceApiClient. The report carries the request id, the probe status, the check
 * time and a device inventory snapshot. The returned status mirrors the probe, and any failure
 * while probing or posting is downgraded to WARN instead of propagating.
 */
package pl.lorlevik.logger.mqtt.command;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.cloud.HealthcheckReport;
import pl.lorlevik.logger.cloud.HealthcheckStatus;
import pl.lorlevik.logger.service.SystemTimeService;
import pl.lorlevik.logger.telemetry.DeviceInventoryService;

@Component("healthCheckCommandHandler")
public class HealthCheckCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(HealthCheckCommandHandler.class);

    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final SystemTimeService systemTimeService;
    private final DeviceInventoryService deviceInventory;

    public HealthCheckCommandHandler(CloudDeviceApiClient cloudDeviceApiClient,
                                     SystemTimeService systemTimeService,
                                     DeviceInventoryService deviceInventory) {
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.systemTimeService = systemTimeService;
        this.deviceInventory = deviceInventory;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        try {
            // A missing request id is the only path that returns ERROR. Nothing is probed or
            // posted then, because the report could not be matched to its request.
            if (ctx.requestId() == null || ctx.requestId().isBlank()) {
                log.warn("healthcheck bez requestId — pomijam (serial={})", ctx.serialNumber());
                return CommandStatus.ERROR;
            }
            HealthcheckStatus status = probeLocalHealth();
            // This time is taken after the probe, from the wall clock rather than from
            // SystemTimeService.
            Instant checkedAt = Instant.now();
            cloudDeviceApiClient.postHealthcheck(
                    ctx.serialNumber(),
                    new HealthcheckReport(ctx.requestId(), status, checkedAt, deviceInventory.snapshot())
            );
            // A WARN probe is still posted, and the handler then returns WARN even though the
            // report was delivered.
            return status == HealthcheckStatus.OK ? CommandStatus.OK : CommandStatus.WARN;
        } catch (Exception e) {
            log.warn("Nie udało się wykonać/zgłosić healthcheck (serial={}, requestId={}): {}",
                    ctx.serialNumber(), ctx.requestId(), e.toString());
            return CommandStatus.WARN;
        }
    }

    /**
     * The probe checks only whether SystemTimeService reports the clock ready for TLS: not ready
     * gives WARN, ready gives OK.
     */
    public HealthcheckStatus probeLocalHealth() {
        if (!systemTimeService.isReadyForTls()) {
            return HealthcheckStatus.WARN;
        }
        return HealthcheckStatus.OK;
    }
}
