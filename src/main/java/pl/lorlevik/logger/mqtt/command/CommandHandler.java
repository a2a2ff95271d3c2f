package pl.lorlevik.logger.mqtt.command;

/**
 * Kontrakt obsługi pojedynczej komendy przychodzącej w topicu cmd.
 * Implementacje identyfikowane przez bean name (CommandType.getHandlerBeanName()).
 */
public interface CommandHandler {

    void handle(CommandContext context);
}
