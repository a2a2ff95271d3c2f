/*
 * Keeps the latest live Modbus reading for each device id and merges it with the configured data
 * source list into status entries. update swaps in a whole new map at once, so snapshot sees
 * either the old set of readings or the new one, never a half-built mix. snapshot walks the
 * configured sources, not the readings. A reading whose id has no configuration is therefore
 * dropped, and a configured source with no reading is reported as UNKNOWN. Name and endpoint come
 * from the reading when it has them and are otherwise built from the configuration.
 */
package pl.lorlevik.logger.telemetry;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Service;

import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.service.ModbusLiveService;

@Service
public class DeviceInventoryService {

    public static final String CONNECTED = "CONNECTED";
    public static final String DISCONNECTED = "DISCONNECTED";
    public static final String UNKNOWN = "UNKNOWN";

    private final ModbusDataSourceService dataSources;
    /**
     * Starts empty, so a snapshot taken before the first update reports every configured source as
     * UNKNOWN.
     */
    private final AtomicReference<Map<String, ModbusLiveService.LiveDeviceReading>> lastReadings = new AtomicReference<>(Map.of());

    public DeviceInventoryService(ModbusDataSourceService dataSources) {
        this.dataSources = dataSources;
    }

    public void update(ModbusLiveService.LiveSnapshot snapshot) {
        // A null snapshot or null device list leaves this map empty, which turns every device
        // UNKNOWN. Readings with a null id are skipped. If two readings share an id, the later one
        // wins.
        Map<String, ModbusLiveService.LiveDeviceReading> byId = new HashMap<>();
        if (snapshot != null && snapshot.devices() != null) {
            for (ModbusLiveService.LiveDeviceReading reading : snapshot.devices()) {
                if (reading != null && reading.id() != null) {
                    byId.put(reading.id(), reading);
                }
            }
        }
        // Map.copyOf throws on null keys or values. The checks above keep both out.
        lastReadings.set(Map.copyOf(byId));
    }

    public List<DeviceStatusEntry> snapshot() {
        Map<String, ModbusLiveService.LiveDeviceReading> readings = lastReadings.get();
        List<DeviceStatusEntry> result = new ArrayList<>();
        for (ModbusDataSourceService.DataSourceConfig config : dataSources.list()) {
            // A configuration without an id cannot be matched, so it is treated as having no
            // reading.
            ModbusLiveService.LiveDeviceReading reading = config.id() == null ? null : readings.get(config.id());
            result.add(toEntry(config, reading));
        }
        return result;
    }

    private static DeviceStatusEntry toEntry(ModbusDataSourceService.DataSourceConfig config,
            ModbusLiveService.LiveDeviceReading reading) {
        // No reading means state UNKNOWN, connected false, and no error or read time.
        if (reading == null) {
            return new DeviceStatusEntry(
                    config.id(), name(config), config.source(), endpoint(config), config.profileId(),
                    UNKNOWN, false, null, null);
        }
        // The error text is kept only when the reading failed. On success it is null and, with
        // NON_NULL, left out of the JSON.
        return new DeviceStatusEntry(
                config.id(),
                reading.name() != null ? reading.name() : name(config),
                config.source(),
                reading.endpoint() != null ? reading.endpoint() : endpoint(config),
                config.profileId(),
                reading.ok() ? CONNECTED : DISCONNECTED,
                reading.ok(),
                reading.ok() ? null : reading.error(),
                reading.updatedAt());
    }

    private static String name(ModbusDataSourceService.DataSourceConfig config) {
        // Example: manufacturer null and model "X" gives " X", trimmed to "X". Both null gives an
        // empty string, which falls back to a protocol label. Only a source of exactly "rtu" gets
        // the RTU label; any other source, null included, gets the TCP label.
        String name = ((config.manufacturer() == null ? "" : config.manufacturer()) + " "
                + (config.model() == null ? "" : config.model())).trim();
        return name.isEmpty() ? ("rtu".equals(config.source()) ? "Modbus RTU" : "Modbus TCP") : name;
    }

    private static String endpoint(ModbusDataSourceService.DataSourceConfig config) {
        // RTU shows the host without a port, e.g. host "h", unit 3 gives "h · unit 3". Otherwise
        // port 502 would give "h:502 · unit 3". A null host prints as "null".
        if ("rtu".equals(config.source())) {
            return config.host() + " · unit " + config.unitId();
        }
        return config.host() + ":" + config.port() + " · unit " + config.unitId();
    }

    /**
     * Null fields are omitted when serialized. connected is a primitive, so it is always present.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record DeviceStatusEntry(
            String id,
            String name,
            String source,
            String endpoint,
            String profileId,
            String state,
            boolean connected,
            String error,
            String lastReadAt
    ) {}
}
