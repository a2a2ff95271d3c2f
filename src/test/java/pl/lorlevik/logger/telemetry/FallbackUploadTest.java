/*
 * Builds InverterTelemetryUploadService directly from the context's beans and adds one SunSpec
 * inverter on a local port. It runs upload(), then flush() on the outbox, so sending does not wait
 * for a schedule. It then reads the receiving side's state over plain HTTP. The test expects the
 * inverter's id among the telemetry ids filed under this logger's sanitized device id. The device
 * is deleted in finally so it does not outlive the test.
 */
package pl.lorlevik.logger.telemetry;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.overview.CanonicalPointNormalizer;
import pl.lorlevik.logger.overview.OverviewService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.service.ModbusLiveService;

/** With the poller off, the upload job reads the devices itself and sends them through the HTTPS outbox. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class FallbackUploadTest {

    @Test
    void uploadReadsTheDevicesWhenThePollerIsOff(@Autowired ModbusLiveService live,
            @Autowired CanonicalPointNormalizer normalizer, @Autowired CloudDeviceApiClient cloud,
            @Autowired DeviceIdService ids, @Autowired HttpsTelemetryOutboxService outbox,
            @Autowired OverviewService overview, @Autowired ModbusDataSourceService dataSources,
            @Autowired ObjectMapper json) throws Exception {
        // A null id is passed, and the id of the saved config is used for the final check and for
        // the cleanup.
        var inverter = dataSources.save(new ModbusDataSourceService.DataSourceConfig(null, "tcp", "127.0.0.1", 15020, 1,
                null, null, null, null, "sunspec", null, null, null, null, null, null, null));
        try {
            // overview::plantMetrics lets the job fetch plant values at upload time instead of
            // taking a fixed snapshot.
            new InverterTelemetryUploadService(live, normalizer, cloud, ids, outbox, overview::plantMetrics, true, false)
                    .upload();
            outbox.flush();
            HttpResponse<String> state = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/stub/state")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The receiver files devices under the sanitized device id, so the lookup applies
            // MqttTopics.sanitizeId the same way.
            JsonNode telemetry = json.readTree(state.body()).path("devices")
                    .path(MqttTopics.sanitizeId(ids.getDeviceId())).path("telemetry");
            // findValuesAsText collects every id field at any depth of the telemetry node.
            assertThat(telemetry.findValuesAsText("id")).contains(inverter.id());
        } finally {
            dataSources.delete(inverter.id());
        }
    }
}
