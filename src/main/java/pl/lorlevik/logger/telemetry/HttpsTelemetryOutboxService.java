/*
 * Persistent queue of telemetry payloads. enqueue stores each payload as a JSON row. flush runs on
 * a fixed delay, posts the oldest rows to the cloud in id order, and deletes each row once it is
 * accepted. One lock covers the repository reads, writes and deletes but not the network call, so
 * enqueue is not held up while a post waits on the cloud. The queue is capped at maxSize rows, and
 * beyond that the oldest rows are dropped. Database errors are caught and logged, and the work is
 * left for the next cycle.
 */
package pl.lorlevik.logger.telemetry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.model.HttpsTelemetryOutboxMessage;
import pl.lorlevik.logger.repository.HttpsTelemetryOutboxRepository;

/**
 * Kolejka telemetrii do cloud: paczki zapisywane w bazie i wysyłane do cloud partiami,
 * od najstarszej.
 */
@Service
public class HttpsTelemetryOutboxService {

    private static final Logger log = LoggerFactory.getLogger(HttpsTelemetryOutboxService.class);

    private final HttpsTelemetryOutboxRepository repository;
    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final ObjectMapper objectMapper;
    private final int maxSize;

    /**
     * Shared by enqueue, the batch read in flush, and deleteQuietly, so a save and prune never
     * interleave with a read or delete.
     */
    private final Object outboxLock = new Object();

    public HttpsTelemetryOutboxService(
            HttpsTelemetryOutboxRepository repository,
            CloudDeviceApiClient cloudDeviceApiClient,
            ObjectMapper objectMapper,
            @Value("${lorlevik.telemetry.outbox.max-size:10000}") int maxSize
    ) {
        this.repository = repository;
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.objectMapper = objectMapper;
        // A configured size below 100 is raised to 100. For example, 10 becomes 100, while 10000
        // stays 10000.
        this.maxSize = Math.max(100, maxSize);
    }

    public void enqueue(String loggerSerial, TelemetryPayload payload) {
        // Payloads with no positive ts are dropped without a log entry.
        if (loggerSerial == null || loggerSerial.isBlank() || payload == null || payload.ts() <= 0) {
            return;
        }
        // While no gateway is configured, payloads are discarded rather than held for later.
        if (!cloudDeviceApiClient.isGatewayConfigured()) {
            return; // brak cloud gateway — nie kolejkuj bez docelowej bramki
        }
        // Serializes save and prune with the reads and deletes done by flush.
        // No transaction around the lock: one begun IMMEDIATE would take the database before
        // outboxLock, the reverse of flush, and the two would wait on each other.
        synchronized (outboxLock) {
            try {
                repository.save(new HttpsTelemetryOutboxMessage(
                        loggerSerial.trim(), objectMapper.writeValueAsString(payload)));
                // Pruning after the save means the new row counts toward the limit.
                pruneIfNeeded();
            } catch (DataAccessException e) {
                log.warn("HTTPS telemetry outbox: baza zajęta przy zapisie (logger={}): {}",
                        loggerSerial, e.getMostSpecificCause().getMessage());
            } catch (Exception e) {
                log.warn("HTTPS telemetry outbox: nie udało się zapisać paczki (logger={}): {}",
                        loggerSerial, e.toString());
            }
        }
    }

    public long pendingCount() {
        try {
            // Returns 0 on a database error, so a caller cannot tell an error apart from an empty
            // queue.
            return repository.count();
        } catch (DataAccessException e) {
            log.debug("HTTPS telemetry outbox: count: {}", e.toString());
            return 0L;
        }
    }

    @Scheduled(fixedDelayString = "${lorlevik.telemetry.outbox.flush-interval-ms:2000}")
    public void flush() {
        if (!cloudDeviceApiClient.isGatewayConfigured()) {
            return;
        }
        List<HttpsTelemetryOutboxMessage> batch;
        synchronized (outboxLock) {
            try {
                // At most 20 rows per cycle, oldest first. The lock is released before any
                // posting.
                batch = repository.findAllByOrderByIdAsc(PageRequest.of(0, 20));
            } catch (DataAccessException e) {
                log.warn("HTTPS telemetry outbox: baza zajęta przy odczycie kolejki — spróbuję za chwilę");
                return;
            }
        }
        for (HttpsTelemetryOutboxMessage message : batch) {
            TelemetryPayload payload;
            try {
                // A row that no longer parses can never be sent. It is deleted so it does not
                // block the head of the queue on every cycle.
                payload = objectMapper.readValue(message.getPayload(), TelemetryPayload.class);
            } catch (Exception e) {
                log.warn("HTTPS telemetry outbox: uszkodzona paczka id={} — usuwam: {}", message.getId(), e.toString());
                deleteQuietly(message);
                continue;
            }
            try {
                // Stopping at the first refusal keeps the order: no later row is posted before an
                // earlier one has been accepted.
                cloudDeviceApiClient.postTelemetry(message.getLoggerSerial(), payload);
            } catch (Exception e) {
                log.debug("HTTPS telemetry outbox: cloud nie przyjął (id={}): {}", message.getId(), e.toString());
                return; // reszta czeka na następny cykl
            }
            // If the delete fails, the row remains and is posted again on the next cycle, so the
            // cloud can receive it twice.
            if (!deleteQuietly(message)) {
                // błąd bazy przy usuwaniu — przerwij cykl
                break;
            }
        }
    }

    /**
     * Returns false only on a database error.
     */
    private boolean deleteQuietly(HttpsTelemetryOutboxMessage message) {
        synchronized (outboxLock) {
            try {
                repository.delete(message);
                return true;
            } catch (DataAccessException e) {
                log.warn("HTTPS telemetry outbox: baza zajęta przy usuwaniu id={} — spróbuję za chwilę", message.getId());
                return false;
            }
        }
    }

    /**
     * Runs inside enqueue's lock. Example: with maxSize 10000 and count 10003, overflow is 3 and
     * the three oldest rows are deleted. With count 10500, only 200 are removed per call, so an
     * overfull queue shrinks by at most 200 per enqueue. The cap also keeps the int cast in range.
     */
    private void pruneIfNeeded() {
        long count = repository.count();
        if (count <= maxSize) {
            return;
        }
        long overflow = count - maxSize;
        List<HttpsTelemetryOutboxMessage> oldest =
                repository.findAllByOrderByIdAsc(PageRequest.of(0, (int) Math.min(overflow, 200)));
        repository.deleteAll(oldest);
        log.warn("HTTPS telemetry outbox przekroczył limit {} — usunięto {} najstarszych paczek", maxSize, oldest.size());
    }
}
