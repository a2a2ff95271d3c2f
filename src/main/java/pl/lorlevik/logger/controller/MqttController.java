/*
 * Exposes two HTTP endpoints under /api/mqtt. One returns the MQTT client's status map unchanged.
 * The other builds a JSON test event, queues it on the outbox for the events topic and asks the
 * outbox to flush at once. It then reports the topic, the connection state and the pending count
 * as read after that flush.
 */
package pl.lorlevik.logger.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.mqtt.MqttClientService;
import pl.lorlevik.logger.mqtt.MqttOutboxService;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.service.DeviceIdService;

/**
 * Endpointy pomocnicze MQTT:
 * - /status zwraca stan polaczenia
 * - /test kolejkuje wiadomosc testowa
 */
@RestController
@RequestMapping("/api/mqtt")
public class MqttController {
    private final MqttClientService mqttClient;
    private final MqttOutboxService outbox;
    private final MqttTopics topics;
    private final DeviceIdService deviceIdService;
    private final ObjectMapper objectMapper;

    /**
     * Spring supplies all five collaborators through this constructor, and every field is final.
     */
    public MqttController(MqttClientService mqttClientService,
                          MqttOutboxService outboxService,
                          MqttTopics topics,
                          DeviceIdService deviceIdService,
                          ObjectMapper objectMapper) {
        this.mqttClient = mqttClientService;
        this.outbox = outboxService;
        this.topics = topics;
        this.deviceIdService = deviceIdService;
        this.objectMapper = objectMapper;
    }

    @GetMapping("/status")
    public Map<String, Object> status() {
        return mqttClient.status();
    }

    @PostMapping("/test")
    public ResponseEntity<Map<String, Object>> publishTest() throws Exception {
        ObjectNode payload = objectMapper.createObjectNode();
        payload.put("type", "test");
        payload.put("loggerId", deviceIdService.getDeviceId());
        // The timestamp is epoch milliseconds taken when the request is handled.
        payload.put("ts", System.currentTimeMillis());
        payload.put("message", "lorlevik-logger mqtt test");
        String json = objectMapper.writeValueAsString(payload);

        outbox.enqueue(topics.under("events"), json, false);
        // Flush runs right after enqueue, so the outboxPending value below shows what remained
        // queued after this attempt.
        outbox.flush();

        // Map.of throws NullPointerException on any null value, so topics.under must not return
        // null here.
        return ResponseEntity.ok(Map.of(
                "status", "queued",
                "topic", topics.under("events"),
                "connected", mqttClient.isConnected(),
                "outboxPending", outbox.pendingCount()
        ));
    }
}
