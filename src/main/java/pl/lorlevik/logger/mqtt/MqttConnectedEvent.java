package pl.lorlevik.logger.mqtt;

/**
 * Publikowane przez {@link MqttClientService} po udanym połączeniu z brokerem.
 * Flaga `reconnect` jest ustawiona, gdy połączenie odtworzył automatyczny reconnect Paho.
 */
public record MqttConnectedEvent(boolean reconnect) {
}
