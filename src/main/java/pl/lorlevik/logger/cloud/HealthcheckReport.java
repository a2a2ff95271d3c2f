package pl.lorlevik.logger.cloud;

import java.time.Instant;
import java.util.List;

import pl.lorlevik.logger.telemetry.DeviceInventoryService;

/**
 * Wynik polecenia healthcheck odsyłany do cloud.
 */
public record HealthcheckReport(
        String requestId,
        HealthcheckStatus status,
        Instant checkedAt,
        List<DeviceInventoryService.DeviceStatusEntry> devices
) {}
