package pl.lorlevik.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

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
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.controller.AccountController;
import pl.lorlevik.logger.model.MeasurementSample;
import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.mqtt.DeviceCertificateService;
import pl.lorlevik.logger.mqtt.DeviceHttpClientFactory;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.overview.TgePriceService;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.AccountOwnershipService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.service.ModbusLiveService;
import pl.lorlevik.logger.telemetry.DeviceInventorySyncService;
import pl.lorlevik.logger.telemetry.HttpsTelemetryOutboxService;
import pl.lorlevik.logger.telemetry.LoggerNameSyncService;
import pl.lorlevik.logger.telemetry.TelemetryExportService;

/** Cloud jobs through the program's wiring against the gateway stand-in (stubs/cloud/gateway.py). */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@WithMockUser
class CloudGatewayTest {

    static final String STUB = "http://127.0.0.1:18080";
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired MockMvc mvc;
    @Autowired ObjectMapper json;
    @Autowired DeviceIdService ids;
    @Autowired CloudDeviceApiClient cloud;
    @Autowired AccountOwnershipService ownership;
    @Autowired SettingRepository settings;

    String serial;

    /** Other tests share the stand-in: each test starts and ends with the device released. */
    @BeforeEach
    @AfterEach
    void released() throws Exception {
        serial = MqttTopics.sanitizeId(ids.getDeviceId());
        stub("/stub/release", Map.of("code", cloud.postClaimCode(serial).code()));
        ownership.markReleased();
    }

    @Test
    void claimRestoreAndReleaseThroughTheCloud() throws Exception {
        accountStatus().andExpect(jsonPath("$.cloudClaimed").value(false)).andExpect(jsonPath("$.locked").value(false));
        String code = claimLink("{}", "claim").andExpect(jsonPath("$.expiresAt").isString()).andReturn()
                .getResponse().getContentAsString();
        stub("/stub/claim", Map.of("code", json.readTree(code).get("code").asText(), "account", "installer"));
        ownership.markLocalLinked(); // what the cloud's MQTT deviceAssigned does
        accountStatus().andExpect(jsonPath("$.cloudClaimed").value(true)).andExpect(jsonPath("$.linked").value(true))
                .andExpect(jsonPath("$.locked").value(false));
        claimLink("{}", "restore");

        String release = claimLink("{\"mode\":\"release\"}", "release").andReturn().getResponse().getContentAsString();
        stub("/stub/release", Map.of("code", json.readTree(release).get("code").asText()));
        ownership.markReleased(); // what deviceReleased does
        accountStatus().andExpect(jsonPath("$.cloudClaimed").value(false)).andExpect(jsonPath("$.linked").value(false));

        CloudDeviceApiClient noGateway = new CloudDeviceApiClient(new DeviceHttpClientFactory(new MqttProperties()), json, "", "");
        MockMvcBuilders.standaloneSetup(new AccountController(noGateway, ids, ownership)).build()
                .perform(post("/api/account/claim-link")).andExpect(status().isServiceUnavailable());
    }

    @Test
    void deviceOfAnotherAccountLocksTheApiAndTheFirstTimeSetup() throws Exception {
        String code = json.readTree(claimLink("{}", "claim").andReturn().getResponse().getContentAsString()).get("code").asText();
        stub("/stub/claim", Map.of("code", code, "account", "someone-else"));
        ownership.markReleased(); // not linked here; also drops the cached cloud answer
        Optional<Setting> configured = settings.findById("setup.datetime.configured");
        settings.deleteById("setup.datetime.configured");
        try {
            mvc.perform(get("/api/synoptic-diagram/version")).andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.error").value("account_locked"));
            accountStatus().andExpect(jsonPath("$.locked").value(true));
            mvc.perform(get("/api/session")).andExpect(status().isOk());
            mvc.perform(get("/api/health")).andExpect(status().isOk());
            mvc.perform(post("/api/system/datetime").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"mode\":\"ntp\"}")).andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.code").value("needs_restore"));
        } finally {
            configured.ifPresent(settings::save);
        }
    }

    @Test
    void synopticDiagramIsVersionedAndSyncedWithTheCloud() throws Exception {
        String v0 = mvc.perform(post("/api/synoptic-diagram/pull").with(csrf())).andExpect(status().isOk())
                .andReturn().getResponse().getHeader("ETag");
        String d1 = "{\"nodes\":[{\"id\":\"inv1\",\"kind\":\"inverter\"}],\"links\":[]}";
        mvc.perform(put("/api/synoptic-diagram").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(d1))
                .andExpect(status().isPreconditionRequired());
        String v1 = savedDiagram(v0, d1).andExpect(jsonPath("$.sync").value("synced"))
                .andReturn().getResponse().getHeader("ETag");
        JsonNode inCloud = stubDevice().get("synoptic");
        assertEquals(json.readTree(d1), inCloud.get("diagram"));
        savedDiagram(v0, d1).andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("stale"));

        // Someone edits the diagram in the cloud; the device's next save meets a newer revision there.
        JsonNode d2 = json.readTree("{\"nodes\":[{\"id\":\"m1\",\"kind\":\"meter\"}],\"links\":[]}");
        cloud.putSynopticDiagram(serial, d2, inCloud.get("revision").asLong());
        savedDiagram(v1, d1.replace("inv1", "inv2")).andExpect(jsonPath("$.sync").value("conflict"));
        mvc.perform(get("/api/synoptic-diagram/version")).andExpect(jsonPath("$.conflict").value(true));
        mvc.perform(post("/api/synoptic-diagram/pull").with(csrf())).andExpect(status().isOk());
        String v3 = mvc.perform(get("/api/synoptic-diagram")).andExpect(jsonPath("$.nodes[0].id").value("m1"))
                .andReturn().getResponse().getHeader("ETag");

        mvc.perform(delete("/api/synoptic-diagram").with(csrf())).andExpect(status().isPreconditionRequired());
        mvc.perform(delete("/api/synoptic-diagram").with(csrf()).header("If-Match", v3))
                .andExpect(jsonPath("$.sync").value("synced"));
        assertTrue(stubDevice().get("synoptic").isNull());
    }

    @Test
    void polledTelemetryReachesTheCloudThroughTheOutbox(@Autowired TelemetryExportService export,
            @Autowired HttpsTelemetryOutboxService outbox) throws Exception {
        double value = 1000 + Math.random();
        var reading = new ModbusLiveService.LiveDeviceReading("inv-tel", "Falownik", null, "tcp", null, null,
                true, null, null, List.of());
        export.exportAfterPoll(new ModbusLiveService.LiveSnapshot(Instant.now().toString(), List.of(reading)),
                List.of(new MeasurementSample("inv-tel", "active_power_total", value, "W", "GOOD",
                        System.currentTimeMillis())), Map.of(), 1, 1);
        outbox.flush();
        awaitStub(d -> d.get("telemetry").findValues("active_power_total").stream()
                .anyMatch(v -> v.asDouble() == value));
    }

    @Test
    void deviceListAndLoggerNameReachTheCloud(@Autowired ModbusDataSourceService dataSources,
            @Autowired DeviceInventorySyncService inventorySync, @Autowired LoggerNameSyncService nameSync)
            throws Exception {
        var saved = dataSources.save(new ModbusDataSourceService.DataSourceConfig(null, "tcp", "127.0.0.1", 15999, 3,
                null, null, null, null, "sunspec", null, null, null, null, null, null, null));
        try {
            inventorySync.syncIfDirty();
            awaitStub(d -> d.get("connectedDevices").findValuesAsText("id").contains(saved.id()));
            String name = "Farma " + UUID.randomUUID();
            mvc.perform(post("/api/overview/plant-settings").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + name + "\"}")).andExpect(status().isOk());
            nameSync.syncIfDirty();
            awaitStub(d -> name.equals(d.get("name").asText()));
        } finally {
            dataSources.delete(saved.id());
        }
    }

    @Test
    void energyPricesComeFromTheCloud(@Autowired TgePriceService prices) throws Exception {
        prices.refresh();
        double expected = json.readTree(Path.of("stubs/cloud/tge-prices.json").toFile()).get("hourly")
                .get(ZonedDateTime.now(ZoneId.of("Europe/Warsaw")).getHour()).asDouble();
        mvc.perform(get("/api/overview/tge-prices")).andExpect(status().isOk())
                .andExpect(jsonPath("$.days.length()").value(2))
                .andExpect(jsonPath("$.current.price").value(expected));
    }

    @Test
    void clientCertificateIsObtainedByCsrAndRenewedBeforeExpiry(@Autowired DeviceCertificateService certs,
            @Autowired MqttProperties mqtt) throws Exception {
        Path cert = Path.of(mqtt.getClientCertPath());
        Files.deleteIfExists(cert);
        Files.deleteIfExists(Path.of(mqtt.getClientKeyPath()));
        stub("/stub/cert-days", Map.of("days", 10));
        try {
            assertTrue(certs.ensureCertificate());
            X509Certificate first = readCert(cert);
            first.verify(readCert(Path.of("/tmp/lorlevik-stubs/cloud/ca.pem")).getPublicKey());
            assertEquals("CN=" + serial, first.getSubjectX500Principal().getName());
            assertTrue(certs.ensureCertificate()); // 10 days left: inside the 30-day window
            assertNotEquals(first.getSerialNumber(), readCert(cert).getSerialNumber());
            stub("/stub/cert-days", Map.of("days", 365));
            assertTrue(certs.ensureCertificate());
            assertFalse(certs.ensureCertificate());
        } finally {
            stub("/stub/cert-days", Map.of("days", 365));
        }
    }

    private ResultActions accountStatus() throws Exception {
        return mvc.perform(get("/api/account/status")).andExpect(status().isOk());
    }

    private ResultActions claimLink(String body, String mode) throws Exception {
        return mvc.perform(post("/api/account/claim-link").with(csrf()).contentType(MediaType.APPLICATION_JSON)
                .content(body)).andExpect(status().isOk()).andExpect(jsonPath("$.mode").value(mode));
    }

    private ResultActions savedDiagram(String ifMatch, String diagram) throws Exception {
        return mvc.perform(put("/api/synoptic-diagram").with(csrf()).header("If-Match", ifMatch)
                .contentType(MediaType.APPLICATION_JSON).content(diagram));
    }

    private static X509Certificate readCert(Path path) throws Exception {
        try (InputStream in = Files.newInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private JsonNode stubDevice() throws Exception {
        HttpResponse<String> resp = HTTP.send(HttpRequest.newBuilder(URI.create(STUB + "/stub/state")).build(),
                HttpResponse.BodyHandlers.ofString());
        return json.readTree(resp.body()).path("devices").path(serial);
    }

    private void awaitStub(Predicate<JsonNode> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.test(stubDevice())) {
            assertTrue(System.currentTimeMillis() < deadline, "the cloud stand-in did not receive it");
            Thread.sleep(100);
        }
    }

    private void stub(String path, Object body) throws Exception {
        HttpResponse<String> resp = HTTP.send(HttpRequest.newBuilder(URI.create(STUB + path))
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, resp.statusCode(), resp.body());
    }
}
