/*
 * Holds one incoming command; handlers parse rawPayload themselves.
 */
package pl.lorlevik.logger.mqtt.command;

public record CommandContext(
        String serialNumber,
        String requestId,
        String cmd,
        String rawPayload
) {
}
