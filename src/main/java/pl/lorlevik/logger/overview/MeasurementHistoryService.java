/*
 * Stores measurement samples through the repository, purges old ones, and turns a time range of
 * one key into chart points. Writes run in transactions. Reads either return raw samples or
 * average them into fixed-width time buckets chosen by resolveBucketMs, with Agg holding each
 * bucket's running sum and count. The poller uses RETENTION_MS to compute its purge cutoff.
 */
package pl.lorlevik.logger.overview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.lorlevik.logger.model.MeasurementSample;
import pl.lorlevik.logger.repository.MeasurementSampleRepository;

@Service
public class MeasurementHistoryService {

  /**
   * Ninety days in milliseconds: 90 × 86,400,000 = 7,776,000,000. The 90L literal makes the
   * product long arithmetic, since the value exceeds the int range.
   */
  public static final long RETENTION_MS = 90L * 24 * 60 * 60 * 1000;

  private final MeasurementSampleRepository repository;

  public MeasurementHistoryService(MeasurementSampleRepository repository) {
    this.repository = repository;
  }

  @Transactional
  public void saveAll(List<MeasurementSample> samples) {
    // Null or empty input returns before the repository is touched, so a cycle with nothing to
    // store issues no write.
    if (samples == null || samples.isEmpty()) {
      return;
    }
    repository.saveAll(samples);
  }

  @Transactional
  public int purgeOlderThan(long cutoffEpochMs) {
    // Returns the repository's deleted-row count, which the poller logs only when it is positive.
    return repository.deleteOlderThan(cutoffEpochMs);
  }

  /**
   * A null or blank id yields empty without a query. Only "GOOD" samples count, so rows stored as
   * TIMEOUT for offline devices never move this timestamp.
   */
  public Optional<Long> latestGoodTs(String deviceId) {
    if (deviceId == null || deviceId.isBlank()) {
      return Optional.empty();
    }
    return repository
        .findFirstByDeviceIdAndQualityOrderByTsEpochMsDesc(deviceId, "GOOD")
        .map(MeasurementSample::getTsEpochMs);
  }

  /**
   * Earliest sample at or after fromMs for this device and key. Unlike latestGoodTs, there is no
   * blank-id guard here.
   */
  public Optional<Double> firstValueSince(String deviceId, String key, long fromMs) {
    return repository
        .findFirstByDeviceIdAndKeyAndTsEpochMsGreaterThanEqualOrderByTsEpochMsAsc(
            deviceId, key, fromMs)
        .map(MeasurementSample::getValue);
  }

  public List<HistoryPoint> query(
      String deviceId, String key, long fromMs, long toMs, String bucket) {
    List<MeasurementSample> samples;
    // With no device id, the key is read across every device, so samples of several devices merge
    // into one series and share buckets.
    if (deviceId == null || deviceId.isBlank()) {
      samples =
          repository.findByKeyAndTsEpochMsBetweenOrderByTsEpochMsAsc(key, fromMs, toMs);
    } else {
      samples =
          repository.findByDeviceIdAndKeyAndTsEpochMsBetweenOrderByTsEpochMsAsc(
              deviceId, key, fromMs, toMs);
    }

    long bucketMs = resolveBucketMs(bucket, fromMs, toMs);
    // Raw mode gives one point per sample, keeping its own unit and quality, in the repository's
    // ascending time order.
    if (bucketMs <= 0) {
      return samples.stream()
          .map(
              s ->
                  new HistoryPoint(
                      s.getTsEpochMs(), s.getValue(), s.getUnit(), s.getQuality()))
          .toList();
    }

    Map<Long, Agg> buckets = new LinkedHashMap<>();
    for (MeasurementSample sample : samples) {
      // Integer division floors the timestamp to its bucket start. With 60,000 ms buckets, ts
      // 125,000 falls into bucket 120,000.
      long bucketStart = (sample.getTsEpochMs() / bucketMs) * bucketMs;
      // A bucket is created only when a sample lands in it, and its unit is taken from that first
      // sample.
      Agg agg = buckets.computeIfAbsent(bucketStart, ts -> new Agg(sample.getUnit()));
      agg.add(sample.getValue());
    }

    List<HistoryPoint> points = new ArrayList<>();
    // Sorting by bucket start guarantees ascending output. Aggregated points always report "GOOD",
    // whatever the quality of the samples averaged into them.
    buckets.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry ->
                points.add(
                    new HistoryPoint(
                        entry.getKey(),
                        entry.getValue().avg(),
                        entry.getValue().unit,
                        "GOOD")));
    return points;
  }

  /**
   * Names are matched case-insensitively. Null, blank, "raw" or any unknown name gives 0, which
   * query treats as no bucketing.
   */
  private static long resolveBucketMs(String bucket, long fromMs, long toMs) {
    if (bucket == null || bucket.isBlank() || "raw".equalsIgnoreCase(bucket)) {
      return 0;
    }
    return switch (bucket.toLowerCase()) {
      case "1m", "minute" -> 60_000L;
      case "5m" -> 300_000L;
      case "15m" -> 900_000L;
      case "1h", "hour" -> 3_600_000L;
      case "1d", "day" -> 86_400_000L;
      // Width depends on the span. Up to 2 hours uses 1-minute buckets, so a 90-minute span gives
      // about 90 points. Up to 2 days uses 1 hour, and anything longer uses 1 day. A reversed
      // range clamps to 0 and gets 1 minute.
      case "auto" -> {
        long span = Math.max(0, toMs - fromMs);
        if (span <= 2 * 60 * 60 * 1000L) {
          yield 60_000L;
        }
        if (span <= 2 * 24 * 60 * 60 * 1000L) {
          yield 3_600_000L;
        }
        yield 86_400_000L;
      }
      default -> 0L;
    };
  }

  /**
   * Running sum and count for one bucket, plus the unit of the first sample that created it.
   */
  private static final class Agg {
    private final String unit;
    private double sum;
    private int count;

    private Agg(String unit) {
      this.unit = unit;
    }

    private void add(double value) {
      sum += value;
      count++;
    }

    private double avg() {
      // The zero guard never triggers in query, since every bucket holds at least one sample.
      return count == 0 ? 0 : sum / count;
    }
  }

  /**
   * One chart point: the bucket start or sample time, the value, the unit and the quality.
   */
  public record HistoryPoint(long tsEpochMs, double value, String unit, String quality) {}
}
