/*
 * Maps each command name received over MQTT to the Spring bean name of its DeviceCommandHandler. A
 * caller resolves the incoming name with fromCmd and then looks up the handler bean by
 * getHandlerBeanName. Adding a command needs both a constant here and a handler registered under
 * exactly that bean name.
 */
package pl.lorlevik.logger.mqtt.command;

import java.util.Optional;

public enum DeviceCommand {
    HEALTHCHECK("healthcheck", "healthCheckCommandHandler"),
    DEVICE_ASSIGNED("deviceAssigned", "deviceAssignedCommandHandler"),
    DEVICE_RELEASED("deviceReleased", "deviceReleasedCommandHandler"),
    INVERTER_CONTROL("inverterControl", "inverterControlCommandHandler"),
    SETPOINT("setpoint", "setpointCommandHandler"),
    MODBUS_LIVE("modbusLive", "modbusLiveCommandHandler"),
    MODBUS_LIVE_STOP("modbusLiveStop", "modbusLiveStopCommandHandler"),
    SYNOPTIC_DIAGRAM_CHANGED("synopticDiagramChanged", "synopticDiagramChangedCommandHandler"),
    SOFTWARE_CHECK("softwareCheck", "softwareCheckCommandHandler"),
    SOFTWARE_UPDATE("softwareUpdate", "softwareUpdateCommandHandler");

    private final String cmd;
    private final String handlerBeanName;

    DeviceCommand(String cmd, String handlerBeanName) {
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
     * Does a linear, case-insensitive scan and returns the first match, so "HEALTHCHECK" and
     * "healthCheck" both give HEALTHCHECK. The input is not trimmed, so " healthcheck" gives
     * empty, as do null, blank and unknown names.
     */
    public static Optional<DeviceCommand> fromCmd(String cmd) {
        if (cmd == null || cmd.isBlank()) {
            return Optional.empty();
        }
        for (DeviceCommand value : values()) {
            if (value.cmd.equalsIgnoreCase(cmd)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
