/*
 * Turns JSON command messages from the command topic into calls on named DeviceCommandHandler
 * beans and answers each command that carries a requestId. handle parses the payload, resolves the
 * DeviceCommand and its handler bean, and runs the handler on the executor. The outcome goes into
 * a CompletableFuture that falls back to ERROR after REPLY_DEADLINE. reply publishes the
 * requestId, status and a timestamp to the reply topic through MqttClientService. It gets that
 * service lazily from an ObjectProvider, because MqttClientService itself takes this class in its
 * constructor.
 */
package pl.lorlevik.logger.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.mqtt.command.CommandContext;
import pl.lorlevik.logger.mqtt.command.CommandStatus;
import pl.lorlevik.logger.mqtt.command.DeviceCommand;
import pl.lorlevik.logger.mqtt.command.DeviceCommandHandler;
import pl.lorlevik.logger.service.DeviceIdService;

@Component
public class MqttCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(MqttCommandHandler.class);

    /**
     * Deadline odpowiedzi na komendę MQTT. Po jego przekroczeniu wysyłamy `ERROR`.
     */
    static final Duration REPLY_DEADLINE = Duration.ofSeconds(25);

    /** QoS, z jakim wysyłana jest odpowiedź na komendę. */
    static final int REPLY_QOS = 1;

    private final ObjectMapper objectMapper;
    private final ApplicationContext applicationContext;
    private final DeviceIdService deviceIdService;
    /**
     * The lazy provider breaks the construction cycle with MqttClientService, and the client is
     * looked up only when a reply is sent.
     */
    private final ObjectProvider<MqttClientService> mqttClient;
    private final MqttTopics topics;
    /**
     * Runs each command handler; the Spring constructor passes a new-virtual-thread-per-task
     * executor, and other callers in the package can pass their own.
     */
    private final Executor executor;

    /**
     * Publiczny konstruktor używany przez Springa — handlery komend uruchamiane są
     * na wirtualnych wątkach, więc callback Paho nie blokuje się na ich wykonaniu.
     */
    @Autowired
    public MqttCommandHandler(
            ObjectMapper objectMapper,
            ApplicationContext applicationContext,
            DeviceIdService deviceIdService,
            @Lazy ObjectProvider<MqttClientService> mqttClient,
            MqttTopics topics
    ) {
        this(objectMapper, applicationContext, deviceIdService, mqttClient, topics,
                Executors.newVirtualThreadPerTaskExecutor());
    }

    /** Package-private konstruktor z wstrzykiwanym `Executor`. */
    MqttCommandHandler(
            ObjectMapper objectMapper,
            ApplicationContext applicationContext,
            DeviceIdService deviceIdService,
            ObjectProvider<MqttClientService> mqttClient,
            MqttTopics topics,
            Executor executor
    ) {
        this.objectMapper = objectMapper;
        this.applicationContext = applicationContext;
        this.deviceIdService = deviceIdService;
        this.mqttClient = mqttClient;
        this.topics = topics;
        this.executor = executor;
    }

    /**
     * Wejście z {@code MqttClientService.messageArrived}. Parsuje JSON, oddaje handlerowi
     * deklarowanemu w {@link DeviceCommand}, a na zakończeniu publikuje compact-JSON
     * odpowiedź na reply-topic (tylko gdy komenda ma requestId).
     *
     * <p><b>Non-blocking:</b> handler uruchamiany jest na {@link #executor}; jeśli nie
     * skończy się w {@link #REPLY_DEADLINE}, wysyłamy ERROR, a jego późniejszy wynik
     * jest ignorowany.
     */
    public void handle(String topic, byte[] payloadBytes) {
        // A null payload is treated as empty, and a blank one is parsed as {}, so neither yields a
        // cmd or a requestId.
        String payload = payloadBytes == null ? "" : new String(payloadBytes, StandardCharsets.UTF_8);
        log.info("MQTT cmd na {}: {}", topic, truncate(payload, 500));

        String cmd = null;
        String requestId = null;
        boolean parsed = true;
        try {
            // Invalid JSON throws here, before requestId is read, so a malformed message never
            // gets a reply.
            JsonNode root = objectMapper.readTree(payload.isBlank() ? "{}" : payload);
            // cmd takes precedence when both cmd and command are present.
            if (root.hasNonNull("cmd")) {
                cmd = root.get("cmd").asText();
            } else if (root.hasNonNull("command")) {
                cmd = root.get("command").asText();
            }
            // A blank requestId counts as missing, so that command gets no reply.
            if (root.hasNonNull("requestId") && !root.get("requestId").asText().isBlank()) {
                requestId = root.get("requestId").asText();
            }
        } catch (Exception e) {
            log.warn("Niepoprawny JSON komendy MQTT: {}", e.getMessage());
            parsed = false;
        }

        if (requestId == null) {
            log.warn("Komenda MQTT cmd={} bez requestId — nie wysyłam odpowiedzi", cmd);
        }

        // An empty result from fromCmd, or a failed parse, ends here with ERROR, which is
        // published only when a requestId was found.
        DeviceCommand deviceCommand = parsed ? DeviceCommand.fromCmd(cmd).orElse(null) : null;
        if (deviceCommand == null) {
            if (parsed) {
                log.warn("Nieznana komenda MQTT cmd={}", cmd);
            }
            reply(requestId, CommandStatus.ERROR);
            return;
        }

        // The sanitized device ID, the same value MqttClientService uses as its client ID.
        String serialNumber = MqttTopics.sanitizeId(deviceIdService.getDeviceId());
        CommandContext ctx = new CommandContext(serialNumber, requestId, cmd, payload);
        DeviceCommandHandler handler;
        try {
            // The bean is looked up by the name that DeviceCommand declares and must be a
            // DeviceCommandHandler; both a missing bean and a wrong type raise BeansException.
            handler = applicationContext.getBean(deviceCommand.getHandlerBeanName(), DeviceCommandHandler.class);
        } catch (BeansException e) {
            log.warn("Brak beana handlera '{}' dla cmd={}: {}", deviceCommand.getHandlerBeanName(), cmd, e.getMessage());
            reply(requestId, CommandStatus.ERROR);
            return;
        }

        // final zmienne dla lambdy.
        final String replyId = requestId;
        final CompletableFuture<CommandStatus> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    CommandStatus status = handler.handle(ctx);
                    // A handler that returns null is reported as OK.
                    future.complete(status == null ? CommandStatus.OK : status);
                } catch (Throwable t) {
                    log.warn("Handler komendy MQTT cmd={} rzucił wyjątek: {}", ctx.cmd(), t.toString());
                    future.complete(CommandStatus.ERROR);
                }
            });
        } catch (RuntimeException e) {
            // Executor odrzucił zadanie — raportujemy ERROR natychmiast.
            log.warn("Nie udało się uruchomić handlera cmd={}: {}", cmd, e.toString());
            reply(replyId, CommandStatus.ERROR);
            return;
        }

        // completeOnTimeout: jeśli handler nie skończył na czas, idzie ERROR,
        // a wynik handlera, który skończy później, jest ignorowany.
        future.completeOnTimeout(CommandStatus.ERROR, REPLY_DEADLINE.toMillis(), TimeUnit.MILLISECONDS)
                .thenAccept(status -> reply(replyId, status));
    }

    /**
     * Publishes nothing for a null requestId, so callers can pass every status without checking.
     * It runs on the handler's thread, the timeout thread or the calling thread, depending on
     * which path completes first.
     */
    void reply(String requestId, CommandStatus status) {
        if (requestId == null) {
            return;
        }
        try {
            // getIfAvailable returns null instead of throwing when no MqttClientService can be
            // provided.
            MqttClientService client = mqttClient.getIfAvailable();
            if (client == null) {
                log.warn("Brak klienta MQTT — pomijam odpowiedź (requestId={})", requestId);
                return;
            }
            // Odpowiedź jako zwarty JSON z timestampem ISO-8601 (UTC, pełne sekundy).
            ObjectNode body = objectMapper.createObjectNode();
            body.put("requestId", requestId);
            body.put("status", status.name());
            // Truncating to whole seconds removes the fractional part from the ISO-8601 text.
            body.put("timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            // Uses QoS 1 without retain, so later subscribers to the reply topic do not receive
            // old replies; if the client is disconnected, the reply is dropped rather than queued.
            boolean sent = client.publishNow(
                    topics.commandReplyTopic(),
                    objectMapper.writeValueAsString(body),
                    REPLY_QOS,
                    false);
            if (!sent) {
                log.warn("Nie wysłano odpowiedzi na komendę (requestId={}, status={})", requestId, status);
            }
        } catch (Exception e) {
            log.warn("Błąd wysyłki odpowiedzi na komendę (requestId={}): {}", requestId, e.toString());
        }
    }

    /**
     * Limits the logged payload size: a 600-character payload is logged as its first 500
     * characters plus an ellipsis.
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }
}
