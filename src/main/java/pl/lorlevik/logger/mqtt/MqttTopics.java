/*
 * Builds every MQTT topic for this device once, at construction, as <prefix>/<device-id>/<suffix>,
 * and then only hands out the stored strings. The prefix loses surrounding whitespace and slashes,
 * and the device id is sanitized, so neither can add empty path levels or wildcard characters. A
 * blank prefix still leaves the joining slash, so id "ab" gives the base "/ab". under() builds
 * further topics on the same base.
 */
package pl.lorlevik.logger.mqtt;

import org.springframework.stereotype.Component;

import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.service.DeviceIdService;

/** Budowa tematów MQTT Loggera: {@code <prefix>/<device-id>/...}. */
@Component
public class MqttTopics {
    private final String topicBase;
    private final String lastWillTopic;
    private final String commandTopic;
    private final String modbusDataTopic;
    private final String modbusLiveDataTopic;
    private final String statusDataTopic;
    private final String commandReplyTopic;

    public MqttTopics(MqttProperties properties, DeviceIdService deviceIdService) {
        // For example, prefix "/lorlevik/" and id "ab c" give the base "lorlevik/ab_c".
        String prefix = trimSlashes(properties.getTopicPrefix());
        String deviceId = sanitizeId(deviceIdService.getDeviceId());
        this.topicBase = prefix + "/" + deviceId;
        this.lastWillTopic = topicBase + "/lwt";
        this.commandTopic = topicBase + "/cmd";
        this.modbusDataTopic = topicBase + "/dane/modbus";
        this.modbusLiveDataTopic = topicBase + "/dane/modbus/live";
        this.statusDataTopic = topicBase + "/dane/status";
        this.commandReplyTopic = topicBase + "/cmd/response";
    }

    public String base() {
        return topicBase;
    }

    public String lastWillTopic() {
        return lastWillTopic;
    }

    public String commandTopic() {
        return commandTopic;
    }

    public String modbusDataTopic() {
        return modbusDataTopic;
    }

    /** Topic dla trybu Live Monitoring. */
    public String modbusLiveDataTopic() {
        return modbusLiveDataTopic;
    }

    public String statusDataTopic() {
        return statusDataTopic;
    }

    /** Topic odpowiedzi na komendy. */
    public String commandReplyTopic() {
        return commandReplyTopic;
    }

    /** Topic podrzędny pod prefixem urządzenia, np. {@code under("extra/x")}. */
    public String under(String suffix) {
        // The suffix is trimmed the same way as the prefix, so "/extra/x/" gives base +
        // "/extra/x". A blank suffix leaves a trailing slash after the base.
        return topicBase + "/" + trimSlashes(suffix);
    }

    /** Zastępuje znaki spoza [A-Za-z0-9_-] podkreśleniem; pusty identyfikator daje "unknown". */
    public static String sanitizeId(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            return "unknown";
        }
        // Trimming comes first, so " a.b c " becomes "a_b_c". Each disallowed character becomes
        // exactly one underscore, and that includes non-ASCII letters and MQTT wildcards.
        return deviceId.trim().replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * Strips any number of slashes from both ends but keeps inner ones, so "//a/b//" becomes
     * "a/b". A value made only of slashes ends up empty.
     */
    private static String trimSlashes(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String trimmed = value.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
