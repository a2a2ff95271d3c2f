/*
 * Builds the application's self-monitoring samples. It starts with build info and process start
 * time, then adds poller counters read from the static PollerMetrics. Four guarded sections
 * follow, for the cloud link, NTP sync, the local Modbus slave and data-directory size. Each
 * optional service is looked up through its ObjectProvider on every call, so an absent bean simply
 * adds no samples. All sections append to one shared list, and a section that throws part-way
 * keeps whatever it had already added. The only mutable state is the cached NTP result held in two
 * volatile fields.
 */
package pl.lorlevik.logger.monitoring;

import static pl.lorlevik.logger.monitoring.PrometheusRemoteWrite.sample;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.mqtt.MqttClientService;
import pl.lorlevik.logger.mqtt.MqttOutboxService;
import pl.lorlevik.logger.service.ModbusSlaveService;
import pl.lorlevik.logger.service.SystemTimeService;
import pl.lorlevik.logger.telemetry.HttpsTelemetryOutboxService;

/**
 * Collects the application's own metrics from in-process services. A section whose dependency is absent, or that
 * throws, is skipped — an optional capability can never break the scrape.
 */
@Component
public class ApplicationMetricsCollector {

    /**
     * The NTP query runs at most once per interval, and scrapes in between report the cached
     * value.
     */
    private static final long NTP_CHECK_INTERVAL_MS = 60_000L;

    private final String appVersion;
    private final Path dataDir;
    private final ObjectProvider<MqttClientService> mqttClient;
    private final ObjectProvider<MqttOutboxService> mqttOutbox;
    private final ObjectProvider<HttpsTelemetryOutboxService> httpsOutbox;
    private final ObjectProvider<SystemTimeService> systemTime;
    private final ObjectProvider<ModbusSlaveService> slave;

    // NTP status is refreshed on a slow cadence, not per scrape.
    private volatile long ntpCheckedAt;
    /**
     * Boxed so that null means "never checked", which forces the very first scrape to query the
     * service.
     */
    private volatile Boolean ntpSynced;

    public ApplicationMetricsCollector(
            @Value("${app.version:unknown}") String appVersion,
            @Value("${lorlevik.data-dir:./data}") String dataDir,
            ObjectProvider<MqttClientService> mqttClient,
            ObjectProvider<MqttOutboxService> mqttOutbox,
            ObjectProvider<HttpsTelemetryOutboxService> httpsOutbox,
            ObjectProvider<SystemTimeService> systemTime,
            ObjectProvider<ModbusSlaveService> slave) {
        this.appVersion = appVersion;
        // A relative default such as ./data is resolved against the process working directory
        // whenever the path is used.
        this.dataDir = Path.of(dataDir);
        this.mqttClient = mqttClient;
        this.mqttOutbox = mqttOutbox;
        this.httpsOutbox = httpsOutbox;
        this.systemTime = systemTime;
        this.slave = slave;
    }

    /** Builds the full sample set. The base samples are always returned; each guarded section may add more. */
    List<PrometheusRemoteWrite.Sample> collect(Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> out = new ArrayList<>();
        // The version travels as a label on a constant 1.0 value, so a version change shows up as
        // a new series rather than a new value.
        out.add(sample("lorlevik_logger_build_info", base, 1.0, "version", appVersion));
        // The JVM start time is in milliseconds and is converted to seconds, for example 1234 ms
        // becomes 1.234.
        out.add(sample("lorlevik_process_start_time_seconds", base,
                ManagementFactory.getRuntimeMXBean().getStartTime() / 1000.0));

        // Unlike the sections below, this call is not wrapped in safe(), so an exception here
        // propagates out of collect.
        out.addAll(poller(base));
        // The call order fixes the order of samples in the returned list.
        safe(() -> cloud(out, base));
        safe(() -> time(out, base));
        safe(() -> modbusSlave(out, base));
        safe(() -> storage(out, base));
        return out;
    }

    // ---- poller cycle health ----

    static List<PrometheusRemoteWrite.Sample> poller(Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> out = new ArrayList<>();
        PollerMetrics.CycleState last = PollerMetrics.last();
        out.add(sample("lorlevik_poller_cycles_total", base, PollerMetrics.cycles()));
        out.add(sample("lorlevik_poller_failures_total", base, PollerMetrics.failures()));
        // Until a cycle has a positive timestamp, only the two counters are emitted.
        if (last.lastCycleEpochMs() > 0) {
            out.add(sample("lorlevik_poller_last_cycle_timestamp_seconds", base, last.lastCycleEpochMs() / 1000.0));
            out.add(sample("lorlevik_poller_cycle_duration_seconds", base, last.lastDurationSeconds()));
            out.add(sample("lorlevik_poller_devices_online", base, last.online()));
            out.add(sample("lorlevik_poller_devices_total", base, last.total()));
        }
        return out;
    }

    // ---- cloud link health ----

    private void cloud(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) {
        MqttClientService client = mqttClient.getIfAvailable();
        if (client != null) {
            out.add(sample("lorlevik_mqtt_connected", base, client.isConnected() ? 1.0 : 0.0));
        }
        MqttOutboxService outbox = mqttOutbox.getIfAvailable();
        if (outbox != null) {
            // Both outboxes share one metric name, and the channel label splits them into separate
            // series.
            out.add(sample("lorlevik_outbox_pending", base, outbox.pendingCount(), "channel", "mqtt"));
        }
        HttpsTelemetryOutboxService https = httpsOutbox.getIfAvailable();
        if (https != null) {
            out.add(sample("lorlevik_outbox_pending", base, https.pendingCount(), "channel", "https"));
        }
    }

    // ---- time sync ----

    private void time(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) {
        SystemTimeService service = systemTime.getIfAvailable();
        if (service == null) {
            return; // no time service — emit nothing
        }
        long now = System.currentTimeMillis();
        // The service is re-queried when nothing is cached or a full interval has passed. For
        // example, after a check at 10_000 ms, a scrape at 69_999 reuses the value and one at
        // 70_000 queries again. If the query throws, neither field changes, so the next scrape
        // retries and this scrape emits no NTP sample.
        if (ntpSynced == null || now - ntpCheckedAt >= NTP_CHECK_INTERVAL_MS) {
            ntpSynced = service.isNtpSynchronized();
            ntpCheckedAt = now;
        }
        // Boolean.TRUE.equals reports 0.0 rather than failing on a null value.
        out.add(sample("lorlevik_time_ntp_synced", base, Boolean.TRUE.equals(ntpSynced) ? 1.0 : 0.0));
    }

    // ---- local Modbus slave ----

    private void modbusSlave(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) {
        ModbusSlaveService service = slave.getIfAvailable();
        if (service == null) {
            return;
        }
        // All three samples come from a single status snapshot.
        ModbusSlaveService.SlaveStatus status = service.status();
        out.add(sample("lorlevik_modbus_slave_enabled", base, status.enabled() ? 1.0 : 0.0));
        out.add(sample("lorlevik_modbus_slave_running", base, status.running() ? 1.0 : 0.0));
        out.add(sample("lorlevik_modbus_slave_clients", base, status.activeClients()));
    }

    // ---- storage ----

    private void storage(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        // A missing directory yields no storage samples at all, rather than zeros.
        if (!Files.isDirectory(dataDir)) {
            return;
        }
        long total = 0L;
        long database = 0L;
        // The walk covers dataDir plus up to four levels below it, and files deeper than that are
        // not counted. If a file vanishes mid-walk, Files.size throws, both sums are discarded,
        // and safe() swallows the error.
        try (Stream<Path> files = Files.walk(dataDir, 4)) {
            // Iterating through an Iterable instead of forEach lets the checked IOException from
            // Files.size propagate.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                long size = Files.size(p);
                total += size;
                // This is a prefix match, so sibling files such as lorlevik.db-wal are also counted
                // as database bytes.
                if (p.getFileName().toString().startsWith("lorlevik.db")) {
                    database += size;
                }
            }
        }
        out.add(sample("lorlevik_logger_data_dir_bytes", base, total));
        out.add(sample("lorlevik_logger_database_bytes", base, database));
    }

    private interface Section {

        void run() throws Exception;
    }

    /**
     * Only Exception is caught, so Errors still propagate to the caller.
     */
    private static void safe(Section section) {
        try {
            section.run();
        } catch (Exception ignore) {
            // best-effort: an unreadable optional source must not fail the scrape
        }
    }

}
