package pl.lorlevik.logger.telemetry;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Jedna paczka HTTPS logera: wszystkie podłączone urządzenia + _plant (kontrakt v2).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TelemetryPayload(
        int v,
        String loggerId,
        long seq,
        /** Sekundy Unix (UTC) — pomiar. */
        long ts,
        List<DeviceMetrics> devices
) {

    /**
     * Value the mapper writes into v.
     */
    public static final int VERSION = 2;

    /**
     * NON_NULL would drop a null m, but the mapper always supplies a map, possibly empty.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record DeviceMetrics(
            String id,
            boolean ok,
            /** Metryki urządzenia, bez ts_ms po każdym kluczu. */
            Map<String, Double> m
    ) {
    }
}
