/*
 * Builds version-2 telemetry payloads. fromPoll groups the filtered samples by device id, then
 * emits one DeviceMetrics per snapshot device in snapshot order, plus a trailing _plant entry when
 * plant samples exist, and returns null when nothing is emitted. fromLive first turns a live
 * snapshot into samples through the canonical normalizer and appends the plant metrics as _plant
 * samples. It then delegates to fromPoll, so both paths share the same filtering and layout.
 */
package pl.lorlevik.logger.telemetry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.lorlevik.logger.model.MeasurementSample;
import pl.lorlevik.logger.overview.CanonicalPointNormalizer;
import pl.lorlevik.logger.overview.OverviewService;
import pl.lorlevik.logger.service.ModbusLiveService;

/**
 * Mapuje snapshot odczytu logera na kontrakt v2.
 */
public final class TelemetryPayloadMapper {

    /**
     * Identity fields are descriptive rather than numeric metrics, so includeSample keeps them out
     * of every device's m map.
     */
    static final Set<String> IDENTITY_KEYS = Set.of("manufacturer", "model", "serial_number");

    private TelemetryPayloadMapper() {
    }

    /**
     * Jedna paczka na cykl pollingu — z lokalnego {@link ModbusLiveService.LiveSnapshot}.
     */
    public static TelemetryPayload fromPoll(
            String loggerId,
            long seq,
            Instant timestamp,
            ModbusLiveService.LiveSnapshot snapshot,
            List<MeasurementSample> samples
    ) {
        // Insertion order keeps devices and keys in first-seen order; putIfAbsent keeps the first
        // value of a repeated device/key pair, so power samples 100 then 120 leave 100.
        Map<String, Map<String, Double>> byDevice = new LinkedHashMap<>();
        if (samples != null) {
            for (MeasurementSample sample : samples) {
                if (!includeSample(sample)) {
                    continue;
                }
                byDevice
                        .computeIfAbsent(sample.getDeviceId(), id -> new LinkedHashMap<>())
                        .putIfAbsent(sample.getKey(), sample.getValue());
            }
        }

        List<TelemetryPayload.DeviceMetrics> devices = new ArrayList<>();

        // Only snapshot devices are emitted; samples for device ids missing from the snapshot are
        // dropped, except _plant. A device without samples still appears, with an empty metrics
        // map.
        if (snapshot != null && snapshot.devices() != null) {
            for (ModbusLiveService.LiveDeviceReading device : snapshot.devices()) {
                if (device == null || device.id() == null || device.id().isBlank()) {
                    continue;
                }
                devices.add(new TelemetryPayload.DeviceMetrics(
                        device.id(),
                        device.ok(),
                        copyMetrics(byDevice.get(device.id()))
                ));
            }
        }

        // Appended last, and only when it has at least one metric; its ok flag is always true.
        Map<String, Double> plant = byDevice.get("_plant");
        if (plant != null && !plant.isEmpty()) {
            devices.add(new TelemetryPayload.DeviceMetrics(
                    "_plant",
                    true,
                    copyMetrics(plant)
            ));
        }

        // Null means "nothing to send", and callers must handle it; TelemetryExportService's
        // enqueue methods skip a null payload.
        if (devices.isEmpty()) {
            return null;
        }

        // ts is in whole Unix seconds, and the device list is frozen with List.copyOf.
        return new TelemetryPayload(
                TelemetryPayload.VERSION,
                loggerId,
                seq,
                toEpochSeconds(timestamp),
                List.copyOf(devices)
        );
    }

    /** Szybki snapshot live — kanonizacja, bez IDENTITY, bez plantMetrics. */
    public static TelemetryPayload fromLive(
            String loggerId,
            long seq,
            ModbusLiveService.LiveSnapshot snapshot,
            CanonicalPointNormalizer normalizer
    ) {
        return fromLive(loggerId, seq, snapshot, normalizer, Map.of());
    }

    /** Szybki snapshot live z opcjonalnym _plant (te same zasady co poll). */
    public static TelemetryPayload fromLive(
            String loggerId,
            long seq,
            ModbusLiveService.LiveSnapshot snapshot,
            CanonicalPointNormalizer normalizer,
            Map<String, Double> plantMetrics
    ) {
        // An empty device list gives null even when plantMetrics has values.
        if (snapshot == null || snapshot.devices() == null || snapshot.devices().isEmpty() || normalizer == null) {
            return null;
        }

        // The same instant stamps every sample in milliseconds and becomes the payload ts in
        // seconds.
        Instant timestamp = parseInstant(snapshot.updatedAt());
        List<MeasurementSample> samples = new ArrayList<>();
        long tsMs = timestamp.toEpochMilli();

        for (ModbusLiveService.LiveDeviceReading device : snapshot.devices()) {
            // Blank ids pass here but are dropped later by includeSample and by fromPoll.
            if (device == null || device.id() == null) {
                continue;
            }
            // Quality comes only from the ok flag and is not used by includeSample.
            String quality = device.ok() ? "GOOD" : "TIMEOUT";
            for (CanonicalPointNormalizer.NormalizedPoint point : normalizer.normalize(device).values()) {
                if (point == null || Double.isNaN(point.value()) || Double.isInfinite(point.value())) {
                    continue;
                }
                samples.add(new MeasurementSample(
                        device.id(),
                        point.key(),
                        point.value(),
                        point.unit(),
                        quality,
                        tsMs
                ));
            }
        }

        if (plantMetrics != null) {
            plantMetrics.forEach((key, value) -> {
                // Null or non-finite plant values are skipped; the unit is looked up per key
                // through OverviewService.plantUnit.
                if (value == null || !Double.isFinite(value)) {
                    return;
                }
                samples.add(new MeasurementSample(
                        "_plant",
                        key,
                        value,
                        OverviewService.plantUnit(key),
                        "GOOD",
                        tsMs
                ));
            });
        }

        // Delegating sends the live samples through includeSample too, so plant keys must also
        // pass exportedOnDevice to appear in _plant.
        return fromPoll(loggerId, seq, timestamp, snapshot, samples);
    }

    /**
     * A sample must have a non-blank device id and key, must not be an identity key, must be
     * exported per CanonicalPointNormalizer, and must have a finite value.
     */
    static boolean includeSample(MeasurementSample sample) {
        if (sample == null || sample.getDeviceId() == null || sample.getDeviceId().isBlank()) {
            return false;
        }
        if (sample.getKey() == null || sample.getKey().isBlank()) {
            return false;
        }
        if (IDENTITY_KEYS.contains(sample.getKey())) {
            return false;
        }
        if (!CanonicalPointNormalizer.exportedOnDevice(sample.getKey())) {
            return false;
        }
        return Double.isFinite(sample.getValue());
    }

    /**
     * Always returns an immutable map, empty when there are no metrics, so DeviceMetrics.m is
     * never null and NON_NULL never drops the field.
     */
    private static Map<String, Double> copyMetrics(Map<String, Double> metrics) {
        if (metrics == null || metrics.isEmpty()) {
            return Map.of();
        }
        return Map.copyOf(metrics);
    }

    /**
     * Truncates to whole seconds, so 999 ms past a second gives the same value as that second;
     * null is treated as now.
     */
    static long toEpochSeconds(Instant timestamp) {
        Instant value = timestamp != null ? timestamp : Instant.now();
        return value.getEpochSecond();
    }

    /**
     * The input is trimmed and must use the ISO-8601 instant form that Instant.parse accepts; a
     * null, blank or unparsable value falls back to now instead of throwing.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return Instant.now();
        }
        try {
            return Instant.parse(value.trim());
        } catch (Exception e) {
            return Instant.now();
        }
    }
}
