/*
 * JPA entity that stores one queued HTTPS telemetry payload per row of https_telemetry_outbox,
 * together with the logger serial, its creation time and a retry counter. The database assigns the
 * id on insert, the two-argument constructor stamps the creation time, and attempts is the only
 * field that can change after construction.
 */
package pl.lorlevik.logger.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Wiadomość w kolejce wysyłki telemetrii HTTPS.
 */
@Entity
@Table(name = "https_telemetry_outbox")
public class HttpsTelemetryOutboxMessage {

    /**
     * Stays null until the entity is persisted, because IDENTITY generation leaves the value to
     * the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "logger_serial", nullable = false, length = 64)
    private String loggerSerial;

    @Column(nullable = false, length = 65535)
    private String payload;

    @Column(name = "created_at_epoch_ms", nullable = false)
    private long createdAtEpochMs;

    @Column(nullable = false)
    private int attempts = 0;

    /**
     * JPA needs this constructor; it leaves createdAtEpochMs at 0.
     */
    public HttpsTelemetryOutboxMessage() {
    }

    public HttpsTelemetryOutboxMessage(String loggerSerial, String payload) {
        this.loggerSerial = loggerSerial;
        this.payload = payload;
        // The time is taken when the object is built, not when it is saved.
        this.createdAtEpochMs = System.currentTimeMillis();
    }

    public Long getId() { return id; }
    public String getLoggerSerial() { return loggerSerial; }
    public String getPayload() { return payload; }
    public long getCreatedAtEpochMs() { return createdAtEpochMs; }
    public int getAttempts() { return attempts; }
    public void setAttempts(int attempts) { this.attempts = attempts; }
}
