package pl.lorlevik.logger.mqtt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.model.MqttOutboxMessage;
import pl.lorlevik.logger.repository.MqttOutboxRepository;

/**
 * Wysyłka telemetrii przez MQTT z kolejką trzymaną w bazie.
 *
 * Wiadomość z {@link #enqueue} trafia najpierw do bazy, a z kolejki jest
 * usuwana dopiero po udanej wysyłce przez klienta. Dzięki temu dane czekają
 * na broker, gdy łącze spadło, i wysyłają się po reconnect.
 */
@Service
public class MqttOutboxService {
    private static final Logger log = LoggerFactory.getLogger(MqttOutboxService.class);
    /**
     * At most 50 messages go out per flush cycle. The rest wait for the next scheduled run.
     */
    private static final int BATCH_SIZE = 50;

    private final MqttOutboxRepository repository;
    private final MqttProperties properties;
    private final MqttTopics topics;

    // Jeden dostęp do outboksa na raz.
    private final Object outboxLock = new Object();

    // Ustawiany później przez bindClient.
    private volatile MqttClientService clientService;

    public MqttOutboxService(MqttOutboxRepository repository, MqttProperties properties, MqttTopics topics) {
        this.repository = repository;
        this.properties = properties;
        this.topics = topics;
    }

    void bindClient(MqttClientService clientService) {
        this.clientService = clientService;
    }

    /**
     * A database error here is logged and swallowed, so that message is dropped and the caller is
     * not told. Pruning runs after the save, so the new row counts toward the limit.
     */
    public void enqueue(String topic, String payload, boolean retained) {
        // No transaction around the lock: one begun IMMEDIATE would take the database before
        // outboxLock, the reverse of flush, and the two would wait on each other.
        synchronized (outboxLock) {
            try {
                int qos = properties.getQos();
                repository.save(new MqttOutboxMessage(topic, payload, qos, retained));
                pruneIfNeeded();
            } catch (DataAccessException e) {
                log.warn("MQTT outbox: baza zajęta przy zapisie na {}: {}", topic, e.getMostSpecificCause().getMessage());
            }
        }
    }

    public void enqueueModbusData(String jsonPayload) {
        enqueue(topics.modbusDataTopic(), jsonPayload, false);
    }

    public void enqueueStatusData(String jsonPayload) {
        enqueue(topics.statusDataTopic(), jsonPayload, false);
    }

    /**
     * Returns 0 when the database cannot be read, so 0 does not always mean the queue is empty.
     */
    public long pendingCount() {
        try {
            return repository.count();
        } catch (DataAccessException e) {
            log.debug("MQTT outbox: count: {}", e.toString());
            return 0;
        }
    }

    /**
     * The next run starts 2000 ms (by default) after the previous one ends, so flush runs never
     * overlap.
     */
    @Scheduled(fixedDelayString = "${mqtt.outbox.flush-interval-ms:2000}")
    public void flush() {
        if (!properties.isEnabled()) {
            return;
        }
        // The client is read once so the null check and the publishes use the same instance.
        MqttClientService client = clientService;
        if (client == null || !client.isConnected()) {
            return;
        }
        List<MqttOutboxMessage> batch;
        // The lock is held only for the read, never while publishing, so enqueue is not blocked by
        // broker calls.
        synchronized (outboxLock) {
            try {
                batch = repository.findAllByOrderByIdAsc(PageRequest.of(0, BATCH_SIZE));
            } catch (DataAccessException e) {
                log.warn("MQTT outbox: baza zajęta przy odczycie kolejki — spróbuję za chwilę");
                return;
            }
        }
        // Messages go out in id order, and the loop stops at the first rejection to keep that
        // order. If a publish succeeds but its delete fails, that message is sent again next
        // cycle.
        for (MqttOutboxMessage message : batch) {
            boolean sent = client.publishNow(message.getTopic(), message.getPayload(), message.getQos(), message.isRetained());
            if (!sent) {
                // Broker nie przyjął — przerywamy i ponawiamy przy kolejnym cyklu.
                break;
            }
            synchronized (outboxLock) {
                try {
                    repository.delete(message);
                } catch (DataAccessException e) {
                    log.warn("MQTT outbox: baza zajęta przy usuwaniu id={} — spróbuję za chwilę", message.getId());
                    return;
                }
            }
        }
    }

    /**
     * Must run under outboxLock. It removes at most 200 of the oldest rows per call. With max 1000
     * and count 1250, the overflow is 250, so 200 are deleted and 1050 remain until a later
     * enqueue.
     */
    private void pruneIfNeeded() {
        int max = properties.getOutbox().getMaxSize();
        long count = repository.count();
        if (count <= max) {
            return;
        }
        long overflow = count - max;
        // Usuwamy najstarsze wpisy (FIFO).
        List<MqttOutboxMessage> oldest = repository.findAllByOrderByIdAsc(PageRequest.of(0, (int) Math.min(overflow, 200)));
        repository.deleteAll(oldest);
        log.warn("MQTT outbox przekroczył limit {} — usunięto {} najstarszych wiadomości", max, oldest.size());
    }
}
