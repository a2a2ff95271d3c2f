/*
 * Maintains the device's single MQTT connection over TLS and gives the rest of the application
 * publishing and a status snapshot. On the application-ready event, start launches a daemon thread
 * that loops through clock readiness, certificate preparation and connectOnce until one attempt
 * succeeds. It also schedules a periodic certificate check that forces a fresh connect after a
 * renewal. Once connected, Paho's automatic reconnect takes over, and connectComplete restores the
 * command subscription and the retained online marker. The mqttClient field holds the live client;
 * it is swapped only in connectOnce and closeClientQuietly, and every reader copies it into a
 * local first. Inbound command-topic messages go to MqttCommandHandler, and shutdown publishes
 * offline before disconnecting.
 */
package pl.lorlevik.logger.mqtt;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.SystemTimeService;

@Service
public class MqttClientService implements MqttCallbackExtended {
    private static final Logger log = LoggerFactory.getLogger(MqttClientService.class);

    /**
     * Payloads of the retained presence marker on the last-will topic: online is published after
     * each connect, while offline is both the will held by the broker and what shutdown publishes.
     */
    static final String ONLINE_PAYLOAD = "online";
    static final String OFFLINE_PAYLOAD = "offline";

    /** Minimalny akceptowalny interwał sprawdzania certu (1 min). */
    private static final long MIN_CERT_CHECK_INTERVAL_MS = 60_000L;

    private final MqttProperties properties;
    private final DeviceIdService deviceIdService;
    private final SystemTimeService systemTimeService;
    private final MqttTopics topics;
    private final MqttCommandHandler commandHandler;
    private final MqttOutboxService outboxService;
    private final DeviceCertificateService certificateService;
    private final ApplicationEventPublisher events;

    /**
     * Blocks a second start and is the stop signal for the connect loop and the certificate check;
     * shutdown clears it.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * An empty string means no error; failed connects, failed publishes and connection loss set
     * it, and each successful connect clears it.
     */
    private final AtomicReference<String> lastError = new AtomicReference<>("");
    /**
     * Epoch milliseconds of the latest connect, or null before the first connect and after a
     * connection loss.
     */
    private final AtomicReference<Long> connectedSinceEpochMs = new AtomicReference<>(null);
    /**
     * Last label from SystemTimeService, refreshed on each clock wait in the connect loop.
     */
    private final AtomicReference<String> timeStatus = new AtomicReference<>("unknown");

    /**
     * Created in startCertCheckSchedule and stopped in shutdown; it stays null if start returned
     * at the enabled check.
     */
    private volatile ScheduledExecutorService certCheckExecutor;
    /**
     * Volatile because connect threads write it while publishers, Paho callbacks and status read
     * it without locking.
     */
    private volatile MqttClient mqttClient;

    public MqttClientService(
            MqttProperties properties,
            DeviceIdService deviceIdService,
            SystemTimeService systemTimeService,
            MqttTopics topics,
            MqttCommandHandler commandHandler,
            MqttOutboxService outboxService,
            DeviceCertificateService certificateService,
            ApplicationEventPublisher events
    ) {
        this.properties = properties;
        this.deviceIdService = deviceIdService;
        this.systemTimeService = systemTimeService;
        this.topics = topics;
        this.commandHandler = commandHandler;
        this.outboxService = outboxService;
        this.certificateService = certificateService;
        this.events = events;
        // The outbox service receives this instance during construction, when no client exists yet
        // and isConnected is false.
        this.outboxService.bindClient(this);
    }

    /**
     * Runs only once the Spring application is ready, so the first connect happens after all beans
     * are built.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        if (!properties.isEnabled()) {
            log.debug("MQTT wyłączone (mqtt.enabled=false) — pomijam connect");
            return;
        }
        // compareAndSet lets only the first call through, so a repeated event cannot create a
        // second connect thread or scheduler.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // Connecting happens off the calling thread, so application startup does not wait for the
        // broker or the clock.
        startConnectThread();
        startCertCheckSchedule();
    }

    private void startConnectThread() {
        Thread connectThread = new Thread(this::connectUntilSuccessOrDisabled, "mqtt-connect");
        // Daemon, so a connect loop that is still retrying does not keep the JVM alive.
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Okresowe sprawdzanie certu klienta. Gdy cert zostanie odnowiony, wymuszany jest
     * reconnect ze świeżym certem.
     */
    private void startCertCheckSchedule() {
        long configuredMs = properties.getCertCheckIntervalMs();
        // The configured interval is raised to at least one minute: 10_000 or 0 becomes 60_000 and
        // triggers the warning, while 300_000 is used unchanged.
        long intervalMs = Math.max(MIN_CERT_CHECK_INTERVAL_MS, configuredMs);
        if (intervalMs != configuredMs) {
            log.warn("MQTT: mqtt.cert-check-interval-ms={} jest nieprawidłowe/za małe, używam {} ms", configuredMs, intervalMs);
        }
        certCheckExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "mqtt-cert-check");
            thread.setDaemon(true);
            return thread;
        });
        // A fixed delay counts from the end of each check, so a slow renewal never overlaps the
        // next run; the first check comes one interval after start.
        certCheckExecutor.scheduleWithFixedDelay(this::periodicCertificateCheck, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    private void periodicCertificateCheck() {
        // Does nothing when the service is stopped, MQTT is disabled at runtime, or no client
        // certificate path is configured.
        if (!started.get() || !properties.isEnabled() || !hasClientCert()) {
            return;
        }
        try {
            // A true result is treated as a renewal that the current TLS session does not use yet.
            boolean renewed = certificateService.ensureCertificate();
            if (renewed) {
                log.info("MQTT: certyfikat klienta odnowiony — wymuszam reconnect ze świeżym certem");
                reconnectWithFreshCertificate();
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed because one escaping a scheduleWithFixedDelay
            // task would cancel all later runs.
            log.warn("MQTT: okresowe sprawdzenie/odnowienie certyfikatu nieudane: {}", e.toString());
        }
    }

    /** Świeża konfiguracja TLS wymaga zamknięcia obecnego klienta i ponownego connecta. */
    private void reconnectWithFreshCertificate() {
        // Runs on its own thread so the scheduler thread is not held by a TLS connect. connectOnce
        // has already closed the old client when the attempt fails, so a failure goes on to the
        // retry loop of the initial connect.
        Thread reconnectThread = new Thread(() -> {
            try {
                connectOnce();
            } catch (Exception e) {
                lastError.set(describeError(e));
                log.warn("MQTT: reconnect po odnowieniu certu nieudany ({})", lastError.get());
                // Falls back to the startup retry loop, which waits for the clock and runs
                // ensureCertificate again before each attempt.
                connectUntilSuccessOrDisabled();
            }
        }, "mqtt-cert-reconnect");
        reconnectThread.setDaemon(true);
        reconnectThread.start();
    }

    private void connectUntilSuccessOrDisabled() {
        // Checked before each attempt, so shutdown or disabling ends the loop after the current
        // attempt and sleep.
        while (started.get() && properties.isEnabled()) {
            try {
                // The clock check comes first because TLS validates certificate dates against the
                // system time.
                awaitSystemClockReadyForTls();
                certificateService.ensureCertificate();
                connectOnce();
                // After one success this loop ends for good, and Paho's automatic reconnect
                // handles later losses.
                return;
            } catch (Exception e) {
                lastError.set(describeError(e));
                log.warn("MQTT: połączenie nieudane ({}), ponawiam za {} ms",
                        lastError.get(), properties.getReconnectDelayMs());
                // Every failure, from the clock wait to the connect, waits the same fixed delay;
                // this loop has no backoff.
                sleepQuietly(properties.getReconnectDelayMs());
            }
        }
    }

    /**
     * Czeka, aż zegar systemu będzie gotowy do TLS; jeśli nie zdąży, rzuca wyjątek,
     * a pętla connectu ponawia próbę.
     */
    private void awaitSystemClockReadyForTls() {
        boolean ready = systemTimeService.waitUntilReadyForTls(properties.getWaitForTimeMs(), properties.getWaitForTimePollMs());
        timeStatus.set(systemTimeService.statusLabel());
        if (!ready) {
            // The exception reaches connectUntilSuccessOrDisabled, which records it in lastError
            // and retries after the reconnect delay.
            throw new IllegalStateException("zegar systemu niegotowy do TLS (" + timeStatus.get() + ")");
        }
        log.info("MQTT: czas systemu OK ({})", timeStatus.get());
    }

    /**
     * Synchronized with shutdown and with other connect attempts, so only one client is built at a
     * time and shutdown cannot interleave with the field swap.
     */
    private synchronized void connectOnce() throws Exception {
        // The previous client is closed and the field cleared first, so after a failed attempt
        // mqttClient stays null and isConnected reports false.
        closeClientQuietly();

        String clientId = MqttTopics.sanitizeId(deviceIdService.getDeviceId());
        String brokerUri = normalizeBrokerUri(properties.getBrokerUri());

        log.info("MQTT: łączę z {} jako clientId={} ({}, lastWill={})",
                brokerUri, clientId, authDescription(), topics.lastWillTopic());

        // MemoryPersistence keeps in-flight QoS state only in memory, so that state is lost when
        // the process stops.
        MqttClient newClient = new MqttClient(brokerUri, clientId, new MemoryPersistence());
        // The callback is set before connect, so this client's connect and loss events reach
        // connectComplete and connectionLost from the first attempt on.
        newClient.setCallback(this);

        try {
            MqttConnectOptions options = buildConnectOptions(brokerUri, clientId);
            newClient.connect(options);
        } catch (Exception e) {
            // A client that did not connect is closed here, so failed attempts leave nothing open.
            try {
                newClient.close(true);
            } catch (MqttException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }

        // The field is set only after connect returns, so publishers never see a client that is
        // still handshaking.
        mqttClient = newClient;
        lastError.set("");
        connectedSinceEpochMs.set(System.currentTimeMillis());

        // With a clean session the broker keeps no subscription, so the subscription is made here
        // on every new client and again in connectComplete after Paho reconnects.
        newClient.subscribe(topics.commandTopic(), properties.getQos());
        // The retained online message replaces the retained offline will, so later subscribers see
        // the current presence.
        publishNow(topics.lastWillTopic(), ONLINE_PAYLOAD, properties.getQos(), true);
        log.info("MQTT: połączono, subskrypcja {}", topics.commandTopic());
        // Sends reconnect=false here; connectComplete forwards Paho's own flag for its reconnects.
        events.publishEvent(new MqttConnectedEvent(false));
    }

    private MqttConnectOptions buildConnectOptions(String brokerUri, String clientId) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        // Po utracie połączenia Paho łączy się ponownie sam.
        // Manualny reconnect dalej siedzi w `connectUntilSuccessOrDisabled` przy wstępnym connect.
        options.setAutomaticReconnect(true);
        options.setKeepAliveInterval(properties.getKeepaliveSeconds());
        options.setConnectionTimeout(properties.getConnectionTimeoutSeconds());
        // Paho's backoff cap is six times the retry delay, at least one second and clamped to int:
        // a 5000 ms delay gives 30000 ms, and a 100 ms delay gives 1000 ms.
        options.setMaxReconnectDelay((int) Math.min(Integer.MAX_VALUE, Math.max(1000L, properties.getReconnectDelayMs() * 6L)));
        // Weryfikacja nazwy hosta brokera jest włączona.
        options.setHttpsHostnameVerificationEnabled(true);

        // Credentials are sent only when a non-blank password is set; a username on its own is
        // never sent.
        if (properties.getPassword() != null && !properties.getPassword().isBlank()) {
            options.setUserName(resolveUsername(clientId));
            options.setPassword(properties.getPassword().trim().toCharArray());
        }

        if (!brokerUri.startsWith("ssl://") && !brokerUri.startsWith("wss://")) {
            throw new IllegalStateException("MQTT wymaga TLS (ssl:// lub wss://), otrzymano: " + brokerUri);
        }

        // A new socket factory is built from the configured paths on every connect, which lets
        // reconnectWithFreshCertificate use a renewed certificate.
        options.setSocketFactory(MqttSslSupport.createSocketFactory(
                properties.getCaCertPath(),
                properties.getClientCertPath(),
                properties.getClientKeyPath()));

        // The broker publishes a retained offline message on the last-will topic if the connection
        // ends without a clean disconnect.
        options.setWill(topics.lastWillTopic(), OFFLINE_PAYLOAD.getBytes(StandardCharsets.UTF_8), properties.getQos(), true);
        return options;
    }

    /**
     * Uses the configured username after trimming, or the sanitized client ID when none is set.
     */
    private String resolveUsername(String clientId) {
        if (properties.getUsername() != null && !properties.getUsername().isBlank()) {
            return properties.getUsername().trim();
        }
        return clientId;
    }

    private boolean hasClientCert() {
        return properties.getClientCertPath() != null && !properties.getClientCertPath().isBlank();
    }

    /**
     * The label is used only in logs and status: both set gives mTLS+user/hasło, a certificate
     * path alone gives mTLS, and any other case gives TLS+user/hasło.
     */
    private String authDescription() {
        boolean hasPassword = properties.getPassword() != null && !properties.getPassword().isBlank();
        if (hasClientCert() && hasPassword) {
            return "mTLS+user/hasło";
        }
        return hasClientCert() ? "mTLS" : "TLS+user/hasło";
    }

    public boolean isConnected() {
        // Reads the volatile field once, so a concurrent close cannot set it to null between the
        // check and the call.
        MqttClient activeClient = mqttClient;
        return activeClient != null && activeClient.isConnected();
    }

    /**
     * Publikuje bezpośrednio na podany topic. Zwraca true, gdy publikacja się powiodła;
     * false, gdy brak połączenia lub publikacja zakończyła się błędem.
     */
    public boolean publishNow(String topic, String payload, int qos, boolean retained) {
        MqttClient activeClient = mqttClient;
        // There is no queueing: while disconnected the message is dropped and false is returned,
        // and any retry is up to the caller.
        if (activeClient == null || !activeClient.isConnected()) {
            return false;
        }
        try {
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(qos);
            message.setRetained(retained);
            activeClient.publish(topic, message);
            return true;
        } catch (MqttException e) {
            // Only MqttException is caught, and its message is recorded for status().
            lastError.set(e.getMessage());
            log.warn("MQTT: publikacja na {} nieudana: {}", topic, e.getMessage());
            return false;
        }
    }

    /**
     * Heartbeat idzie na topic statusu, QoS 0, bez retain i bez outboxa.
     */
    public boolean publishHeartbeat(String jsonPayload) {
        return publishNow(topics.statusDataTopic(), jsonPayload, 0, false);
    }

    /**
     * LinkedHashMap keeps insertion order, so the keys are iterated in the order they are put
     * here.
     */
    public Map<String, Object> status() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("enabled", properties.isEnabled());
        status.put("connected", isConnected());
        status.put("brokerUri", properties.getBrokerUri());
        status.put("clientId", MqttTopics.sanitizeId(deviceIdService.getDeviceId()));
        status.put("topicBase", topics.base());
        status.put("lwtTopic", topics.lastWillTopic());
        status.put("cmdTopic", topics.commandTopic());
        status.put("modbusDataTopic", topics.modbusDataTopic());
        status.put("statusDataTopic", topics.statusDataTopic());
        status.put("commandReplyTopic", topics.commandReplyTopic());
        status.put("outboxPending", outboxService.pendingCount());
        status.put("connectedSinceEpochMs", connectedSinceEpochMs.get());
        status.put("timeStatus", timeStatus.get());
        status.put("lastError", lastError.get());
        status.put("auth", authDescription());
        return status;
    }

    // --- MqttCallbackExtended --------------------------------------------
    @Override
    public void connectComplete(boolean reconnect, String serverUri) {
        // Paho calls this after each successful connect, so the timestamp and the cleared error
        // always reflect the latest connection.
        connectedSinceEpochMs.set(System.currentTimeMillis());
        lastError.set("");
        log.info("MQTT: {} z {}", reconnect ? "reconnect" : "connect", serverUri);
        try {
            MqttClient activeClient = mqttClient;
            // While connectOnce is still inside connect, mqttClient is null, so a call at that
            // point only updates the timestamp and error and leaves the subscribe and online
            // publish to connectOnce.
            if (activeClient != null && activeClient.isConnected()) {
                // Needed after an automatic reconnect because the clean session drops the previous
                // subscription.
                activeClient.subscribe(topics.commandTopic(), properties.getQos());
                publishNow(topics.lastWillTopic(), ONLINE_PAYLOAD, properties.getQos(), true);
                events.publishEvent(new MqttConnectedEvent(reconnect));
            }
        } catch (MqttException e) {
            log.warn("MQTT: nie udało się odtworzyć subskrypcji po reconnect: {}", e.getMessage());
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Null marks the session as down in status(); Paho then reconnects on its own, which ends
        // in connectComplete.
        connectedSinceEpochMs.set(null);
        // Paho may pass a null cause, and then the fixed text connection lost is recorded.
        String lossMessage = cause == null ? "connection lost" : cause.getMessage();
        lastError.set(lossMessage);
        log.warn("MQTT: utracono połączenie (Paho automaticReconnect): {}", lossMessage);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Uses an exact string match, so messages on any other topic are only logged.
        if (topics.commandTopic().equals(topic)) {
            // Runs on Paho's callback thread; MqttCommandHandler hands the command work to its own
            // executor, so this returns without waiting for the command.
            commandHandler.handle(topic, message.getPayload());
        } else {
            log.debug("MQTT: wiadomość na nieobsługiwanym temacie {}", topic);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // nic do zrobienia
    }

    @PreDestroy
    public synchronized void shutdown() {
        // Cleared first so the connect loop and the certificate check stop at their next check.
        started.set(false);
        ScheduledExecutorService executor = certCheckExecutor;
        if (executor != null) {
            // shutdownNow also interrupts a certificate check that is running.
            executor.shutdownNow();
        }
        MqttClient activeClient = mqttClient;
        if (activeClient != null && activeClient.isConnected()) {
            try {
                // A clean disconnect makes the broker discard the will, so offline is published
                // explicitly first; 2_000 is the disconnect quiesce time in milliseconds.
                publishNow(topics.lastWillTopic(), OFFLINE_PAYLOAD, properties.getQos(), true);
                activeClient.disconnect(2_000);
            } catch (Exception e) {
                log.debug("MQTT: błąd przy rozłączaniu: {}", e.getMessage());
            }
        }
        // Runs whether or not the disconnect succeeded or the client was connected, so the client
        // is released in every case.
        closeClientQuietly();
    }

    private void closeClientQuietly() {
        MqttClient activeClient = mqttClient;
        // The field is cleared before closing, so other threads see null rather than a client that
        // is being closed.
        mqttClient = null;
        if (activeClient != null) {
            try {
                activeClient.close(true);
            } catch (Exception e) {
                // nic do zrobienia
            }
        }
    }

    private static String normalizeBrokerUri(String uri) {
        if (uri == null || uri.isBlank()) {
            // The exception leaves connectOnce and is retried by the connect loop like any other
            // connect failure.
            throw new IllegalArgumentException("mqtt.broker-uri jest pusty");
        }
        String trimmed = uri.trim();
        if (trimmed.startsWith("mqtts://")) {
            return "ssl://" + trimmed.substring("mqtts://".length());
        }
        if (trimmed.startsWith("mqtt://")) {
            return "tcp://" + trimmed.substring("mqtt://".length());
        }
        return trimmed;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so code further up this thread
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds a one-line summary of the exception and at most two levels of causes: an
     * IllegalStateException "bad" caused by an IOException "reset" gives IllegalStateException:
     * bad | cause: IOException: reset, and an MqttException with reason code 16 starts with
     * MqttException rc=0x10.
     */
    private static String describeError(Throwable e) {
        StringBuilder sb = new StringBuilder();
        if (e instanceof MqttException mqttException) {
            sb.append("MqttException rc=0x").append(Integer.toHexString(mqttException.getReasonCode()));
        } else {
            sb.append(e.getClass().getSimpleName());
        }
        if (e.getMessage() != null && !e.getMessage().isBlank()) {
            sb.append(": ").append(e.getMessage());
        }
        Throwable cause = e.getCause();
        // The identity check skips a cause that points back to the exception itself.
        if (cause != null && cause != e) {
            sb.append(" | cause: ").append(cause.getClass().getSimpleName());
            if (cause.getMessage() != null && !cause.getMessage().isBlank()) {
                sb.append(": ").append(cause.getMessage());
            }
            Throwable rootCause = cause.getCause();
            if (rootCause != null && rootCause != cause) {
                sb.append(" | root: ").append(rootCause.getClass().getSimpleName());
                if (rootCause.getMessage() != null && !rootCause.getMessage().isBlank()) {
                    sb.append(": ").append(rootCause.getMessage());
                }
            }
        }
        return sb.toString();
    }
}
