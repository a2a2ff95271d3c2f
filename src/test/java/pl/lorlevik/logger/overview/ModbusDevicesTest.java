/*
 * Runs the Modbus jobs end to end against devices answering on local TCP ports. Each test starts
 * from the backup file restored through the config-backup endpoint, with the SmartLogger ratio at
 * 100 and the inverter connected, and all devices are removed afterwards. The tests cover backup
 * restore with and without a password, polling into history, the plant overview, relay events and
 * LED lamps, the built-in Modbus slave, setpoint and power-limit writes, and Prometheus families.
 * Helpers wrap the MockMvc calls, and readHolding speaks raw Modbus TCP to check registers
 * directly.
 */
package pl.lorlevik.logger.overview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import pl.lorlevik.logger.modbus.RegisterCodec;
import pl.lorlevik.logger.service.InverterControlService;
import pl.lorlevik.logger.service.InverterControlService.ControlCommand;
import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.service.ModbusLiveService;
import pl.lorlevik.logger.service.SetpointWriteService;

/**
 * The Modbus jobs against the device stand-in of stubs/modbus/devices.py (started by stubs/start.sh),
 * configured from the README's backup stubs/modbus/backup.json.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@WithMockUser
public class ModbusDevicesTest {

    /**
     * 502 is the standard Modbus TCP port; the slave endpoint refuses 15502 with 400 in the slave
     * test.
     */
    static final int SLAVE_PORT = 502;

    @Autowired MockMvc mvc;
    @Autowired ObjectMapper json;
    @Autowired MeasurementPoller poller;
    @Autowired ModbusDataSourceService dataSources;
    @Autowired ModbusLiveService live;
    @Autowired SetpointWriteService setpoints;
    @Autowired InverterControlService inverterControl;

    /**
     * Tests change the power ratio and disconnect the inverter. Resetting to 100 percent and
     * reconnecting before each test keeps expectations such as 8000 W independent of test order.
     */
    @BeforeEach
    void restoreBackupAndFullPower() throws Exception {
        restore(backup(), null).andExpect(status().isOk());
        setpoints.apply("smartlogger", "setpoint_active_power_ratio", 100);
        inverterControl.apply(new ControlCommand("inverter", "connect", null));
    }

    /**
     * An empty list leaves no devices configured for later test classes sharing the context.
     */
    @AfterEach
    void removeDevices() {
        dataSources.replaceAll(List.of());
    }

    @Test
    void backupRestoreConfiguresDevicesPlainAndEncrypted() throws Exception {
        // The backup holds seven devices and plant settings, and none of them may report a lost
        // link right after the restore.
        restore(backup(), null).andExpect(status().isOk())
                .andExpect(jsonPath("$.deviceCount").value(7))
                .andExpect(jsonPath("$.plantApplied").value(true));
        mvc.perform(get("/api/overview/devices")).andExpect(status().isOk())
                .andExpect(jsonPath("$.count").value(7))
                .andExpect(jsonPath("$.devices[?(@.commOk == false)]", hasSize(0)));

        // Exporting with a password yields the encrypted format. The devices are then cleared so
        // each later restore shows whether it applied anything.
        JsonNode encrypted = json.readTree(mvc.perform(post("/api/system/config-backup").with(csrf())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"password\":\"tajne-haslo\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        assertThat(encrypted.path("format").asText()).isEqualTo("lorlevik-logger-config-v1-enc");
        dataSources.replaceAll(List.of());
        // A wrong password and a negative rated power must each be refused with 400 and leave the
        // device list empty, so a failed restore applies no part of the backup.
        restore(encrypted, "zle-haslo-1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Nieprawidłowe hasło kopii."));
        assertThat(dataSources.list()).isEmpty();
        JsonNode negativePower = backup();
        ((ObjectNode) negativePower.path("plant")).put("ratedPowerKw", -1);
        restore(negativePower, null).andExpect(status().isBadRequest());
        assertThat(dataSources.list()).isEmpty();
        // The right password restores the same seven devices, including those reached through the
        // serial meter and the SmartLogger.
        restore(encrypted, "tajne-haslo").andExpect(status().isOk()).andExpect(jsonPath("$.deviceCount").value(7));
        assertThat(dataSources.list()).extracting(ModbusDataSourceService.DataSourceConfig::id)
                .contains("inverter", "own-meter", "smartlogger-emi");
    }

    @Test
    void pollerStoresSamplesThatHistoryReturns() throws Exception {
        // Taken before poll() so history from this moment holds the samples of this poll;
        // points[0] is the first of them.
        long from = System.currentTimeMillis();
        poller.poll();
        // Plant totals are stored under the device id _plant; 8000 W matches the full-power ratio
        // set before each test.
        history("active_power_total", "_plant", from).andExpect(jsonPath("$.points[0].value").value(8000.0));
        // the meter on the serial line and the weather station behind the SmartLogger
        history("load_power", "own-meter", from).andExpect(jsonPath("$.points[0].value").value(1500.0));
        history("irradiance_ghi", "smartlogger-emi", from).andExpect(jsonPath("$.points[0].value").value(800.0));
    }

    @Test
    void overviewComputesPlantFromDevices() throws Exception {
        // Energy only grows across polls, so it is checked as a lower bound, and L1 voltage within
        // 0.001 of 230.1.
        mvc.perform(get("/api/overview/plant")).andExpect(status().isOk())
                .andExpect(jsonPath("$.plantName").value("Farma PV (symulator)"))
                .andExpect(jsonPath("$.plantState").value("PRODUCING"))
                .andExpect(jsonPath("$.online").value(7))
                .andExpect(jsonPath("$.activePower.value").value(8000.0))
                .andExpect(jsonPath("$.energyTotal.value").value(greaterThanOrEqualTo(12345.0)))
                .andExpect(jsonPath("$.voltageL1.value").value(closeTo(230.1, 0.001)))
                // own use: PV 8000 W minus 6500 W into the grid
                .andExpect(jsonPath("$.balance.loadPower.value").value(closeTo(1500.0, 0.5)));
        mvc.perform(get("/api/overview/aggregate")).andExpect(status().isOk())
                .andExpect(jsonPath("$.rows[?(@.key == 'load_power')]", hasSize(1)));
        mvc.perform(get("/api/overview/connectivity")).andExpect(status().isOk())
                .andExpect(jsonPath("$.updatedAt").isString());
        mvc.perform(get("/api/overview/alarms")).andExpect(status().isOk())
                .andExpect(jsonPath("$.alarms[?(@.category == 'COMM')]", hasSize(0)));

        // A device on a port that does not answer must raise COMM_LOST under a name joined from
        // its two name parts with a space.
        dataSources.save(new ModbusDataSourceService.DataSourceConfig(null, "tcp", "127.0.0.1", 15029, 1, null,
                "Brak", "urządzenia", null, "sunspec", null, null, null, null, null, null, null));
        mvc.perform(get("/api/overview/alarms"))
                .andExpect(jsonPath("$.alarms[?(@.code == 'COMM_LOST')].deviceName").value("Brak urządzenia"));

        // The response echoes the saved plant, with the integer 20 stored as rated power 20.0.
        mvc.perform(post("/api/overview/plant-settings").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Farma Północ\",\"ratedPowerKw\":20}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.plant.plantName").value("Farma Północ"))
                .andExpect(jsonPath("$.plant.ratedPowerKw").value(20.0));
    }

    @Test
    void relayEventsLedsAndLedConfig() throws Exception {
        // Only the first device of the events response is checked; its events come from the
        // relay's event blocks.
        JsonNode relay = json.readTree(mvc.perform(get("/api/overview/events?limit=100"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).path("devices").get(0);
        assertThat(relay.path("ok").asBoolean()).isTrue();
        // more than one read block (15 events each): every slot decodes to a known event
        assertThat(relay.path("totalEvents").asInt()).isGreaterThan(15);
        assertThat(relay.path("events")).hasSize(relay.path("totalEvents").asInt());
        relay.path("events").forEach(e -> {
            assertThat(e.path("description").asText()).doesNotStartWith("Zdarzenie");
            assertThat(e.path("tsEpochMs").isNumber()).isTrue();
        });

        // The first device's red LED word is 0 while the inverter is connected. After disconnect,
        // bit 5 is set, 1 << 5 = 32, and the newest event has the expected description with INFO
        // severity.
        mvc.perform(get("/api/overview/leds")).andExpect(jsonPath("$.devices[0].red").value(0))
                .andExpect(jsonPath("$.lamps", hasSize(13)));
        inverterControl.apply(new ControlCommand("inverter", "disconnect", null));
        mvc.perform(get("/api/overview/leds")).andExpect(jsonPath("$.devices[0].red").value(1 << 5));
        mvc.perform(get("/api/overview/events?limit=99"))
                .andExpect(jsonPath("$.devices[0].events[0].description").value("Otwarcie wyłącznika Q1"))
                .andExpect(jsonPath("$.devices[0].events[0].severity").value("INFO"));

        // A posted lamp list replaces the default 13 lamps. The one with bit 16 is refused with
        // 400 and leaves the saved one-lamp list in place, and reset brings back the 13 defaults.
        ledConfig("{\"lamps\":[{\"label\":\"Q1 TRIP\",\"bit\":5}]}").andExpect(status().isOk())
                .andExpect(jsonPath("$.lamps", hasSize(1)));
        ledConfig("{\"lamps\":[{\"label\":\"Q1\",\"bit\":16}]}").andExpect(status().isBadRequest());
        mvc.perform(get("/api/overview/leds")).andExpect(jsonPath("$.lamps[0].label").value("Q1 TRIP"));
        mvc.perform(post("/api/overview/led-config/reset").with(csrf()))
                .andExpect(jsonPath("$.lamps", hasSize(13)));
    }

    @Test
    void slaveServesPlantValuesOnItsPort() throws Exception {
        // Port 15502 is refused, while 502 starts the slave on unit 1.
        slave(15502).andExpect(status().isBadRequest());
        slave(SLAVE_PORT).andExpect(status().isOk()).andExpect(jsonPath("$.running").value(true));
        try {
            poller.poll();
            // Reads 19 holding registers from address 0 of unit 1. Registers 0 and 1 hold active
            // power as a 32-bit value, high word first: 8000 W is the pair 0 and 8000. Register 18
            // holds L1 voltage times 10, 230.1 V as 2301.
            int[] regs = readHolding(SLAVE_PORT, 1, 0, 19);
            assertThat((regs[0] << 16) | regs[1]).isEqualTo(8000);
            assertThat(regs[18]).isEqualTo(2301);
        } finally {
            mvc.perform(post("/api/modbus/slave").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"enabled\":false,\"port\":" + SLAVE_PORT + "}"));
        }
    }

    @Test
    void setpointAndPowerLimitReachTheDevices() throws Exception {
        // The SmartLogger ratio goes through its register profile: 60 percent lands as 600 in
        // register 40420 of unit 0, a factor of 10, and the inverter's W point drops to 6000.
        assertThat(setpoints.apply("smartlogger", "setpoint_active_power_ratio", 60).via()).isEqualTo("profile");
        assertThat(readHolding(15023, 0, 40420, 1)[0]).isEqualTo(600);
        assertThat(point("inverter", "W")).isEqualTo("6000");

        // setPowerLimit 55.5 writes five registers from 40127 on unit 1 in the SunSpec
        // immediate-controls layout: WMaxLimPct as 555, three timing registers as 0, and the
        // enable register as 1.
        inverterControl.apply(new ControlCommand("inverter", "setPowerLimit", 55.5));
        assertThat(readHolding(15020, 1, 40127, 5)).containsExactly(555, 0, 0, 0, 1);
        assertThat(point("inverter", "W")).isEqualTo("5550");
        // The same ratio key on the inverter goes through SunSpec instead, and WMaxLimPct reads
        // back 70.0.
        assertThat(setpoints.apply("inverter", "setpoint_active_power_ratio", 70).via()).isEqualTo("sunspec");
        // little word order puts the low word first, for 64-bit values too
        assertThat(RegisterCodec.encode(1, "uint64", "1", "little")).containsExactly(1, 0, 0, 0);
        assertThat(point("inverter", "WMaxLimPct")).isEqualTo("70.0");

        // Writing a measurement key is refused; setPowerLimit needs a SunSpec device and a value
        // within 0–100.
        assertThatThrownBy(() -> setpoints.apply("smartlogger-meter", "voltage_l1", 1))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> inverterControl.apply(new ControlCommand("smartlogger", "setPowerLimit", 50.0)))
                .hasMessageContaining("SunSpec");
        assertThatThrownBy(() -> inverterControl.apply(new ControlCommand("inverter", "setPowerLimit", 101.0)))
                .hasMessageContaining("0–100");
    }

    @Test
    void prometheusTextHasModbusFamiliesAfterPoll() throws Exception {
        poller.poll();
        String text = mvc.perform(get("/api/system/metrics/prometheus")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        assertThat(text).contains("lorlevik_modbus_requests_total{", "lorlevik_modbus_request_duration_seconds_bucket{",
                "127.0.0.1:15020");
    }

    /**
     * The path is relative to the working directory the tests run in.
     */
    private JsonNode backup() throws IOException {
        return json.readTree(Path.of("stubs/modbus/backup.json").toFile());
    }

    /**
     * Map.of rejects null values, so a missing password is sent as an empty string.
     */
    private ResultActions restore(JsonNode backup, String password) throws Exception {
        return mvc.perform(post("/api/system/config-backup/restore").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("backup", backup, "password", password == null ? "" : password))));
    }

    /**
     * from is epoch milliseconds as taken from System.currentTimeMillis, and each call also
     * asserts status 200.
     */
    private ResultActions history(String key, String deviceId, long from) throws Exception {
        return mvc.perform(get("/api/overview/history").param("key", key).param("deviceId", deviceId)
                .param("from", String.valueOf(from)).param("bucket", "raw")).andExpect(status().isOk());
    }

    private ResultActions ledConfig(String body) throws Exception {
        return mvc.perform(post("/api/overview/led-config").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private ResultActions slave(int port) throws Exception {
        return mvc.perform(post("/api/modbus/slave").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"enabled\":true,\"port\":" + port + ",\"unitId\":1}"));
    }

    /**
     * orElseThrow fails the test when the device lacks the point; values come back as text, hence
     * the string comparisons.
     */
    private String point(String deviceId, String key) {
        return live.readById(deviceId).points().stream().filter(p -> key.equals(p.key())).findFirst()
                .orElseThrow().value();
    }

    /** Modbus TCP read of holding registers (FC 03). */
    public static int[] readHolding(int port, int unit, int address, int count) throws IOException {
        // The 3 s read timeout makes a silent device fail the test instead of blocking it.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(3000);
            // The 12-byte request is an MBAP header followed by the request: transaction id 1,
            // protocol 0, and length 6, which counts the unit byte, function 3 and the address and
            // count words.
            socket.getOutputStream().write(ByteBuffer.allocate(12).putShort((short) 1).putShort((short) 0)
                    .putShort((short) 6).put((byte) unit).put((byte) 3).putShort((short) address)
                    .putShort((short) count).array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The 7 skipped bytes are the response's MBAP header. A function code other than 3
            // means an exception reply, which fails the assertion.
            in.skipNBytes(7);
            assertThat(in.readUnsignedByte()).as("function code").isEqualTo(3);
            // The byte count halved gives the register count, and each register is read as an
            // unsigned big-endian word.
            int[] regs = new int[in.readUnsignedByte() / 2];
            for (int i = 0; i < regs.length; i++) {
                regs[i] = in.readUnsignedShort();
            }
            return regs;
        }
    }
}
