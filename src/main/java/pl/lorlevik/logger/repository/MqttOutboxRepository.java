/*
 * Spring Data JPA access to queued MQTT messages, read page by page in ascending id order.
 */
package pl.lorlevik.logger.repository;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

import pl.lorlevik.logger.model.MqttOutboxMessage;

public interface MqttOutboxRepository extends JpaRepository<MqttOutboxMessage, Long> {

  List<MqttOutboxMessage> findAllByOrderByIdAsc(Pageable pageable);
}
