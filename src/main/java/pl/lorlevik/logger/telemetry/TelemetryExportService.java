/*
 * Turns each completed Modbus poll into outgoing telemetry. exportAfterPoll stores the poll
 * summary in lastPoll, builds a sequenced payload through TelemetryPayloadMapper, queues it for
 * the HTTPS outbox and the MQTT modbus topic, and then queues a status message. exportPollFailure
 * keeps the previous counts but records the error, so later status messages report it. Status JSON
 * is built from lastPoll plus clock, outbox, inventory and update state. Besides being queued, it
 * is published directly on a daemon heartbeat thread that starts when the application is ready,
 * again on each MQTT connect, and on demand through publishStatus.
 */
package pl.lorlevik.logger.telemetry;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.model.MeasurementSample;
import pl.lorlevik.logger.mqtt.MqttClientService;
import pl.lorlevik.logger.mqtt.MqttConnectedEvent;
import pl.lorlevik.logger.mqtt.MqttOutboxService;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusLiveService;
import pl.lorlevik.logger.service.SystemTimeService;
import pl.lorlevik.logger.service.UpdateService;

@Service
public class TelemetryExportService {

    private static final Logger log = LoggerFactory.getLogger(TelemetryExportService.class);
    /**
     * Upper bound for the heartbeat period; startHeartbeat also applies a floor of 1 second.
     */
    private static final long MAX_HEARTBEAT_INTERVAL_MS = 60_000L;

    private final MqttProperties mqttProperties;
    private final MqttOutboxService mqttOutboxService;
    private final ObjectProvider<MqttClientService> mqttClient;
    private final HttpsTelemetryOutboxService httpsOutboxService;
    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final DeviceInventoryService deviceInventory;
    private final DeviceIdService deviceIdService;
    private final SystemTimeService systemTimeService;
    private final UpdateService updateService;
    private final ObjectMapper objectMapper;
    private final String appVersion;
    private final long heartbeatIntervalMs;
    /**
     * Created once in startHeartbeat and volatile, so the shutdown hook and the MQTT connect
     * listener see it from other threads; it stays null while MQTT is disabled, which turns both
     * of them into no-ops.
     */
    private volatile ScheduledExecutorService heartbeatExecutor;

    /**
     * Source of the payload seq, incremented on every exportAfterPoll even when the mapper returns
     * null, so the seq values actually sent can skip numbers.
     */
    private final AtomicLong sequence = new AtomicLong(0);
    /**
     * Read by every status build and always replaced as a whole, so a heartbeat sees one poll's
     * counts, values and error together; it starts at zero devices with no error, so status reads
     * NO_DEVICES until the first poll.
     */
    private final AtomicReference<LastPoll> lastPoll = new AtomicReference<>(LastPoll.empty());

    public TelemetryExportService(
            MqttProperties mqttProperties,
            MqttOutboxService mqttOutboxService,
            ObjectProvider<MqttClientService> mqttClient,
            HttpsTelemetryOutboxService httpsOutboxService,
            CloudDeviceApiClient cloudDeviceApiClient,
            DeviceInventoryService deviceInventory,
            DeviceIdService deviceIdService,
            SystemTimeService systemTimeService,
            UpdateService updateService,
            ObjectMapper objectMapper,
            @Value("${app.version:unknown}") String appVersion,
            @Value("${mqtt.status.heartbeat-interval-ms:60000}") long heartbeatIntervalMs
    ) {
        this.mqttProperties = mqttProperties;
        this.mqttOutboxService = mqttOutboxService;
        this.mqttClient = mqttClient;
        this.httpsOutboxService = httpsOutboxService;
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.deviceInventory = deviceInventory;
        this.deviceIdService = deviceIdService;
        this.systemTimeService = systemTimeService;
        this.updateService = updateService;
        this.objectMapper = objectMapper;
        this.appVersion = appVersion;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
    }

    public void exportAfterPoll(
            ModbusLiveService.LiveSnapshot snapshot,
            List<MeasurementSample> samples,
            Map<String, Double> plantValues,
            int online,
            int total
    ) {
        // Stored before the payload is built so the status queued below reflects this poll; a
        // successful poll clears any earlier error by passing null, and a null plantValues becomes
        // an empty map.
        lastPoll.set(new LastPoll(
                online,
                total,
                plantValues == null ? Map.of() : Map.copyOf(plantValues),
                null
        ));
        // Refreshed before the status is built so deviceInventory.snapshot() in that status
        // already includes this poll.
        deviceInventory.update(snapshot);

        // May be null when no device in the snapshot has an id; both enqueue methods then skip it.
        TelemetryPayload payload = TelemetryPayloadMapper.fromPoll(
                loggerId(),
                sequence.incrementAndGet(),
                Instant.now(),
                snapshot,
                samples
        );
        // Each channel checks its own enablement, so HTTPS export still happens with MQTT disabled
        // and the reverse.
        enqueueHttps(payload);
        enqueueModbus(payload);
        enqueueStatus();
    }

    public void exportPollFailure(String error) {
        LastPoll prev = lastPoll.get();
        // Only the error changes; counts and plant values from the last successful poll carry
        // over, so with 3 of 4 devices online plus an error the state becomes OFFLINE rather than
        // NO_DEVICES.
        lastPoll.set(new LastPoll(prev.online(), prev.total(), prev.plantValues(), error));
        enqueueStatus();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void startHeartbeat() {
        // The null check keeps a repeated ready event from starting a second executor.
        if (!mqttProperties.isEnabled() || heartbeatExecutor != null) {
            return;
        }
        // Clamps the configured period to between 1 and 60 seconds: 500 becomes 1000, 120000
        // becomes 60000, and the default 60000 stays as it is.
        long intervalMs = Math.max(1_000L, Math.min(MAX_HEARTBEAT_INTERVAL_MS, heartbeatIntervalMs));
        // A single daemon thread, so heartbeats never overlap and the thread does not keep the JVM
        // running.
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "mqtt-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // The first heartbeat fires one interval after startup, and each later one waits a full
        // interval after the previous one finishes.
        heartbeatExecutor.scheduleWithFixedDelay(this::heartbeat, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    void stopHeartbeat() {
        // The volatile field is read once so the null check and the shutdown act on the same
        // executor.
        ScheduledExecutorService executor = heartbeatExecutor;
        if (executor != null) {
            // The field stays non-null after shutdown, which is why onMqttConnected also checks
            // isShutdown.
            executor.shutdownNow();
        }
    }

    @EventListener(MqttConnectedEvent.class)
    public void onMqttConnected() {
        // Runs an immediate status on the heartbeat thread after each (re)connect, so it never
        // runs at the same time as a scheduled one; it is ignored before startup and after
        // shutdown.
        ScheduledExecutorService executor = heartbeatExecutor;
        if (executor != null && !executor.isShutdown()) {
            executor.execute(this::heartbeat);
        }
    }

    public void heartbeat() {
        // A checkedAt of 0 means no update-check report is attached; the success flag is
        // discarded.
        publishNow(0L);
    }

    public void publishStatus() {
        // If the direct publish fails while a report timestamp was taken (>0), the timestamp is
        // handed back so a later publishStatus can report it instead of losing it.
        long checkedAt = updateService.takeCheckReport();
        if (!publishNow(checkedAt) && checkedAt > 0L) {
            updateService.restoreCheckReport(checkedAt);
        }
    }

    /**
     * Returns true only when MQTT is enabled, a connected client exists and publishHeartbeat
     * succeeds; every failure, including exceptions from building the JSON, gives false instead of
     * throwing, which publishStatus relies on.
     */
    private boolean publishNow(long checkedAt) {
        if (!mqttProperties.isEnabled()) {
            return false;
        }
        try {
            MqttClientService client = mqttClient.getIfAvailable();
            if (client == null || !client.isConnected()) {
                return false;
            }
            String json = buildStatusJson(checkedAt);
            if (checkedAt > 0L) {
                log.info(
                        "MQTT dane/status: wynik sprawdzenia fw={} candidate={} available={}",
                        updateService.installedPackageVersion(),
                        updateCandidate(),
                        updateAvailable()
                );
            }
            return client.publishHeartbeat(json);
        } catch (Exception e) {
            log.warn("MQTT dane/status: nie udało się wysłać statusu: {}", e.toString());
            return false;
        }
    }

    /**
     * A serialization failure is logged and drops only this poll's MQTT copy; the HTTPS copy
     * queued earlier is unaffected.
     */
    private void enqueueModbus(TelemetryPayload payload) {
        if (!mqttProperties.isEnabled() || payload == null) {
            return;
        }
        try {
            mqttOutboxService.enqueueModbusData(objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            log.warn("MQTT dane/modbus: nie udało się złożyć paczki: {}", e.toString());
        }
    }

    private void enqueueHttps(TelemetryPayload payload) {
        // Depends only on the cloud gateway being configured, not on the MQTT setting.
        if (!cloudDeviceApiClient.isGatewayConfigured() || payload == null) {
            return;
        }
        httpsOutboxService.enqueue(loggerId(), payload);
    }

    private void enqueueStatus() {
        if (!mqttProperties.isEnabled()) {
            return;
        }
        try {
            // Queued status always uses checkedAt 0, so update-check results go out only through
            // publishStatus.
            mqttOutboxService.enqueueStatusData(buildStatusJson(0L));
        } catch (Exception e) {
            log.warn("MQTT dane/status: nie udało się złożyć statusu: {}", e.toString());
        }
    }

    /**
     * Reads lastPoll once so counts, plant values and error stay consistent. The installed version
     * falls back to app.version when the update service reports a null or blank one. Arguments are
     * positional and must follow MqttTelemetryMapper.status in order: one flag slot always gets
     * true, uptime is JVM uptime in whole seconds, and a flag marking an attached check report is
     * derived from checkedAt > 0.
     */
    private String buildStatusJson(long checkedAt) throws Exception {
        LastPoll poll = lastPoll.get();
        Map<String, Double> plant = poll.plantValues();
        String installed = updateService.installedPackageVersion();
        if (installed == null || installed.isBlank()) {
            installed = appVersion;
        }
        return objectMapper.writeValueAsString(MqttTelemetryMapper.status(
                loggerId(),
                Instant.now(),
                resolvePlantState(poll.online(), poll.total(), plant.get("active_power_total"), poll.pollError()),
                poll.online(),
                poll.total(),
                systemTimeService.isNtpSynchronized(),
                systemTimeService.statusLabel(),
                systemTimeService.clockLooksSane(),
                true,
                isMqttConnected(),
                mqttOutboxService.pendingCount(),
                httpsOutboxService.pendingCount(),
                cloudDeviceApiClient.isGatewayConfigured(),
                plant.get("active_power_total"),
                plant.get("energy_produced_today"),
                poll.pollError(),
                ManagementFactory.getRuntimeMXBean().getUptime() / 1000,
                installed,
                deviceInventory.snapshot(),
                updateAvailable(),
                updateState(),
                updateCandidate(),
                checkedAt > 0L,
                checkedAt
        ));
    }

    private boolean updateAvailable() {
        Object value = updateService.status().get("updateAvailable");
        // Anything except Boolean TRUE, including a missing key or the string "true", counts as
        // not available.
        return Boolean.TRUE.equals(value);
    }

    private String updateState() {
        Object value = updateService.status().get("state");
        // A missing state reads as "idle"; any other value is taken through toString.
        return value == null ? "idle" : value.toString();
    }

    private String updateCandidate() {
        Object value = updateService.status().get("candidateVersion");
        // Gives an empty string rather than null when no candidate is known, for both the status
        // and the log line.
        return value == null ? "" : value.toString();
    }

    private boolean isMqttConnected() {
        MqttClientService client = mqttClient.getIfAvailable();
        return client != null && client.isConnected();
    }

    private String loggerId() {
        // Recomputed on every call from DeviceIdService, and used for both the payload loggerId
        // and the status.
        return MqttTopics.sanitizeId(deviceIdService.getDeviceId());
    }

    /**
     * The order of checks matters: a poll error wins, then an empty inventory, then no device
     * online, then output power. With 2 of 3 online, power 30 gives PARTIAL and power 120 gives
     * PRODUCING even though one device is down; with 3 of 3 online and null power the result is
     * ONLINE. A power of exactly 50 does not count as producing.
     */
    static String resolvePlantState(int online, int total, Double powerW, String pollError) {
        if (pollError != null && !pollError.isBlank()) {
            return total <= 0 ? "NO_DEVICES" : "OFFLINE";
        }
        if (total <= 0) {
            return "NO_DEVICES";
        }
        if (online <= 0) {
            return "OFFLINE";
        }
        if (powerW != null && powerW > 50) {
            return "PRODUCING";
        }
        return online == total ? "ONLINE" : "PARTIAL";
    }

    /**
     * plantValues is never null, because empty() and both writers supply a map, and
     * buildStatusJson calls get on it without checking.
     */
    private record LastPoll(int online, int total, Map<String, Double> plantValues, String pollError) {
        static LastPoll empty() {
            return new LastPoll(0, 0, Map.of(), null);
        }
    }
}
