/*
 * The three outcomes a DeviceCommandHandler returns from handle.
 */
package pl.lorlevik.logger.mqtt.command;

public enum CommandStatus {
    OK,
    WARN,
    ERROR
}
