/*
 * Runs the whole application against a live MQTT broker that stubs/mqtt/broker.sh starts and
 * stops, and watches the device's traffic through a second Paho client. Before each test,
 * observe() connects that observer, subscribes to everything under topics.base() and records each
 * message into seen, then waits for the program's own link; close() tears the observer down after
 * each test. Tests act through MockMvc, the outbox, the telemetry exporter or published commands,
 * then poll seen with awaitMessage. awaitMessage returns the index of the match, so a later wait
 * can start after it. A test that stops the broker starts it again before it ends.
 */
package pl.lorlevik.logger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.mqtt.MqttClientService;
import pl.lorlevik.logger.mqtt.MqttOutboxService;
import pl.lorlevik.logger.mqtt.MqttSslSupport;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.overview.ModbusDevicesTest;
import pl.lorlevik.logger.service.InverterControlService;
import pl.lorlevik.logger.service.InverterControlService.ControlCommand;
import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.service.SetpointWriteService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusLiveService;
import pl.lorlevik.logger.telemetry.TelemetryExportService;

/** The MQTT link, outbox, telemetry and commands against the broker of stubs/mqtt/broker.sh. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class MqttTest {

    @Autowired MockMvc mvc;
    @Autowired MqttProperties properties;
    @Autowired MqttTopics topics;
    @Autowired MqttClientService client;
    @Autowired MqttOutboxService outbox;
    @Autowired TelemetryExportService telemetry;
    @Autowired DeviceIdService deviceIdService;
    @Autowired InverterControlService inverterControl;
    @Autowired SetpointWriteService setpoints;
    @Autowired ModbusDataSourceService dataSources;

    /** Messages the second client saw under the device's topics, in order: {topic, payload}. */
    final List<String[]> seen = new CopyOnWriteArrayList<>();
    /**
     * Separate connection used both to watch and to publish commands; the outbox test replaces it
     * by calling close() and observe() again.
     */
    MqttClient observer;

    @BeforeEach
    void observe() throws Exception {
        // Uses its own client id so it does not take over the program's connection; only the
        // last-will test reuses the program's id, on purpose.
        observer = connect("lorlevik-test-observer");
        // A QoS 1 subscription to "#" under the base catches replies, status data, events and the
        // last will alike; each payload is decoded as UTF-8 and stored with its topic.
        observer.subscribe(topics.base() + "/#", 1, (topic, msg) ->
                seen.add(new String[] {topic, new String(msg.getPayload(), StandardCharsets.UTF_8)}));
        // Each test starts with the program's link up; waitFor fails the test after 20 s.
        waitFor(client::isConnected);
    }

    @AfterEach
    void close() throws Exception {
        // Paho refuses disconnect() on a client that is not connected, which can happen after the
        // broker restart, so it is called only when connected; close() always runs to free the
        // client.
        if (observer.isConnected()) {
            observer.disconnect();
        }
        observer.close();
    }

    @Test
    void linkComesUpWithLastWillAndTestMessageReachesBroker() throws Exception {
        // The status endpoint must report the link as up and name the same command topic that
        // MqttTopics builds.
        mvc.perform(get("/api/mqtt/status").with(user("admin")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.connected").value(true))
                .andExpect(jsonPath("$.cmdTopic").value(topics.commandTopic()));
        // Searching from index 0 catches the "online" message even if it arrived during observe().
        awaitMessage(topics.lastWillTopic(), "online"::equals);

        // The endpoint only queues the message; delivery is proven by the wait on the events topic
        // that follows.
        mvc.perform(post("/api/mqtt/test").with(user("admin")).with(csrf()))
                .andExpect(jsonPath("$.status").value("queued"));
        awaitMessage(topics.under("events"), p -> p.contains("lorlevik-logger mqtt test"));

        // A second connection under the program's client id makes the broker drop the program's
        // one uncleanly: the broker sends its last will, then the program reconnects by itself.
        int before = seen.size();
        // sanitizeId yields the client id the program connects with, so this connection collides
        // with it.
        MqttClient impostor = connect(MqttTopics.sanitizeId(deviceIdService.getDeviceId()));
        impostor.disconnect();
        impostor.close();
        // The search starts at before, so an older "offline" is not matched. The returned index
        // anchors the next search: if before is 7 and "offline" is found at 9, the new "online" is
        // looked for from 10 on.
        int offline = awaitMessage(topics.lastWillTopic(), "offline"::equals, before);
        awaitMessage(topics.lastWillTopic(), "online"::equals, offline + 1);
        waitFor(client::isConnected);
    }

    @Test
    void outboxHoldsMessagesWhileBrokerIsAwayAndDeliversThemWhenBack() throws Exception {
        // A random UUID makes the payload unique, so a match on the events topic can only be this
        // test's message.
        String payload = "{\"probe\":\"" + UUID.randomUUID() + "\"}";
        try {
            // The finally block restarts the broker even when an assertion here fails, so later
            // tests find it running.
            broker("stop");
            waitFor(() -> !client.isConnected());
            // A certificate renewed while the broker is away: its reconnect fails, and the link
            // must still come back with the broker.
            Files.delete(Path.of(properties.getClientCertPath()));
            // Runs the private periodicCertificateCheck by reflection at this exact point, while
            // the broker is down and the client certificate file is gone.
            ReflectionTestUtils.invokeMethod(client, "periodicCertificateCheck");
            // With the broker stopped, flush cannot deliver, so the outbox must still hold at
            // least one message.
            outbox.enqueue(topics.under("events"), payload, false);
            outbox.flush();
            assertThat(outbox.pendingCount()).isPositive();
        } finally {
            broker("start");
        }
        // The observer lost its connection with the broker and is not set to reconnect, so it is
        // replaced; observe() also waits until the program's link is back.
        close();
        observe();
        // The message queued while the broker was away must now arrive, and the outbox must drain
        // to zero.
        awaitMessage(topics.under("events"), payload::equals);
        waitFor(() -> outbox.pendingCount() == 0);
    }

    @Test
    void enqueueAndFlushAtOnceNeverWaitOutTheBusyTimeout() throws Exception {
        waitFor(client::isConnected);
        // Longest single enqueue or flush call in milliseconds from either thread;
        // accumulateAndGet with Math::max keeps the maximum correct under concurrent updates.
        AtomicLong longestMs = new AtomicLong();
        AtomicBoolean enqueuing = new AtomicBoolean(true);
        // Flushes in a tight loop for as long as the main thread enqueues, so the two calls
        // overlap as often as possible.
        Thread flusher = new Thread(() -> {
            while (enqueuing.get()) {
                long start = System.nanoTime();
                outbox.flush();
                longestMs.accumulateAndGet((System.nanoTime() - start) / 1_000_000, Math::max);
            }
        });
        flusher.start();
        // 300 enqueues give many chances for an enqueue to meet a running flush.
        for (int i = 0; i < 300; i++) {
            long start = System.nanoTime();
            outbox.enqueue(topics.under("events"), "{}", false);
            longestMs.accumulateAndGet((System.nanoTime() - start) / 1_000_000, Math::max);
        }
        // Stops the loop and joins the thread before longestMs is read, so all of its measurements
        // are counted.
        enqueuing.set(false);
        flusher.join();
        waitFor(() -> outbox.pendingCount() == 0);
        // Taking the outbox lock and the database in opposite orders makes one side wait out
        // busy_timeout (10 s) and leaves its connection broken.
        assertThat(longestMs.get()).isLessThan(10_000);
    }

    @Test
    void pollTelemetryReachesModbusAndStatusTopics() throws Exception {
        // A single device reading with id "inv-test" and an empty list of values is enough for
        // that id to appear in the Modbus data message.
        var reading = new ModbusLiveService.LiveDeviceReading(
                "inv-test", "Falownik", "127.0.0.1:502", "tcp", "sunspec", null, true, null, null, List.of());
        // Along with the snapshot go no other rows, an active_power_total of 1500.0 and the two
        // trailing 1 arguments; the status message must then report plantState PRODUCING.
        telemetry.exportAfterPoll(new ModbusLiveService.LiveSnapshot(null, List.of(reading)),
                List.of(), Map.of("active_power_total", 1500.0), 1, 1);
        awaitMessage(topics.modbusDataTopic(), p -> p.contains("\"inv-test\""));
        awaitMessage(topics.statusDataTopic(), p -> p.contains("\"plantState\":\"PRODUCING\""));
    }

    /**
     * Statuses as computed here: no device configured, the cloud replacement as gateway. alsoOn:
     * another message the command must cause.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '\'', textBlock = """
            healthcheck            |                                               | OK    |
            deviceAssigned         |                                               | OK    |
            deviceReleased         |                                               | OK    |
            inverterControl        | "params":{"action":"setPowerLimit","powerLimitPct":50} | ERROR |
            setpoint               | "params":{"point":"p","value":5}              | ERROR |
            modbusLive             |                                               | OK    |
            modbusLiveStop         | "params":{"requestId":"req-modbusLive"}       | OK    |
            synopticDiagramChanged |                                               | OK    |
            softwareCheck          |                                               | OK    | "updateCheckReport":true
            softwareUpdate         |                                               | OK    |
            noSuchCommand          |                                               | ERROR |
            """)
    void commandGetsReplyWithHandlerStatus(String cmd, String params, String expected, String alsoOn)
            throws Exception {
        // Each row gives the command, an optional params member spliced into the JSON, the status
        // expected in the reply, and alsoOn. The single quote is the CSV quote character, so the
        // double quotes in params are kept literally. Blank cells arrive as null, so command()
        // sends no params. For example, softwareCheck sends
        // {"cmd":"softwareCheck","requestId":"req-softwareCheck"}.
        assertThat(command(cmd, params)).contains("\"status\":\"" + expected + "\"");
        // Only the softwareCheck row sets alsoOn; it needs a status message containing
        // "updateCheckReport":true.
        if (alsoOn != null) {
            awaitMessage(topics.statusDataTopic(), p -> p.contains(alsoOn));
        }
    }

    /** With the devices of the README's backup, the device commands act on the device stand-in. */
    @Test
    void deviceCommandsWriteToDevicesAndLiveStreamReadsThem() throws Exception {
        // Restores the configuration backup from stubs/modbus/backup.json through the API, so the
        // device ids "inverter" and "smartlogger" used below exist.
        mvc.perform(post("/api/system/config-backup/restore").with(user("admin")).with(csrf())
                        .contentType("application/json")
                        .content("{\"backup\":" + Files.readString(Path.of("stubs/modbus/backup.json")) + "}"))
                .andExpect(status().isOk());
        try {
            assertThat(command("inverterControl",
                    "\"params\":{\"deviceId\":\"inverter\",\"action\":\"setPowerLimit\",\"powerLimitPct\":50}"))
                    .contains("\"status\":\"OK\"");
            assertThat(ModbusDevicesTest.readHolding(15020, 1, 40127, 1)[0]).isEqualTo(500);
            assertThat(command("setpoint",
                    "\"params\":{\"deviceId\":\"smartlogger\",\"point\":\"setpoint_active_power_ratio\",\"value\":60}"))
                    .contains("\"status\":\"OK\"");
            // Likewise the setpoint value 60 reads back as 600.
            assertThat(ModbusDevicesTest.readHolding(15023, 0, 40420, 1)[0]).isEqualTo(600);

            // The live stream started for "inverter" must publish data naming it. modbusLiveStop
            // then ends it with "req-modbusLive", the requestId that command() gave the start
            // command.
            assertThat(command("modbusLive", "\"params\":{\"deviceId\":\"inverter\"}")).contains("\"status\":\"OK\"");
            awaitMessage(topics.modbusLiveDataTopic(), p -> p.contains("\"inverter\""));
            assertThat(command("modbusLiveStop", "\"params\":{\"requestId\":\"req-modbusLive\"}"))
                    .contains("\"status\":\"OK\"");
        } finally {
            // Puts the limit and setpoint back to 100 and removes every data source, so later
            // tests again run with no device configured, as the parameterized statuses assume.
            inverterControl.apply(new ControlCommand("inverter", "setPowerLimit", 100.0));
            setpoints.apply("smartlogger", "setpoint_active_power_ratio", 100);
            dataSources.replaceAll(List.of());
        }
    }

    /** Publishes a command with requestId "req-" + cmd and returns the reply's payload. */
    private String command(String cmd, String params) throws Exception {
        // The requestId depends only on the command name, so repeated commands are told apart only
        // by the before index below.
        String requestId = "req-" + cmd;
        // params is a ready JSON member such as "params":{...} appended after a comma; when it is
        // null, only cmd and requestId are sent.
        String body = "{\"cmd\":\"" + cmd + "\",\"requestId\":\"" + requestId + "\""
                + (params == null ? "" : "," + params) + "}";
        // Searching from the current size skips replies to earlier commands that carried the same
        // requestId.
        int before = seen.size();
        observer.publish(topics.commandTopic(), body.getBytes(StandardCharsets.UTF_8), 1, false);
        int at = awaitMessage(topics.commandReplyTopic(), p -> p.contains("\"requestId\":\"" + requestId + "\""), before);
        // The pair at the returned index holds the topic at element 0 and the payload at element
        // 1.
        return seen.get(at)[1];
    }

    private MqttClient connect(String clientId) throws Exception {
        // MemoryPersistence keeps in-flight message state in memory, so the test clients leave no
        // files behind.
        MqttClient c = new MqttClient(properties.getBrokerUri(), clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(properties.getUsername());
        options.setPassword(properties.getPassword().toCharArray());
        // The socket factory is built from the CA certificate alone, with null for its other two
        // arguments; the login uses the user name and password set above.
        options.setSocketFactory(MqttSslSupport.createSocketFactory(properties.getCaCertPath(), null, null));
        c.connect(options);
        return c;
    }

    private static void broker(String action) throws Exception {
        // inheritIO sends the script's output to the test console. waitFor blocks until the script
        // ends, and a nonzero exit code fails the test with the action named.
        int rc = new ProcessBuilder("bash", "stubs/mqtt/broker.sh", action).inheritIO().start().waitFor();
        assertThat(rc).as("broker.sh " + action).isZero();
    }

    private int awaitMessage(String topic, Predicate<String> payload) throws InterruptedException {
        return awaitMessage(topic, payload, 0);
    }

    /** Index of the first message on topic, from index from on, whose payload matches. */
    private int awaitMessage(String topic, Predicate<String> payload, int from) throws InterruptedException {
        // Each pass rescans seen from index from to its current end while the observer's callback
        // thread keeps appending, then sleeps 50 ms; the search gives up after 20 s.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = from; i < seen.size(); i++) {
                if (seen.get(i)[0].equals(topic) && payload.test(seen.get(i)[1])) {
                    return i;
                }
            }
            Thread.sleep(50);
        }
        // On timeout every message seen so far is listed with its topic, to show what did arrive.
        throw new AssertionError("no matching message on " + topic + "; seen: "
                + seen.stream().map(m -> m[0] + " " + m[1]).toList());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        // A condition that is already true returns at once. Otherwise the deadline is checked on
        // each false result, and the assertion fails once 20 s have passed.
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(deadline);
            Thread.sleep(50);
        }
    }
}
