package pl.lorlevik.logger.monitoring;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the agent's metric surface for scraping. Metrics are collected on
 * demand in the request handler.
 */
@RestController
public class MonitoringController {

    private final SystemMetricsService metricsService;
    private final MetricsGatherer gatherer;

    public MonitoringController(SystemMetricsService metricsService,
                                MetricsGatherer gatherer) {
        this.metricsService = metricsService;
        this.gatherer       = gatherer;
    }

    /** Full metric set in the Prometheus text format, for the scrape job. */
    @GetMapping(value = "/api/system/metrics/prometheus", produces = "text/plain;charset=UTF-8")
    public String prometheus() {
        // Each scrape runs a full gather, including the /proc reads and the inventory snapshot.
        // Nothing is cached between requests.
        return PrometheusText.format(gatherer.gather());
    }

    /** {@code {"status":..,"metrics":{...}}}. */
    @GetMapping("/api/system/metrics")
    public Map<String, Object> metrics() {
        // Status is evaluated on the same snapshot returned in the body.
        SystemMetrics m = metricsService.snapshot();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", metricsService.evaluate(m));
        body.put("metrics", m);
        return body;
    }
}
