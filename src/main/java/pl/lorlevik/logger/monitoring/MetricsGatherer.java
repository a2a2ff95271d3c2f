package pl.lorlevik.logger.monitoring;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.cloud.HealthcheckStatus;
import pl.lorlevik.logger.service.DeviceIdService;

/**
 * Collects every metric the agent exports (system snapshot + JVM + process +
 * host + Modbus + application counters). The base labels identify the unit:
 * {@code instance} is the device id, {@code env} tags the deployment, and
 * {@code job} is fixed so all series group together.
 */
@Component
public class MetricsGatherer {

    private final SystemMetricsService    systemMetrics;
    private final ModbusMetricsCollector  modbus;
    /**
     * Not final because the Spring constructor sets it after delegating. It stays null when built
     * through the package constructor, and gather then skips it.
     */
    private ApplicationMetricsCollector   application;
    private final DeviceIdService         deviceIdService;
    private final JvmMetricsCollector     jvm;
    private final HostMetricsCollector    host;
    private final String                  environment;

    /** Constructor used by Spring; reads host and process data from /proc and /sys. */
    @Autowired
    public MetricsGatherer(
            SystemMetricsService systemMetrics,
            ModbusMetricsCollector modbus,
            ApplicationMetricsCollector application,
            DeviceIdService deviceIdService,
            @Value("${lorlevik.data-dir:./data}") String dataDir,
            @Value("${lorlevik.grafana.env:prod}") String environment) {
        // Both collectors read the live /proc and /sys. Host disk metrics cover the root
        // filesystem and the data directory.
        this(systemMetrics, modbus, deviceIdService, environment,
                new JvmMetricsCollector(Path.of("/proc")),
                new HostMetricsCollector(Path.of("/proc"), Path.of("/sys"),
                        List.of("/", dataDir)));
        // Assigned here because the delegated constructor takes no application collector.
        this.application = application;
    }

    /** Wiring with explicit collectors (no application counters). */
    MetricsGatherer(SystemMetricsService systemMetrics,
                    ModbusMetricsCollector modbus,
                    DeviceIdService deviceIdService,
                    String environment,
                    JvmMetricsCollector jvm,
                    HostMetricsCollector host) {
        this.systemMetrics  = systemMetrics;
        this.modbus         = modbus;
        this.deviceIdService = deviceIdService;
        this.environment    = environment;
        this.jvm            = jvm;
        this.host           = host;
    }

    /**
     * Every metric family the agent exports, as structured samples tagged with
     * the base labels.
     */
    List<PrometheusRemoteWrite.Sample> gather() {
        // Built once per gather and shared by every collector. The device id is re-read on each
        // call.
        Map<String, String> base = baseLabels();

        SystemMetrics snap = systemMetrics.snapshot();
        // Status is evaluated on the same snapshot that is exported, so gauges and health agree.
        // It is exported as an ordinal, so reordering HealthcheckStatus constants changes the
        // exported code.
        HealthcheckStatus status = systemMetrics.evaluate(snap);
        List<PrometheusRemoteWrite.Sample> out = new ArrayList<>(
                PrometheusRemoteWrite.metricsToSamples(snap, status.ordinal(), base));
        out.addAll(jvm.collect(base));
        out.addAll(host.collect(base));
        out.addAll(modbus.collect(base));
        if (application != null) out.addAll(application.collect(base));
        return out;
    }

    /** Base labels: job, device id as instance, and environment. */
    public Map<String, String> baseLabels() {
        Map<String, String> l = new LinkedHashMap<>();
        l.put("job", "lorlevik-logger");
        l.put("instance", deviceIdService.getDeviceId());
        l.put("env", environment);
        return l;
    }
}
