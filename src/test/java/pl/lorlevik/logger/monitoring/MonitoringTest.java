/*
 * Tests the monitoring endpoints and thresholds. The Prometheus text export must keep all samples
 * of a metric family together and escape label values. The watchdog must log only when the
 * resource status changes. SystemMetricsService.evaluate must map free disk and heap use to OK,
 * WARN or ERROR. The endpoint tests run in the full test-profile context through MockMvc with a
 * mock user.
 */
package pl.lorlevik.logger.monitoring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

import pl.lorlevik.logger.cloud.HealthcheckStatus;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@WithMockUser
@ExtendWith(OutputCaptureExtension.class)
class MonitoringTest {

    @Autowired
    MockMvc mvc;

    @Test
    void prometheusTextHoldsEachFamilyTogetherWithEscapedLabels() throws Exception {
        String text = mvc.perform(get("/api/system/metrics/prometheus"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();

        assertThat(text).contains("lorlevik_logger_health_status{", "lorlevik_jvm_memory_pool_used_bytes{",
                "lorlevik_system_memory_total_bytes{", "lorlevik_logger_database_bytes{");
        // The env label must appear with its inner quotes escaped as \" and its backslash as \\,
        // which needs such characters in the test profile's value.
        assertThat(text).contains("env=\"test \\\"a\\\\b\\\"\"");
        List<String> families = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.startsWith("#")) continue;
            // Every non-comment line must be one sample: lowercase name, braced labels, a space
            // and a value without spaces.
            assertThat(line).matches("[a-z_0-9]+\\{.*} \\S+");
            String name = line.substring(0, line.indexOf('{'));
            // A new family starts whenever the name differs from the previous line's. If that name
            // was already recorded, its samples were split by another family and the test fails:
            // a, a, b passes, while a, b, a fails at the second a.
            if (families.isEmpty() || !families.getLast().equals(name)) {
                assertThat(families).as("samples of %s apart", name).doesNotContain(name);
                families.add(name);
            }
        }
    }

    @Test
    void watchdogLogsOnlyStatusChanges(CapturedOutput output) {
        // A disk warning threshold of Integer.MAX_VALUE puts every check at WARN with an error
        // threshold of 0, so both checks see the same status.
        ResourceWatchdog watchdog = new ResourceWatchdog(new SystemMetricsService("target", 100, Integer.MAX_VALUE, 0));
        watchdog.check();
        watchdog.check();
        // Splitting on the WARN line gives two pieces for exactly one occurrence, so the second,
        // unchanged check must not log again.
        assertThat(output.getOut().split("Zasoby loggera: WARN", -1)).hasSize(2);
    }

    @Test
    void metricsJsonGivesStatusFromThresholds() throws Exception {
        mvc.perform(get("/api/system/metrics"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("OK"))
                .andExpect(jsonPath("$.metrics.heapMaxMb").isNumber());

        // Arguments are path, heap warning percent, disk warning and disk error thresholds, as the
        // cases below show. Free disk 99 of 1000 is below 100 and gives ERROR; 499 is below 500
        // and gives WARN; heap 90 of 100 reaches 90 percent and gives WARN even with null disk
        // values; 89 of 100 with 500 free gives OK.
        SystemMetricsService service = new SystemMetricsService("target", 90, 500, 100);
        assertThat(service.evaluate(new SystemMetrics(1, 10, 100, null, null, 99L, 1000L, 1)))
                .isEqualTo(HealthcheckStatus.ERROR);
        assertThat(service.evaluate(new SystemMetrics(1, 10, 100, null, null, 499L, 1000L, 1)))
                .isEqualTo(HealthcheckStatus.WARN);
        assertThat(service.evaluate(new SystemMetrics(1, 90, 100, null, null, null, null, 1)))
                .isEqualTo(HealthcheckStatus.WARN);
        assertThat(service.evaluate(new SystemMetrics(1, 89, 100, null, null, 500L, 1000L, 1)))
                .isEqualTo(HealthcheckStatus.OK);
    }
}
