/*
 * JPA entity that stores one telemetry reading per row of measurement_sample: a device, a point
 * key, a numeric value, an optional unit, a quality label and a timestamp in epoch milliseconds.
 * Fields are set only through the full constructor, and there are no setters. The composite index
 * puts device_id and point_key before ts_epoch_ms, which supports time-ordered lookups of one
 * point on one device, while the separate ts_epoch_ms index supports time-range scans across all
 * devices.
 */
package pl.lorlevik.logger.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * Pojedynczy odczyt telemetryczny przechowywany lokalnie w tabeli {@code measurement_sample}.
 */
@Entity
@Table(
        name = "measurement_sample",
        indexes = {
                @Index(name = "idx_measurement_device_key_ts", columnList = "device_id, point_key, ts_epoch_ms"),
                @Index(name = "idx_measurement_ts", columnList = "ts_epoch_ms")
        }
)
public class MeasurementSample {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "device_id", nullable = false, length = 64)
    private String deviceId;

    // JPQL queries use the field name key, while SQL uses the column point_key.
    @Column(name = "point_key", nullable = false, length = 64)
    private String key;

    @Column(nullable = false)
    private double value;

    // This is the only text column that allows null, so a sample may have no unit.
    @Column(length = 16)
    private String unit;

    @Column(nullable = false, length = 16)
    private String quality;

    // The caller supplies this timestamp; the class never reads the clock.
    @Column(name = "ts_epoch_ms", nullable = false)
    private long tsEpochMs;

    // JPA needs this constructor for loading rows; it sets no fields.
    public MeasurementSample() {
    }

    public MeasurementSample(String deviceId, String key, double value, String unit, String quality, long tsEpochMs) {
        this.deviceId = deviceId;
        this.key = key;
        this.value = value;
        this.unit = unit;
        this.quality = quality;
        this.tsEpochMs = tsEpochMs;
    }

    public Long getId() { return id; }
    public String getDeviceId() { return deviceId; }
    public String getKey() { return key; }
    public double getValue() { return value; }
    public String getUnit() { return unit; }
    public String getQuality() { return quality; }
    public long getTsEpochMs() { return tsEpochMs; }
}
