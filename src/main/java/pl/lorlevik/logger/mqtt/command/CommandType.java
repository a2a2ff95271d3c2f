/*
 * Maps each command string to the bean name of the handler that processes it, and resolves an
 * incoming cmd value back to its constant case-insensitively, with an empty result for null, blank
 * or unknown input.
 */
package pl.lorlevik.logger.mqtt.command;

import java.util.Optional;

/**
 * Komendy backendu wraz z nazwami beanów obsługujących je handlerów.
 */
public enum CommandType {
    HEALTHCHECK("healthcheck", "healthCheckCommandHandler"),
    DEVICE_ASSIGNED("deviceAssigned", "deviceAssignedCommandHandler"),
    DEVICE_RELEASED("deviceReleased", "deviceReleasedCommandHandler"),
    INVERTER_CONTROL("inverterControl", "inverterControlCommandHandler"),
    MODBUS_LIVE("modbusLive", "modbusLiveCommandHandler");

    private final String cmd;
    private final String handlerBeanName;

    CommandType(String cmd, String handlerBeanName) {
        this.cmd = cmd;
        this.handlerBeanName = handlerBeanName;
    }

    public String getCmd() {
        return cmd;
    }

    public String getHandlerBeanName() {
        return handlerBeanName;
    }

    /**
     * Scans the constants in declaration order, so "MODBUSlive" resolves to MODBUS_LIVE; the
     * caller decides what to do when the result is empty.
     */
    public static Optional<CommandType> fromCmd(String cmd) {
        if (cmd == null || cmd.isBlank()) {
            return Optional.empty();
        }
        for (CommandType value : values()) {
            if (value.cmd.equalsIgnoreCase(cmd)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
