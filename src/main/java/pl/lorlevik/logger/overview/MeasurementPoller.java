/*
 * Polls all Modbus devices on a fixed delay and normalizes each reading into canonical keys. It
 * stores one sample per device value, plus plant-level samples under the device id "_plant". Plant
 * values come first from the plantMetrics balance function. Otherwise they are summed or averaged
 * over tracked keys of online devices, using only plant-logger devices whenever one is online.
 * After saving, a cycle publishes plant values and device counts to the Modbus slave, records
 * metrics, exports telemetry, and purges expired samples at most every six hours. Saving,
 * publishing, exporting and purging each catch and log their own exceptions, so the later steps
 * still run.
 */
package pl.lorlevik.logger.overview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.MeasurementSample;
import pl.lorlevik.logger.monitoring.PollerMetrics;
import pl.lorlevik.logger.service.ModbusLiveService;
import pl.lorlevik.logger.service.ModbusSlaveService;
import pl.lorlevik.logger.telemetry.TelemetryExportService;

@Service
public class MeasurementPoller {

  private static final Logger log = LoggerFactory.getLogger(MeasurementPoller.class);

  private final ModbusLiveService modbusLiveService;
  private final CanonicalPointNormalizer normalizer;
  private final MeasurementHistoryService historyService;
  private final ModbusSlaveService modbusSlaveService;
  private final TelemetryExportService telemetryExportService;
  /**
   * Maps a live snapshot to plant balance values keyed by canonical key. Holding it as a function
   * lets the package-private constructor accept any mapping in place of
   * OverviewService.plantMetrics.
   */
  private final Function<ModbusLiveService.LiveSnapshot, Map<String, Double>> plantMetrics;
  private final boolean enabled;
  /**
   * Epoch ms of the last claimed purge. Starting at 0 makes the first cycle that reaches
   * maybePurge run a purge.
   */
  private final AtomicLong lastPurgeAt = new AtomicLong(0);

  @Autowired
  public MeasurementPoller(
      ModbusLiveService modbusLiveService,
      CanonicalPointNormalizer normalizer,
      MeasurementHistoryService historyService,
      ModbusSlaveService modbusSlaveService,
      TelemetryExportService telemetryExportService,
      OverviewService overviewService,
      @Value("${lorlevik.overview.poller-enabled:true}") boolean enabled) {
    // Binds the injected OverviewService's plantMetrics as the balance function for the main
    // constructor.
    this(
        modbusLiveService,
        normalizer,
        historyService,
        modbusSlaveService,
        telemetryExportService,
        overviewService::plantMetrics,
        enabled);
  }

  MeasurementPoller(
      ModbusLiveService modbusLiveService,
      CanonicalPointNormalizer normalizer,
      MeasurementHistoryService historyService,
      ModbusSlaveService modbusSlaveService,
      TelemetryExportService telemetryExportService,
      Function<ModbusLiveService.LiveSnapshot, Map<String, Double>> plantMetrics,
      boolean enabled) {
    this.plantMetrics = plantMetrics;
    this.modbusLiveService = modbusLiveService;
    this.normalizer = normalizer;
    this.historyService = historyService;
    this.modbusSlaveService = modbusSlaveService;
    this.telemetryExportService = telemetryExportService;
    this.enabled = enabled;
  }

  @Scheduled(
      fixedDelayString = "${lorlevik.overview.poll-interval-ms:30000}",
      initialDelayString = "${lorlevik.overview.poll-initial-delay-ms:20000}")
  public void poll() {
    if (!enabled) {
      return;
    }
    // One wall-clock instant stamps every sample of this cycle and drives purge timing. nanoTime
    // is used only to measure the cycle's duration for metrics.
    long now = System.currentTimeMillis();
    long started = System.nanoTime();

    ModbusLiveService.LiveSnapshot snapshot;
    // A read failure records a failed cycle and exports the error, then returns. Nothing is saved,
    // the slave is not updated, and no purge runs.
    try {
      snapshot = modbusLiveService.readAll();
    } catch (Exception e) {
      log.debug("Overview poller: błąd odczytu live: {}", e.toString());
      PollerMetrics.recordFailure(System.nanoTime() - started);
      exportFailure(e.toString());
      return;
    }

    // A missing or empty snapshot still counts as a cycle with 0 of 0 devices and still allows a
    // purge. No samples are saved and the Modbus slave is not updated.
    if (snapshot == null || snapshot.devices() == null || snapshot.devices().isEmpty()) {
      PollerMetrics.recordCycle(System.nanoTime() - started, 0, 0);
      exportPoll(snapshot, List.of(), Map.of(), 0, 0);
      maybePurge(now);
      return;
    }

    List<MeasurementSample> samples = new ArrayList<>();
    Map<String, AggPlant> fromLoggers = new HashMap<>();
    Map<String, AggPlant> fromAllOnline = new HashMap<>();
    boolean hasOnlinePlantLogger = false;

    for (ModbusLiveService.LiveDeviceReading device : snapshot.devices()) {
      if (device == null || device.id() == null) {
        continue;
      }
      // Offline devices still store whatever the normalizer yields, tagged TIMEOUT, but they never
      // feed the plant aggregates.
      String quality = device.ok() ? "GOOD" : "TIMEOUT";
      boolean plantLogger = CanonicalPointNormalizer.isPlantLoggerProfile(device.profileId());
      if (plantLogger && device.ok()) {
        hasOnlinePlantLogger = true;
      }
      Map<String, CanonicalPointNormalizer.NormalizedPoint> points =
          normalizer.normalize(device);
      for (CanonicalPointNormalizer.NormalizedPoint point : points.values()) {
        // NaN points are dropped from both storage and aggregation.
        if (Double.isNaN(point.value())) {
          continue;
        }
        samples.add(
            new MeasurementSample(
                device.id(),
                point.key(),
                point.value(),
                point.unit(),
                quality,
                now));
        // Two aggregations are built at once: one over all online devices and one over online
        // plant-logger devices only. Which one to use is decided after the loop. Each key's unit
        // comes from the first point seen.
        if (device.ok() && CanonicalPointNormalizer.TRACKED_KEYS.contains(point.key())) {
          fromAllOnline
              .computeIfAbsent(point.key(), k -> new AggPlant(point.unit()))
              .add(point.value());
          if (plantLogger) {
            fromLoggers
                .computeIfAbsent(point.key(), k -> new AggPlant(point.unit()))
                .add(point.value());
          }
        }
      }
    }

    // Balance values take precedence: the aggregate loop below skips any key the balance map
    // contains. That includes keys whose value is null or non-finite, which block the aggregate
    // without being stored themselves.
    Map<String, Double> balance = plantBalance(snapshot);
    for (Map.Entry<String, Double> entry : balance.entrySet()) {
      if (entry.getValue() != null && Double.isFinite(entry.getValue())) {
        samples.add(
            new MeasurementSample(
                "_plant",
                entry.getKey(),
                entry.getValue(),
                OverviewService.plantUnit(entry.getKey()),
                "GOOD",
                now));
      }
    }

    // Example: inverters online at 20 and 25 kW of active_power_total, with no plant logger
    // online, give a plant value of 45. If a plant logger is online reporting 50, its set is used
    // instead and the plant value is 50.
    Map<String, AggPlant> plantAgg = hasOnlinePlantLogger ? fromLoggers : fromAllOnline;
    for (Map.Entry<String, AggPlant> entry : plantAgg.entrySet()) {
      if (balance.containsKey(entry.getKey())) {
        continue;
      }
      samples.add(
          new MeasurementSample(
              "_plant",
              entry.getKey(),
              entry.getValue().sumOrAvg(entry.getKey()),
              entry.getValue().unit,
              "GOOD",
              now));
    }

    // A failed save is only logged. The same samples are still published to the slave and exported
    // in this cycle.
    try {
      historyService.saveAll(samples);
    } catch (Exception e) {
      log.warn("Overview poller: nie udało się zapisać próbek: {}", e.toString());
    }

    // Balance keys and aggregate keys never overlap, because the aggregate loop skips balance
    // keys, so each plant key is put once.
    Map<String, Double> plantValues = new HashMap<>();
    for (MeasurementSample sample : samples) {
      if (sample != null
          && "_plant".equals(sample.getDeviceId())
          && "GOOD".equals(sample.getQuality())) {
        plantValues.put(sample.getKey(), sample.getValue());
      }
    }
    int online = 0;
    int total = 0;
    // Counts the same devices the sample loop accepted. Null entries, or entries with a null id,
    // are left out of total.
    for (ModbusLiveService.LiveDeviceReading device : snapshot.devices()) {
      if (device == null || device.id() == null) {
        continue;
      }
      total++;
      if (device.ok()) {
        online++;
      }
    }
    try {
      modbusSlaveService.publishPlantValues(plantValues, online, total);
    } catch (Exception e) {
      log.debug("Overview poller: aktualizacja Modbus slave: {}", e.toString());
    }

    PollerMetrics.recordCycle(System.nanoTime() - started, online, total);
    exportPoll(snapshot, samples, plantValues, online, total);
    maybePurge(now);
  }

  private Map<String, Double> plantBalance(ModbusLiveService.LiveSnapshot snapshot) {
    if (plantMetrics == null) {
      return Map.of();
    }
    try {
      Map<String, Double> balance = plantMetrics.apply(snapshot);
      return balance == null ? Map.of() : balance;
    } catch (Exception e) {
      log.debug("Overview poller: bilans instalacji niedostępny: {}", e.toString());
      return Map.of();
    }
  }

  private void exportPoll(
      ModbusLiveService.LiveSnapshot snapshot,
      List<MeasurementSample> samples,
      Map<String, Double> plantValues,
      int online,
      int total) {
    try {
      telemetryExportService.exportAfterPoll(snapshot, samples, plantValues, online, total);
    } catch (Exception e) {
      log.warn("Overview poller: eksport telemetrii nieudany: {}", e.toString());
    }
  }

  private void exportFailure(String error) {
    try {
      telemetryExportService.exportPollFailure(error);
    } catch (Exception e) {
      log.debug("Overview poller: status po błędzie odczytu: {}", e.toString());
    }
  }

  /**
   * Runs at most once per 6 hours (21,600,000 ms). Only the caller whose compareAndSet succeeds
   * runs the delete. The slot is claimed before deleting, so after a failed purge the next attempt
   * still waits 6 hours.
   */
  private void maybePurge(long now) {
    long last = lastPurgeAt.get();
    if (now - last < 6L * 60 * 60 * 1000) {
      return;
    }
    if (!lastPurgeAt.compareAndSet(last, now)) {
      return;
    }
    try {
      // The cutoff is now minus the 90-day retention, so samples older than that are removed.
      int removed = historyService.purgeOlderThan(now - MeasurementHistoryService.RETENTION_MS);
      if (removed > 0) {
        log.info("Overview poller: usunięto {} starych próbek", removed);
      }
    } catch (Exception e) {
      log.debug("Overview poller: retencja nieudana: {}", e.toString());
    }
  }

  private static final class AggPlant {
    private final String unit;
    private double sum;
    private int count;

    private AggPlant(String unit) {
      this.unit = unit;
    }

    private void add(double value) {
      sum += value;
      count++;
    }

    /**
     * Additive quantities are summed across devices: energy_ counters, power totals and rated
     * power. Ratios, SOC, frequency and voltage_ keys are averaged, so two batteries at 40 and 60
     * % SOC give 50. Any other key falls back to the sum.
     */
    private double sumOrAvg(String key) {
      if (key.startsWith("energy_")
          || key.equals("active_power_total")
          || key.equals("reactive_power_total")
          || key.equals("dc_power")
          || key.equals("pv_active_power")
          || key.equals("load_power")
          || key.equals("battery_power")
          || key.equals("grid_meter_power")
          || key.equals("plant_rated_power")) {
        return sum;
      }
      if (key.equals("battery_soc")
          || key.equals("power_factor")
          || key.equals("frequency")
          || key.equals("active_power_limit_ratio")
          || key.startsWith("voltage_")) {
        return count == 0 ? 0 : sum / count;
      }
      return sum;
    }
  }
}
