/*
 * Builds the status message as one record, through three status overloads that differ only in how
 * many trailing values the caller supplies. The two shorter overloads fill in what they omit: an
 * empty device list, no update available, update state "idle", an empty candidate version, no
 * update-check report, and checked time 0. All of them end in the longest overload, which is the
 * only place the record is created. That overload also adds the constant type "status" and a text
 * copy of the timestamp, and replaces null or blank inputs with the same defaults.
 */
package pl.lorlevik.logger.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Only static methods. The private constructor prevents instances.
 */
public final class MqttTelemetryMapper {

    private MqttTelemetryMapper() {}

    /**
     * The field order differs from the parameter order of status. Here uptimeSec and
     * firmwareVersion come right after ts, but they sit near the end of the parameters, so a new
     * field has to be placed deliberately in both. firmwareVersion is serialized under the JSON
     * name "fw".
     */
    public record StatusPayload(
            String type,
            String loggerId,
            Instant timestamp,
            String ts,
            long uptimeSec,
            @JsonProperty("fw") String firmwareVersion,
            String plantState,
            int devicesOnline,
            int devicesTotal,
            boolean ntpSynced,
            String timeStatus,
            boolean clockSane,
            boolean mqttEnabled,
            boolean mqttConnected,
            long mqttOutboxPending,
            long httpsOutboxPending,
            boolean httpsGatewayConfigured,
            Double activePowerW,
            Double energyTodayKwh,
            String pollError,
            List<DeviceInventoryService.DeviceStatusEntry> devices,
            boolean updateAvailable,
            String updateState,
            String candidateVersion,
            boolean updateCheckReport,
            long updateCheckedAt
    ) {
    }

    /**
     * For callers without a device list or update information. It passes an empty list and the
     * update defaults.
     */
    public static StatusPayload status(
            String loggerId,
            Instant timestamp,
            String plantState,
            int devicesOnline,
            int devicesTotal,
            boolean ntpSynced,
            String timeStatus,
            boolean clockSane,
            boolean mqttEnabled,
            boolean mqttConnected,
            long mqttOutboxPending,
            long httpsOutboxPending,
            boolean httpsGatewayConfigured,
            Double activePowerW,
            Double energyTodayKwh,
            String pollError,
            long uptimeSec,
            String firmwareVersion
    ) {
        return status(
                loggerId,
                timestamp,
                plantState,
                devicesOnline,
                devicesTotal,
                ntpSynced,
                timeStatus,
                clockSane,
                mqttEnabled,
                mqttConnected,
                mqttOutboxPending,
                httpsOutboxPending,
                httpsGatewayConfigured,
                activePowerW,
                energyTodayKwh,
                pollError,
                uptimeSec,
                firmwareVersion,
                List.of(),
                false,
                "idle",
                "",
                false,
                0
        );
    }

    /**
     * For callers with a device list but no update information. A null list passed here still ends
     * up empty.
     */
    public static StatusPayload status(
            String loggerId,
            Instant timestamp,
            String plantState,
            int devicesOnline,
            int devicesTotal,
            boolean ntpSynced,
            String timeStatus,
            boolean clockSane,
            boolean mqttEnabled,
            boolean mqttConnected,
            long mqttOutboxPending,
            long httpsOutboxPending,
            boolean httpsGatewayConfigured,
            Double activePowerW,
            Double energyTodayKwh,
            String pollError,
            long uptimeSec,
            String firmwareVersion,
            List<DeviceInventoryService.DeviceStatusEntry> devices
    ) {
        return status(
                loggerId,
                timestamp,
                plantState,
                devicesOnline,
                devicesTotal,
                ntpSynced,
                timeStatus,
                clockSane,
                mqttEnabled,
                mqttConnected,
                mqttOutboxPending,
                httpsOutboxPending,
                httpsGatewayConfigured,
                activePowerW,
                energyTodayKwh,
                pollError,
                uptimeSec,
                firmwareVersion,
                devices,
                false,
                "idle",
                "",
                false,
                0
        );
    }

    /**
     * The full form. Every other overload delegates here.
     */
    public static StatusPayload status(
            String loggerId,
            Instant timestamp,
            String plantState,
            int devicesOnline,
            int devicesTotal,
            boolean ntpSynced,
            String timeStatus,
            boolean clockSane,
            boolean mqttEnabled,
            boolean mqttConnected,
            long mqttOutboxPending,
            long httpsOutboxPending,
            boolean httpsGatewayConfigured,
            Double activePowerW,
            Double energyTodayKwh,
            String pollError,
            long uptimeSec,
            String firmwareVersion,
            List<DeviceInventoryService.DeviceStatusEntry> devices,
            boolean updateAvailable,
            String updateState,
            String candidateVersion,
            boolean updateCheckReport,
            long updateCheckedAt
    ) {
        // type is always "status". ts is null when timestamp is null, otherwise the ISO-8601 text
        // from Instant.toString. A null device list becomes an empty one. A null or blank
        // updateState, such as "  ", becomes "idle", and a null candidateVersion becomes "". All
        // other values, including null numbers and pollError, pass through unchanged.
        return new StatusPayload(
                "status",
                loggerId,
                timestamp,
                timestamp == null ? null : timestamp.toString(),
                uptimeSec,
                firmwareVersion,
                plantState,
                devicesOnline,
                devicesTotal,
                ntpSynced,
                timeStatus,
                clockSane,
                mqttEnabled,
                mqttConnected,
                mqttOutboxPending,
                httpsOutboxPending,
                httpsGatewayConfigured,
                activePowerW,
                energyTodayKwh,
                pollError,
                devices == null ? List.of() : devices,
                updateAvailable,
                updateState == null || updateState.isBlank() ? "idle" : updateState,
                candidateVersion == null ? "" : candidateVersion,
                updateCheckReport,
                updateCheckedAt
        );
    }
}
