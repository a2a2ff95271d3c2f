package pl.lorlevik.logger.monitoring;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import pl.lorlevik.logger.modbus.ModbusMetrics;
import pl.lorlevik.logger.modbus.SerialPortEnumerator;
import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.telemetry.DeviceInventoryService;

/**
 * Prometheus view of the Modbus side: per-endpoint throughput, latency
 * histogram, bytes and connect counters ({@link ModbusMetrics}), the poller's
 * view of every slave device's reachability and last successful read
 * ({@link DeviceInventoryService}), and serial-port presence
 * ({@link ModbusDataSourceService} + {@link SerialPortEnumerator}).
 *
 * <p>Device presence is a gauge {@code lorlevik_modbus_device_connected}. The
 * emission logic is decomposed into package-private builders over plain data.
 */
@Component
public class ModbusMetricsCollector {

    private final DeviceInventoryService inventory;
    private final ModbusDataSourceService dataSources;

    /**
     * Last time each device was seen connected, keyed by device id. This is what
     * {@code lorlevik_modbus_device_last_success_timestamp_seconds} exports, so a
     * device that stops connecting stops refreshing it and its staleness climbs.
     */
    private final Map<String, Long> lastOkEpochMs = new ConcurrentHashMap<>();

    public ModbusMetricsCollector(DeviceInventoryService inventory, ModbusDataSourceService dataSources) {
        this.inventory = inventory;
        this.dataSources = dataSources;
    }

    List<PrometheusRemoteWrite.Sample> collect(Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> out = new ArrayList<>();
        // Endpoint counters are added outside the try, so they are present even when the inventory
        // path fails.
        out.addAll(fromStats(ModbusMetrics.snapshot(), base));
        try {
            // Guarded so a fault in the inventory path (device states or the
            // configured-port read) doesn't fail the whole collection.
            List<DeviceInventoryService.DeviceStatusEntry> snapshot = inventory.snapshot();
            // Each step appends as it goes, so a throw in a later step keeps the device samples
            // already added. It also skips the pruning of lastOkEpochMs.
            out.addAll(devices(snapshot, base));
            out.addAll(lastSuccess(snapshot, base));
            out.addAll(serialPorts(dataSources.list(), base));
        } catch (RuntimeException ignored) {
            // collection continues with the endpoint counters above
        }
        return out;
    }

    /** Pure: per-endpoint counters + latency histogram + last-success per endpoint. */
    static List<PrometheusRemoteWrite.Sample> fromStats(
            List<ModbusMetrics.EndpointSnapshot> stats, Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> s = new ArrayList<>();
        for (ModbusMetrics.EndpointSnapshot e : stats) {
            // Flat key/value pairs. concat copies, so this array is reused unchanged across every
            // row of the endpoint.
            String[] ep = {"transport", e.transport(), "endpoint", e.endpoint(),
                    "unit", String.valueOf(e.unit())};
            for (ModbusMetrics.Op op : ModbusMetrics.Op.values()) {
                long[] rs = e.results()[op.ordinal()];
                // results is indexed [op][result]. An op is dropped only when all its results are
                // zero; otherwise every result is emitted, zeros included.
                long n = 0;
                for (long v : rs) n += v;
                if (n == 0) continue; // omit op/result rows with no traffic
                for (ModbusMetrics.Result r : ModbusMetrics.Result.values()) {
                    s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_requests_total", base,
                            rs[r.ordinal()],
                            concat(ep, "op", op.name().toLowerCase(Locale.ROOT),
                                    "result", r.name().toLowerCase(Locale.ROOT))));
                }
            }
            // Cumulative latency histogram; the le="+Inf" bucket is the request count.
            double[] bounds = ModbusMetrics.LATENCY_BUCKETS_S;
            // bucketsCumulative()[i] must line up with LATENCY_BUCKETS_S[i]. The le value is
            // String.valueOf(double), so a bound of 1 is written as "1.0".
            for (int i = 0; i < bounds.length; i++) {
                s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_request_duration_seconds_bucket", base,
                        e.bucketsCumulative()[i], concat(ep, "le", String.valueOf(bounds[i]))));
            }
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_request_duration_seconds_bucket", base,
                    e.requests(), concat(ep, "le", "+Inf")));
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_request_duration_seconds_sum", base,
                    e.durationSecondsSum(), ep));
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_request_duration_seconds_count", base,
                    e.requests(), ep));
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_bytes_total", base,
                    e.bytesTx(), concat(ep, "direction", "tx")));
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_bytes_total", base,
                    e.bytesRx(), concat(ep, "direction", "rx")));
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_connects_total", base,
                    e.connects(), ep));
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_consecutive_failures", base,
                    e.consecutiveFailures(), ep));
            // 0 means no success yet, and the series is omitted. Otherwise milliseconds become
            // seconds, e.g. 1234567 becomes 1234.567.
            if (e.lastSuccessEpochMs() > 0) {
                s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_last_success_timestamp_seconds", base,
                        e.lastSuccessEpochMs() / 1000.0, ep));
            }
        }
        return s;
    }

    /** Pure: one presence gauge per device whose state is known. */
    static List<PrometheusRemoteWrite.Sample> devices(
            List<DeviceInventoryService.DeviceStatusEntry> entries, Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> s = new ArrayList<>();
        for (DeviceInventoryService.DeviceStatusEntry d : entries) {
            // Devices in state "UNKNOWN" get no gauge. Every other state maps to 1 when connected
            // and 0 otherwise.
            if ("UNKNOWN".equals(d.state())) continue;
            // String.valueOf turns a null name, source or endpoint into the label value "null".
            s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_device_connected", base,
                    d.connected() ? 1 : 0,
                    "device", String.valueOf(d.id()), "name", String.valueOf(d.name()),
                    "source", String.valueOf(d.source()), "endpoint", String.valueOf(d.endpoint())));
        }
        return s;
    }

    /**
     * Per-device last successful read. Advances on a connected entry's
     * {@code lastReadAt} (or the current time if it can't be parsed); a
     * disconnected entry keeps emitting the previous value, so the series goes
     * stale while the device is unreachable. Entries for devices no longer in
     * the inventory are pruned from the map.
     */
    List<PrometheusRemoteWrite.Sample> lastSuccess(
            List<DeviceInventoryService.DeviceStatusEntry> entries, Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> s = new ArrayList<>();
        Set<String> present = new LinkedHashSet<>();
        for (DeviceInventoryService.DeviceStatusEntry d : entries) {
            // A null id can't key the map.
            if (d.id() == null) continue;
            present.add(d.id());
            if (d.connected()) {
                // Every collection that sees the device connected refreshes the stored time. An
                // unparseable or null lastReadAt records the current time instead.
                lastOkEpochMs.put(d.id(), parseEpochMs(d.lastReadAt()));
            }
            // A device never seen connected has no stored time, so it gets no sample.
            Long ok = lastOkEpochMs.get(d.id());
            if (ok != null) {
                s.add(PrometheusRemoteWrite.sample("lorlevik_modbus_device_last_success_timestamp_seconds", base,
                        ok / 1000.0,
                        "device", d.id(), "name", String.valueOf(d.name()),
                        "source", String.valueOf(d.source()), "endpoint", String.valueOf(d.endpoint())));
            }
        }
        // Devices absent from this snapshot lose their stored time. If one returns disconnected,
        // it emits nothing until it connects again.
        lastOkEpochMs.keySet().retainAll(present);
        return s;
    }

    private static long parseEpochMs(String iso) {
        try {
            // Instant.parse accepts only an ISO-8601 instant. Null or any other form throws and
            // falls back to now.
            return Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    /** Presence for every configured serial line + enumerated ports. */
    static List<PrometheusRemoteWrite.Sample> serialPorts(
            List<ModbusDataSourceService.DataSourceConfig> configs, Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> s = new ArrayList<>();
        Set<String> configured = new LinkedHashSet<>();
        for (ModbusDataSourceService.DataSourceConfig c : configs) {
            // Only rtu sources with a non-blank host count, and host holds the port path. The set
            // collapses sources that share a port into one series.
            if ("rtu".equals(c.source()) && c.host() != null && !c.host().isBlank()) {
                configured.add(c.host());
            }
        }
        for (String port : configured) {
            s.add(PrometheusRemoteWrite.sample("lorlevik_serial_port_configured_present", base,
                    Files.exists(Path.of(port)) ? 1 : 0, "port", port));
        }
        for (SerialPortEnumerator.SerialPortInfo p : SerialPortEnumerator.serialPorts()) {
            // Enumerated ports always read 1. A port that disappears stops being emitted rather
            // than dropping to 0.
            s.add(PrometheusRemoteWrite.sample("lorlevik_serial_port_present", base, 1,
                    "port", p.path(), "source", p.source()));
        }
        return s;
    }

    /** Appends extra label key/value pairs to a base identity label array. */
    private static String[] concat(String[] base, String... extra) {
        String[] out = new String[base.length + extra.length];
        System.arraycopy(base, 0, out, 0, base.length);
        System.arraycopy(extra, 0, out, base.length, extra.length);
        return out;
    }
}
