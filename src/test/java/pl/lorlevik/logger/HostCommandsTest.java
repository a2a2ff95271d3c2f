package pl.lorlevik.logger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import pl.lorlevik.logger.config.WifiHotspotAutoStart;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.SystemTimeService;
import pl.lorlevik.logger.service.SystemdNotifyService;
import pl.lorlevik.logger.service.WifiService;

/**
 * Jobs that change the host, run through the helper scripts in /opt/lorlevik-logger/bin and the
 * stand-ins of nmcli, timedatectl, systemctl, systemd-run and reboot (stubs/setup.sh installs them).
 */
@SpringBootTest(properties = {"lorlevik.setup.require-cloud=false", "mqtt.enabled=false"})
@AutoConfigureMockMvc
@ActiveProfiles("test")
@WithMockUser
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostCommandsTest {

    private static final Path REBOOT_LOG = Path.of("/var/lib/lorlevik-stubs/reboot.log");
    private static final Path SYSTEMCTL_LOG = Path.of("/var/lib/lorlevik-stubs/systemctl.log");

    @BeforeAll
    static void rebootIsTheStandIn() throws Exception {
        // A real reboot must never run here (stubs/setup.sh installs the stand-in).
        assertThat(new String(Files.readAllBytes(Path.of("/sbin/reboot")), StandardCharsets.ISO_8859_1)).contains("A stand-in of reboot");
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper json;
    @Autowired
    SystemTimeService systemTime;
    @Autowired
    SystemdNotifyService systemdNotify;
    @Autowired
    WifiService wifiService;
    @Autowired
    SettingRepository settings;

    // Last: the first date/time setup stops a running hotspot 4 s later.
    @Test
    @Order(Integer.MAX_VALUE)
    void dateTimeIsSetAndReadBackAndEndsTheSetupWizard() throws Exception {
        postJson("/api/system/datetime", "{\"mode\":\"manual\",\"timezone\":\"America/Chicago\",\"date\":\"2025-03-04\",\"time\":\"05:06\"}")
                .andExpect(status().isOk());
        assertThat(systemTime.isNtpSynchronized()).isFalse();
        postJson("/api/system/datetime", "{\"mode\":\"ntp\",\"timezone\":\"Europe/Lisbon\",\"ntpServer\":\"pool.ntp.org\"}")
                .andExpect(status().isOk());
        assertThat(systemTime.isNtpSynchronized()).isTrue();
        mvc.perform(get("/api/system/datetime")).andExpect(jsonPath("$.timezone").value("Europe/Lisbon"));
        mvc.perform(get("/setup?step=4")).andExpect(redirectedUrl("/"));

        postJson("/api/system/datetime", "{\"mode\":\"ntp\",\"timezone\":\"../etc/passwd\"}").andExpect(status().isBadRequest());
        postJson("/api/system/datetime", "{\"mode\":\"ntp\",\"timezone\":\"Europe/Atlantyda\"}")
                .andExpect(status().isInternalServerError());
        mvc.perform(get("/api/system/datetime")).andExpect(jsonPath("$.timezone").value("Europe/Lisbon"));
    }

    @Test
    void wifiScanConnectStatusAndApplyAndReboot() throws Exception {
        JsonNode networks = read(get("/api/wifi/scan"));
        assertThat(networks.findValuesAsText("ssid")).containsExactly("Farma-PV", "Biuro", "Gosc");
        assertThat(networks.get(0).get("signal").asInt()).isEqualTo(78);

        postJson("/api/wifi/connect", "{\"ssid\":\"Farma-PV\",\"password\":\"zle-haslo\"}").andExpect(status().isAccepted());
        assertThat(awaitConnectState("failed").get("hotspotSsid").asText()).startsWith("Lorlevik-");
        assertThat(read(get("/api/wifi/status")).get("hotspotActive").asBoolean()).isTrue();

        postJson("/api/wifi/connect", "{\"ssid\":\"Farma-PV\",\"password\":\"sloneczko1\"}").andExpect(status().isAccepted());
        assertThat(awaitConnectState("verified").get("ipAddress").asText()).isEqualTo("192.168.50.23");
        JsonNode wifi = read(get("/api/wifi/status"));
        assertThat(wifi.get("currentConnection").asText()).isEqualTo("Farma-PV");
        assertThat(wifi.get("ipAddress").asText()).isEqualTo("192.168.50.23");
        assertThat(wifi.get("hotspotActive").asBoolean()).isFalse();

        long reboots = lines(REBOOT_LOG);
        mvc.perform(post("/api/wifi/apply-and-reboot").with(csrf())).andExpect(status().isAccepted());
        await(() -> lines(REBOOT_LOG) > reboots);
    }

    @Test
    void hotspotStartsAndStops() throws Exception {
        mvc.perform(post("/api/wifi/hotspot/start").with(csrf())).andExpect(status().isAccepted());
        await(() -> read(get("/api/wifi/status")).get("hotspotActive").asBoolean());
        JsonNode wifi = read(get("/api/wifi/status"));
        assertThat(wifi.get("currentConnection").asText()).isEqualTo(wifi.get("hotspotSsid").asText()).startsWith("Lorlevik-");
        assertThat(wifi.get("ipAddress").asText()).isEqualTo("192.168.1.254");

        mvc.perform(post("/api/wifi/hotspot/stop").with(csrf())).andExpect(status().isAccepted());
        await(() -> !read(get("/api/wifi/status")).get("hotspotActive").asBoolean());

        // Before setup ends and with no Wi-Fi connection left, the auto-start watchdog brings the
        // hotspot back.
        settings.deleteById(WifiService.SETTING_HOTSPOT_DISABLED_AFTER_SETUP);
        String client = read(get("/api/wifi/status")).path("currentConnection").asText("");
        if (!client.isEmpty()) {
            assertThat(new ProcessBuilder("/usr/bin/nmcli", "con", "down", client).start().waitFor()).isZero();
        }
        new WifiHotspotAutoStart(wifiService, settings, true, 1, 0).hotspotWatchdog();
        await(() -> read(get("/api/wifi/status")).get("hotspotActive").asBoolean());
        mvc.perform(post("/api/wifi/hotspot/stop").with(csrf())).andExpect(status().isAccepted());
        await(() -> !read(get("/api/wifi/status")).get("hotspotActive").asBoolean());
    }

    @Test
    void networkIpSettingsAreReadAndSet() throws Exception {
        JsonNode interfaces = read(get("/api/network/interfaces"));
        assertThat(interfaces.findValuesAsText("name")).containsExactly("eth0", "wlan0");
        assertThat(interfaces.get(0).get("state").asText()).isEqualTo("connected");

        postJson("/api/network/eth", "{\"method\":\"manual\",\"address\":\"192.168.10.200\",\"prefix\":25,\"gateway\":\"192.168.10.1\",\"dns\":\"192.168.10.1,9.9.9.9\"}")
                .andExpect(status().isOk());
        postJson("/api/network/interface/eth0", "{\"method\":\"manual\",\"address\":\"192.168.10.300\",\"prefix\":24}")
                .andExpect(status().isBadRequest());
        mvc.perform(get("/api/network/interface/eth0"))
                .andExpect(jsonPath("$.method").value("manual"))
                .andExpect(jsonPath("$.address").value("192.168.10.200"))
                .andExpect(jsonPath("$.prefix").value(25))
                .andExpect(jsonPath("$.gateway").value("192.168.10.1"))
                .andExpect(jsonPath("$.dns").value("192.168.10.1,9.9.9.9"));

        postJson("/api/network/eth", "{\"method\":\"auto\"}").andExpect(status().isOk());
        mvc.perform(get("/api/network/eth"))
                .andExpect(jsonPath("$.method").value("auto"))
                .andExpect(jsonPath("$.address").value(""));
    }

    @Test
    void updateIsFoundInstalledAndRebootedNow() throws Exception {
        // The local repository holds lorlevik-logger 1.0 and 1.1; start from 1.0.
        Process downgrade = new ProcessBuilder("dpkg", "-i", "/var/lib/lorlevik-stubs/apt/lorlevik-logger_1.0_all.deb")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertThat(downgrade.waitFor()).isZero();
        // A check started elsewhere (startup, schedule) answers with the last result, so ask again.
        await(() -> read(get("/api/update/check?refresh=true")).get("installedVersion").asText().equals("1.0"));
        JsonNode check = read(get("/api/update/check?refresh=true"));
        assertThat(check.get("available").asBoolean()).isTrue();
        assertThat(check.get("candidateVersion").asText()).isEqualTo("1.1");

        mvc.perform(post("/update").with(csrf())).andExpect(status().isAccepted());
        await(() -> read(get("/api/update/status")).get("state").asText().equals("rebooting"));
        assertThat(read(get("/api/update/status")).get("canRebootNow").asBoolean()).isTrue();

        long reboots = lines(REBOOT_LOG);
        mvc.perform(post("/api/update/reboot-now").with(csrf())).andExpect(status().isAccepted());
        await(() -> lines(REBOOT_LOG) > reboots);
        assertThat(Files.readAllLines(SYSTEMCTL_LOG).getLast()).endsWith("stop lorlevik-logger-update-reboot.service");
        check = read(get("/api/update/check?refresh=true"));
        assertThat(check.get("installedVersion").asText()).isEqualTo("1.1");
        assertThat(check.get("available").asBoolean()).isFalse();
    }

    @Test
    void factoryResetWipesTheDataAndReboots() throws Exception {
        Path probe = Path.of("/opt/lorlevik-logger/data/factory-reset-probe");
        Files.writeString(probe, "x");
        long reboots = lines(REBOOT_LOG);
        mvc.perform(post("/api/system/factory-reset").with(csrf()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("resetting"));
        mvc.perform(post("/api/system/factory-reset").with(csrf())).andExpect(status().isConflict());
        await(() -> lines(REBOOT_LOG) > reboots);
        assertThat(probe).doesNotExist();
        assertThat(Files.readAllLines(SYSTEMCTL_LOG)).anyMatch(l -> l.endsWith("stop lorlevik-logger.service"));
    }

    @Test
    void readinessReachesTheNotifySocket() throws Exception {
        Path socket = Path.of(System.getenv("NOTIFY_SOCKET"));
        // systemd's side: a datagram socket; closing a passed descriptor answers systemd-notify's barrier.
        String listener = """
                import array, os, socket, sys
                s = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
                s.bind(sys.argv[1])
                s.settimeout(20)
                print("bound", flush=True)
                while True:
                    msg, anc, _, _ = s.recvmsg(4096, socket.CMSG_SPACE(64))
                    for level, kind, data in anc:
                        for fd in array.array("i", data):
                            os.close(fd)
                    print(msg.decode().replace("\\n", " "), flush=True)
                """;
        Files.deleteIfExists(socket);
        Process python = new ProcessBuilder("/usr/bin/python3", "-c", listener, socket.toString()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(python.getInputStream()))) {
            assertThat(out.readLine()).isEqualTo("bound");
            systemdNotify.onReady();
            assertThat(out.readLine()).contains("READY=1").contains("MAINPID=" + ProcessHandle.current().pid());
            String line;
            while ((line = out.readLine()) != null && !line.contains("WATCHDOG=1")) {
            }
            assertThat(line).as("WATCHDOG=1 received").isNotNull();
        } finally {
            python.destroy();
            python.waitFor(5, TimeUnit.SECONDS);
            Files.deleteIfExists(socket);
        }
    }

    private ResultActions postJson(String url, String body) throws Exception {
        return mvc.perform(post(url).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode read(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return json.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    private JsonNode awaitConnectState(String state) throws Exception {
        await(() -> read(get("/api/wifi/connect/status")).get("state").asText().equals(state));
        return read(get("/api/wifi/connect/status"));
    }

    private static long lines(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file).size() : 0;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            assertThat(System.currentTimeMillis()).as("condition within 60 s").isLessThan(deadline);
            Thread.sleep(100);
        }
    }
}
