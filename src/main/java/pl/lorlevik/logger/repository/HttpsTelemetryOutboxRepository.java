/*
 * Spring Data JPA access to queued HTTPS telemetry messages, stored under a Long id.
 */
package pl.lorlevik.logger.repository;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

import pl.lorlevik.logger.model.HttpsTelemetryOutboxMessage;

public interface HttpsTelemetryOutboxRepository extends JpaRepository<HttpsTelemetryOutboxMessage, Long> {

  /**
   * Sorts by ascending id, and the Pageable caps how many rows one call returns.
   */
  List<HttpsTelemetryOutboxMessage> findAllByOrderByIdAsc(Pageable pageable);
}
