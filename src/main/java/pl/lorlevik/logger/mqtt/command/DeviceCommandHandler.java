/*
 * Contract for every command handler: run one command and report its outcome.
 */
package pl.lorlevik.logger.mqtt.command;

public interface DeviceCommandHandler {
    CommandStatus handle(CommandContext ctx);
}
