package pl.lorlevik.logger.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Wiadomość MQTT czekająca w kolejce na wysłanie do brokera.
 */
@Entity
@Table(name = "mqtt_outbox")
public class MqttOutboxMessage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 1024)
    private String topic;

    @Column(nullable = false, length = 1048576)
    private String payload;

    @Column(nullable = false)
    private int qos;

    @Column(nullable = false)
    private boolean retained;

    /**
     * No-argument constructor required by JPA.
     */
    public MqttOutboxMessage() {
    }

    public MqttOutboxMessage(String topic, String payload, int qos, boolean retained) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.retained = retained;
    }

    public Long getId() { return id; }
    public String getTopic() { return topic; }
    public String getPayload() { return payload; }
    public int getQos() { return qos; }
    public boolean isRetained() { return retained; }
}
