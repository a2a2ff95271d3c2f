/*
 * Spring Data JPA queries over measurement samples, keyed by device, key and epoch-millisecond
 * timestamp. The queries cover time-range reads, single-sample lookups and cleanup by age.
 * deleteOlderThan and countByTsEpochMsLessThan share the same strict less-than cutoff.
 */
package pl.lorlevik.logger.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.lorlevik.logger.model.MeasurementSample;

public interface MeasurementSampleRepository extends JpaRepository<MeasurementSample, Long> {

  /**
   * Between is inclusive at both ends, so samples exactly at fromTsEpochMs or toTsEpochMs are
   * returned.
   */
  List<MeasurementSample> findByDeviceIdAndKeyAndTsEpochMsBetweenOrderByTsEpochMsAsc(
      String deviceId, String key, long fromTsEpochMs, long toTsEpochMs);

  List<MeasurementSample> findByKeyAndTsEpochMsBetweenOrderByTsEpochMsAsc(
      String key, long fromTsEpochMs, long toTsEpochMs);

  /**
   * Finds the earliest sample at or after fromTsEpochMs for this device and key.
   */
  Optional<MeasurementSample>
      findFirstByDeviceIdAndKeyAndTsEpochMsGreaterThanEqualOrderByTsEpochMsAsc(
          String deviceId, String key, long fromTsEpochMs);

  Optional<MeasurementSample> findFirstByDeviceIdAndQualityOrderByTsEpochMsDesc(
      String deviceId, String quality);

  /**
   * clearAutomatically empties the persistence context after the bulk delete, so no deleted
   * entities stay cached; the result is the number of deleted rows.
   */
  @Modifying(clearAutomatically = true)
  @Query("delete from MeasurementSample m where m.tsEpochMs < :cutoffMs")
  int deleteOlderThan(@Param("cutoffMs") long cutoffMs);

  long countByTsEpochMsLessThan(long tsEpochMs);
}
