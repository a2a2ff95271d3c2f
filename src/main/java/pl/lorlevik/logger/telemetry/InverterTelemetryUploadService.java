/*
 * On a fixed delay, reads all Modbus devices live and builds one telemetry payload from the
 * snapshot plus a plant balance. It hands that payload to the HTTPS outbox, which does the actual
 * sending. This happens only when telemetry is enabled, a cloud gateway is configured, and the
 * overview poller is disabled; with the poller on, upload does nothing. Each payload takes the
 * next number from an in-memory counter. A failed live read becomes null and a failed plant
 * balance becomes an empty map, and TelemetryPayloadMapper then decides whether there is anything
 * to queue.
 */
package pl.lorlevik.logger.telemetry;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.overview.CanonicalPointNormalizer;
import pl.lorlevik.logger.overview.OverviewService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusLiveService;

/**
 * Okresowo kolejkuje do wysyłki do cloud telemetrię z odczytu Modbus
 * (falownik i bilans instalacji).
 */
@Service
public class InverterTelemetryUploadService {

    private static final Logger log = LoggerFactory.getLogger(InverterTelemetryUploadService.class);

    private final boolean enabled;
    private final boolean pollerEnabled;
    private final ModbusLiveService modbusLiveService;
    private final CanonicalPointNormalizer normalizer;
    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final DeviceIdService deviceIdService;
    private final HttpsTelemetryOutboxService httpsOutboxService;
    /**
     * The public constructor binds this to OverviewService.plantMetrics. The package-private
     * constructor accepts any function, including null.
     */
    private final Function<ModbusLiveService.LiveSnapshot, Map<String, Double>> plantMetrics;
    /**
     * Starts at 0, so the first payload carries 1. The counter lives in memory only and starts
     * over after a restart.
     */
    private final AtomicLong sequence = new AtomicLong(0);

    /**
     * Marked so Spring uses this constructor rather than the package-private one.
     */
    @Autowired
    public InverterTelemetryUploadService(
            ModbusLiveService modbusLiveService,
            CanonicalPointNormalizer normalizer,
            CloudDeviceApiClient cloudDeviceApiClient,
            DeviceIdService deviceIdService,
            HttpsTelemetryOutboxService httpsOutboxService,
            OverviewService overviewService,
            @Value("${lorlevik.telemetry.enabled:true}") boolean enabled,
            @Value("${lorlevik.overview.poller-enabled:true}") boolean pollerEnabled
    ) {
        this(modbusLiveService, normalizer, cloudDeviceApiClient, deviceIdService, httpsOutboxService,
                overviewService::plantMetrics, enabled, pollerEnabled);
    }

    InverterTelemetryUploadService(
            ModbusLiveService modbusLiveService,
            CanonicalPointNormalizer normalizer,
            CloudDeviceApiClient cloudDeviceApiClient,
            DeviceIdService deviceIdService,
            HttpsTelemetryOutboxService httpsOutboxService,
            Function<ModbusLiveService.LiveSnapshot, Map<String, Double>> plantMetrics,
            boolean enabled,
            boolean pollerEnabled
    ) {
        this.plantMetrics = plantMetrics;
        this.modbusLiveService = modbusLiveService;
        this.normalizer = normalizer;
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.deviceIdService = deviceIdService;
        this.httpsOutboxService = httpsOutboxService;
        this.enabled = enabled;
        this.pollerEnabled = pollerEnabled;
    }

    @Scheduled(
            fixedDelayString = "${lorlevik.telemetry.upload-interval-ms:60000}",
            initialDelayString = "${lorlevik.telemetry.upload-initial-delay-ms:30000}"
    )
    public void upload() {
        if (!enabled) {
            return;
        }
        if (!cloudDeviceApiClient.isGatewayConfigured()) {
            return; // bez chmurowej bramki wysyłka nie ma sensu
        }
        if (!pollerEnabled) {
            // odczyt na żywo tylko gdy poller jest wyłączony
            enqueueFromLiveRead();
        }
    }

    private void enqueueFromLiveRead() {
        String loggerSerial = MqttTopics.sanitizeId(deviceIdService.getDeviceId());
        ModbusLiveService.LiveSnapshot snapshot = readLiveSnapshot(loggerSerial);
        // The sequence number is taken before the mapper runs, so a payload the mapper rejects
        // leaves a gap in the numbering.
        TelemetryPayload body = TelemetryPayloadMapper.fromLive(
                loggerSerial, sequence.incrementAndGet(), snapshot, normalizer, plantBalance(snapshot));
        if (body == null) {
            return; // nic sensownego do wysłania
        }
        // Zawsze do kolejki, bez czekania na cloud.
        httpsOutboxService.enqueue(loggerSerial, body);
    }

    private Map<String, Double> plantBalance(ModbusLiveService.LiveSnapshot snapshot) {
        // A null snapshot follows a failed read. plantMetrics can be null only through the
        // package-private constructor.
        if (snapshot == null || plantMetrics == null) {
            return Map.of();
        }
        try {
            Map<String, Double> balance = plantMetrics.apply(snapshot);
            // A null result from the function is treated as an empty balance.
            return balance == null ? Map.of() : balance;
        } catch (Exception e) {
            // Any exception is logged at debug level and replaced by an empty map, so a missing
            // balance does not stop the device telemetry.
            log.debug("Telemetria: bilans instalacji niedostępny: {}", e.toString());
            return Map.of();
        }
    }

    private ModbusLiveService.LiveSnapshot readLiveSnapshot(String loggerSerial) {
        try {
            // Any exception is logged as a warning and turned into null. The mapper is still
            // called with that null.
            return modbusLiveService.readAll();
        } catch (Exception e) {
            log.warn("Telemetria: błąd odczytu Modbus (logger={}): {}", loggerSerial, e.toString());
            return null;
        }
    }
}
