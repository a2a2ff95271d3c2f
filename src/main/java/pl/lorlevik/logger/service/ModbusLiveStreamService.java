/*
 * Streams live Modbus readings over MQTT for a time-limited window. start stores a Session in an
 * atomic reference and schedules a fixed-delay tick on one daemon thread. Each tick reads either
 * one device or all devices, builds a JSON message that gives every device a role and, for
 * all-device sessions, adds a synthetic plant entry, then publishes it. A window ends when stop
 * gets the matching request id, when a tick finds the end time passed, or on shutdown. Each of
 * these clears the session before calling stopScheduler, and scheduleLock serializes changes to
 * the scheduled future.
 */
package pl.lorlevik.logger.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.mqtt.MqttClientService;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.overview.CanonicalPointNormalizer;
import pl.lorlevik.logger.overview.OverviewService;

/**
 * Push kafelków Modbus na MQTT w czasie rzeczywistym.
 *
 * W trakcie okienka live scheduler co {@code interval-ms} odczytuje Modbus i publikuje snapshot
 * na topic danych Modbus live.
 */
@Service
public class ModbusLiveStreamService {

    private static final Logger log = LoggerFactory.getLogger(ModbusLiveStreamService.class);

    private final ModbusLiveService modbusLiveService;
    private final MqttClientService mqttClientService;
    private final MqttTopics topics;
    private final MqttProperties mqttProperties;
    private final ObjectMapper objectMapper;

    private final Duration defaultDuration;
    private final long defaultIntervalMs;

    /**
     * One thread runs every tick in turn, so publishSnapshot never runs twice at once. The daemon
     * flag keeps this thread from holding the JVM open.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "modbus-live-mqtt");
        t.setDaemon(true);
        return t;
    });

    /**
     * The active window, or null when none is running. Ticks read it without the lock, and start
     * replaces it without the lock.
     */
    private final AtomicReference<Session> session = new AtomicReference<>();
    /** Serializuje podmiany zaplanowanego ticku (start/stop/reschedule). */
    private final Object scheduleLock = new Object();
    /**
     * Computes plant-wide metrics from a snapshot. A null function simply means no plant entry is
     * added.
     */
    private final Function<ModbusLiveService.LiveSnapshot, Map<String, Double>> plantMetrics;
    /**
     * Guarded by scheduleLock; null when no tick is scheduled.
     */
    private ScheduledFuture<?> tickFuture;

    @Autowired
    public ModbusLiveStreamService(
        ModbusLiveService modbusLiveService,
        MqttClientService mqttClientService,
        MqttTopics topics,
        MqttProperties mqttProperties,
        ObjectMapper objectMapper,
        OverviewService overviewService,
        @Value("${lorlevik.modbus-live.duration-sec:300}") long defaultDurationSec,
        @Value("${lorlevik.modbus-live.interval-ms:1000}") long defaultIntervalMs
    ) {
        this(
            modbusLiveService,
            mqttClientService,
            topics,
            mqttProperties,
            objectMapper,
            overviewService::plantMetrics,
            defaultDurationSec,
            defaultIntervalMs);
    }

    /**
     * Takes the plant-metrics function directly, so it can be built without an OverviewService.
     */
    ModbusLiveStreamService(
        ModbusLiveService modbusLiveService,
        MqttClientService mqttClientService,
        MqttTopics topics,
        MqttProperties mqttProperties,
        ObjectMapper objectMapper,
        Function<ModbusLiveService.LiveSnapshot, Map<String, Double>> plantMetrics,
        long defaultDurationSec,
        long defaultIntervalMs
    ) {
        this.plantMetrics = plantMetrics;
        this.modbusLiveService = modbusLiveService;
        this.mqttClientService = mqttClientService;
        this.topics = topics;
        this.mqttProperties = mqttProperties;
        this.objectMapper = objectMapper;
        // Lower bounds are 5 s for the window and 200 ms for the interval; for example,
        // duration-sec=0 gives 5 s and interval-ms=50 gives 200 ms.
        this.defaultDuration = Duration.ofSeconds(Math.max(5, defaultDurationSec));
        this.defaultIntervalMs = Math.max(200, defaultIntervalMs);
    }

    /** Uruchom okienko live stream. {@code deviceId==null} = wszystkie urządzenia. */
    public Session start(String requestId, String deviceId) {
        Instant endsAt = Instant.now().plus(defaultDuration);
        // Blank ids become null. A null requestId cannot be matched by stop, so such a window ends
        // only by expiry or shutdown. A null deviceId means all devices.
        Session next = new Session(
            requestId == null || requestId.isBlank() ? null : requestId.trim(),
            deviceId == null || deviceId.isBlank() ? null : deviceId.trim(),
            endsAt,
            defaultIntervalMs
        );
        // A new start replaces any running session outright, and the old requestId no longer
        // matches in stop.
        session.set(next);
        // The initial delay in reschedule is zero, so the first snapshot is published at once.
        reschedule(defaultIntervalMs);
        log.info(
            "Modbus live MQTT: start (requestId={}, deviceId={}, endsAt={}, intervalMs={})",
            next.requestId(),
            next.deviceId(),
            next.endsAt(),
            next.intervalMs()
        );
        return next;
    }

    /** Zatrzymaj okno jeśli requestId pasuje do aktywnego. */
    public boolean stop(String requestId) {
        // A null or blank id is turned away before the session is read.
        String expected = requestId == null ? "" : requestId.trim();
        if (expected.isEmpty()) {
            return false;
        }
        Session cur = session.get();
        if (cur == null || !expected.equals(cur.requestId())) {
            log.info("Modbus live MQTT: ignoruję stop (requestId={}, aktywne={})", expected, cur == null ? null : cur.requestId());
            return false;
        }
        // The compare-and-set makes sure only the caller that cleared this exact session stops the
        // scheduler. If a tick expired it or a start replaced it in the meantime, stop returns
        // false.
        if (!session.compareAndSet(cur, null)) {
            return false;
        }
        stopScheduler();
        log.info("Modbus live MQTT: stop (requestId={})", expected);
        return true;
    }

    public Session currentSession() {
        return session.get();
    }

    /** Anuluje stary tick i startuje nowy z podanym interwałem. */
    private void reschedule(long intervalMs) {
        synchronized (scheduleLock) {
            if (tickFuture != null) {
                // Passing false lets a tick already in progress finish instead of interrupting it.
                tickFuture.cancel(false);
            }
            // With a fixed delay, the next tick starts intervalMs after the previous one ends. A
            // slow Modbus read therefore stretches the period instead of queuing ticks.
            tickFuture = executor.scheduleWithFixedDelay(this::tick, 0, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private void tick() {
        Session cur = session.get();
        if (cur == null) {
            stopScheduler();
            return;
        }
        // Expiry is checked before publishing, so no snapshot goes out after endsAt.
        if (Instant.now().isAfter(cur.endsAt())) {
            // Tylko ten tick, który faktycznie wyzerował sesję, loguje koniec okna.
            if (session.compareAndSet(cur, null)) {
                log.info("Modbus live MQTT: koniec okna (requestId={})", cur.requestId());
            }
            // This is called even when the compare-and-set failed. stopScheduler then keeps the
            // tick if a newer session is set.
            stopScheduler();
            return;
        }
        // An exception escaping a scheduleWithFixedDelay task would suppress all later runs, so
        // every failure is caught and logged here.
        try {
            publishSnapshot(cur);
        } catch (Exception e) {
            log.warn("Modbus live MQTT: błąd tick: {}", e.toString());
        }
    }

    private void publishSnapshot(Session cur) throws Exception {
        ModbusLiveService.LiveSnapshot snap;
        if (cur.deviceId() != null) {
            // A single-device session wraps its one reading in a snapshot stamped with the current
            // time.
            ModbusLiveService.LiveDeviceReading one = modbusLiveService.readById(cur.deviceId());
            snap = new ModbusLiveService.LiveSnapshot(Instant.now().toString(), List.of(one));
        } else {
            snap = modbusLiveService.readAll();
        }

        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "modbusLive");
        if (cur.requestId() != null) {
            root.put("requestId", cur.requestId());
        }
        root.put("sessionEndsAt", cur.endsAt().toString());
        root.put("updatedAt", snap.updatedAt());
        // The plant entry is added only when the session covers all devices.
        root.set("devices", devicesWithPlant(snap, cur.deviceId() == null));

        String payload = objectMapper.writeValueAsString(root);
        // Messages are not retained. A failed send is only logged, and the next tick sends fresh
        // data.
        boolean sent = mqttClientService.publishNow(topics.modbusLiveDataTopic(), payload, mqttProperties.getQos(), false);
        if (!sent) {
            log.debug("Modbus live MQTT: brak połączenia — pomijam tick");
        }
    }

    /**
     * Converts the device readings to a JSON array and sets a role on each one from its profileId
     * and profileMode, passing null when a field is missing. When withPlant is set and metrics are
     * available, it appends a plant pseudo-device.
     */
    ArrayNode devicesWithPlant(ModbusLiveService.LiveSnapshot snap, boolean withPlant) {
        ArrayNode devices = objectMapper.valueToTree(snap.devices());
        for (JsonNode d : devices) {
            if (d instanceof ObjectNode obj) {
                obj.put(
                    "role",
                    CanonicalPointNormalizer.deviceRole(
                        obj.path("profileId").asText(null),
                        obj.path("profileMode").asText(null)));
            }
        }
        if (!withPlant || plantMetrics == null) {
            return devices;
        }

        Map<String, Double> plant;
        // A failure while computing metrics only drops the plant entry; the device data is still
        // published.
        try {
            plant = plantMetrics.apply(snap);
        } catch (Exception e) {
            log.debug("Modbus live MQTT: bilans instalacji niedostępny: {}", e.toString());
            return devices;
        }
        if (plant == null || plant.isEmpty()) {
            return devices;
        }

        // The synthetic entry has the fixed id "_plant", is always marked ok, and shares the
        // snapshot's updatedAt.
        ObjectNode plantDevice = devices.addObject();
        plantDevice.put("id", "_plant");
        plantDevice.put("name", "Instalacja");
        plantDevice.put("role", "plant");
        plantDevice.put("ok", true);
        plantDevice.put("updatedAt", snap.updatedAt());
        ArrayNode points = plantDevice.putArray("points");
        // The TreeMap gives the points a stable alphabetical order. Null, NaN and infinite values
        // are skipped, and each value has three decimals, so 1234.5 becomes "1234.500".
        new TreeMap<>(plant).forEach((key, value) -> {
            if (value == null || !Double.isFinite(value)) {
                return;
            }
            ObjectNode point = points.addObject();
            point.put("key", key);
            point.put("label", key);
            point.put("value", String.format(Locale.ROOT, "%.3f", value));
            point.put("unit", OverviewService.plantUnit(key));
        });
        return devices;
    }

    private void stopScheduler() {
        synchronized (scheduleLock) {
            // A start that set a new session since the caller cleared it keeps its freshly
            // scheduled tick.
            if (tickFuture != null && session.get() == null) {
                tickFuture.cancel(false);
                // Null marks that no tick is scheduled, so the next reschedule has nothing to
                // cancel.
                tickFuture = null;
            }
        }
    }

    @PreDestroy
    void shutdown() {
        session.set(null);
        stopScheduler();
        executor.shutdownNow();
    }

    /** @param intervalMs interwał publikacji w ms */
    public record Session(String requestId, String deviceId, Instant endsAt, long intervalMs) {}
}
