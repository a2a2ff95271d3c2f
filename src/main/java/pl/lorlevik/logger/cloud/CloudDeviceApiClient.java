package pl.lorlevik.logger.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.mqtt.DeviceHttpClientFactory;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.telemetry.DeviceInventoryService;
import pl.lorlevik.logger.telemetry.TelemetryIngestResponse;
import pl.lorlevik.logger.telemetry.TelemetryPayload;

/**
 * Klient REST bramki urządzeń w cloud ({@code lorlevik.gateway-url}; puste = brak cloud).
 *
 * <p>Każde żądanie niesie {@code X-Device-Serial}, {@code X-Gateway-Secret} (gdy ustawiony)
 * i cert klienta mTLS, gdy jest na dysku (jak {@code DeviceCertificateService}). JSON w obie strony.
 * <pre>
 * GET    /api/devices/{serial}/ownership                      → {"claimed": true|false|null}
 * POST   /api/devices/{serial}/claim-code                     → {"code": "...", "expiresAt": ISO-8601|null}
 * POST   /api/devices/{serial}/healthcheck                    ← HealthcheckReport
 * PUT    /api/devices/{serial}/connected-devices              ← {"devices": [DeviceStatusEntry...]}
 * PUT    /api/devices/{serial}/name                           ← {"name": "..."}
 * POST   /api/devices/{serial}/telemetry                      ← TelemetryPayload → TelemetryIngestResponse
 * GET    /api/devices/{serial}/tge-prices[?date=YYYY-MM-DD]   → TgePricesResponse
 * GET    /api/devices/{serial}/synoptic-diagram               → {"diagram": {...}, "revision": n}; 404 = brak
 * PUT    /api/devices/{serial}/synoptic-diagram               ← {"diagram": {...}, "baseRevision": n} → jak GET; 409
 * DELETE /api/devices/{serial}/synoptic-diagram?baseRevision=n                                      ; 409
 * </pre>
 * 409 niesie {@code {"currentRevision": n}}. Inny status spoza 2xx → {@link IllegalStateException}.
 */
@Component
public class CloudDeviceApiClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private final DeviceHttpClientFactory httpClientFactory;
    private final ObjectMapper objectMapper;
    private final String gatewayUrl;
    private final String gatewaySecret;

    public CloudDeviceApiClient(
            DeviceHttpClientFactory httpClientFactory,
            ObjectMapper objectMapper,
            @Value("${lorlevik.gateway-url:}") String gatewayUrl,
            @Value("${lorlevik.gateway-secret:}") String gatewaySecret) {
        this.httpClientFactory = httpClientFactory;
        this.objectMapper = objectMapper;
        this.gatewayUrl = gatewayUrl == null ? "" : gatewayUrl.trim().replaceAll("/+$", "");
        this.gatewaySecret = gatewaySecret == null ? "" : gatewaySecret;
    }

    public boolean isGatewayConfigured() {
        return !gatewayUrl.isBlank();
    }

    public DeviceOwnershipResponse getOwnership(String serial) throws IOException, InterruptedException {
        return call("GET", serial, "/ownership", null, DeviceOwnershipResponse.class);
    }

    public ClaimCodeResponse postClaimCode(String serial) throws IOException, InterruptedException {
        return call("POST", serial, "/claim-code", null, ClaimCodeResponse.class);
    }

    public void postHealthcheck(String serial, HealthcheckReport report) throws IOException, InterruptedException {
        call("POST", serial, "/healthcheck", report, null);
    }

    public void putConnectedDevices(String serial, List<DeviceInventoryService.DeviceStatusEntry> devices)
            throws IOException, InterruptedException {
        call("PUT", serial, "/connected-devices", Map.of("devices", devices), null);
    }

    public void putName(String serial, String name) throws IOException, InterruptedException {
        call("PUT", serial, "/name", Map.of("name", name), null);
    }

    public TelemetryIngestResponse postTelemetry(String serial, TelemetryPayload payload)
            throws IOException, InterruptedException {
        return call("POST", serial, "/telemetry", payload, TelemetryIngestResponse.class);
    }

    /** @param date dzień dostawy; null = to, co cloud uzna za bieżące */
    public TgePricesResponse getTgePrices(String serial, LocalDate date) throws IOException, InterruptedException {
        return call("GET", serial, "/tge-prices" + (date == null ? "" : "?date=" + date), null,
                TgePricesResponse.class);
    }

    /** @return pusty tylko wtedy, gdy cloud odpowie 404 (brak schematu) */
    public Optional<SynopticDiagramRemote> getSynopticDiagram(String serial) throws IOException, InterruptedException {
        HttpResponse<String> resp = send("GET", serial, "/synoptic-diagram", null);
        if (resp.statusCode() == 404) {
            return Optional.empty();
        }
        return Optional.ofNullable(parse(resp, SynopticDiagramRemote.class));
    }

    public SynopticDiagramRemote putSynopticDiagram(String serial, JsonNode diagram, long baseRevision)
            throws IOException, InterruptedException {
        HttpResponse<String> resp = send("PUT", serial, "/synoptic-diagram",
                Map.of("diagram", diagram, "baseRevision", baseRevision));
        if (resp.statusCode() == 409) {
            throw conflict(resp);
        }
        return parse(resp, SynopticDiagramRemote.class);
    }

    public void deleteSynopticDiagram(String serial, long baseRevision) throws IOException, InterruptedException {
        HttpResponse<String> resp = send("DELETE", serial, "/synoptic-diagram?baseRevision=" + baseRevision, null);
        if (resp.statusCode() == 409) {
            throw conflict(resp);
        }
        // 404: cloud już nie ma schematu — usunięcie i tak osiągnięte.
        if (resp.statusCode() != 404) {
            parse(resp, null);
        }
    }

    private <T> T call(String method, String serial, String suffix, Object body, Class<T> type)
            throws IOException, InterruptedException {
        return parse(send(method, serial, suffix, body), type);
    }

    private HttpResponse<String> send(String method, String serial, String suffix, Object body)
            throws IOException, InterruptedException {
        if (!isGatewayConfigured()) {
            throw new IllegalStateException("Brak konfiguracji połączenia z chmurą (lorlevik.gateway-url)");
        }
        // Same sanitising as the cert CN, so the header, the path and the mTLS identity agree.
        String deviceSerial = MqttTopics.sanitizeId(serial);
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(gatewayUrl + "/api/devices/" + deviceSerial + suffix))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("X-Device-Serial", deviceSerial);
        if (!gatewaySecret.isBlank()) {
            builder.header("X-Gateway-Secret", gatewaySecret);
        }
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(
                            objectMapper.writeValueAsString(body), StandardCharsets.UTF_8));
        }
        return httpClientFactory.httpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sprawdza 2xx i czyta JSON; pusta odpowiedź albo {@code type == null} → null. */
    private <T> T parse(HttpResponse<String> resp, Class<T> type) throws IOException {
        if (resp.statusCode() / 100 != 2) {
            throw new IllegalStateException("Cloud odrzucił żądanie " + resp.request().method() + " "
                    + resp.uri().getPath() + " (HTTP " + resp.statusCode() + "): " + clip(resp.body()));
        }
        if (type == null || resp.body() == null || resp.body().isBlank()) {
            return null;
        }
        return objectMapper.readValue(resp.body(), type);
    }

    private SynopticRevisionConflictException conflict(HttpResponse<String> resp) {
        Long current = null;
        try {
            JsonNode node = objectMapper.readTree(resp.body()).path("currentRevision");
            if (node.isIntegralNumber()) {
                current = node.asLong();
            }
        } catch (Exception ignored) {
            // Body bez JSON-a: rewizja w cloud nieznana (null).
        }
        return new SynopticRevisionConflictException(current);
    }

    private static String clip(String s) {
        if (s == null) return "";
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    /** Schemat synoptyczny w cloud z jego rewizją. */
    public record SynopticDiagramRemote(JsonNode diagram, Long revision) {}

    /** HTTP 409: cloud ma inną rewizję niż bazowa wysłanej zmiany. */
    public static class SynopticRevisionConflictException extends RuntimeException {
        private final Long currentRevision;

        public SynopticRevisionConflictException(Long currentRevision) {
            super("Konflikt rewizji schematu synoptycznego (rewizja w cloud: " + currentRevision + ")");
            this.currentRevision = currentRevision;
        }

        public Long currentRevision() {
            return currentRevision;
        }
    }
}
