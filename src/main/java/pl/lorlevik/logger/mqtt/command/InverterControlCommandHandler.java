/*
 * Turns an inverterControl payload into an InverterControlService.ControlCommand and has the
 * service apply it. parse only extracts the fields and leaves their validation to apply. Any
 * exception from parsing or applying makes handle return ERROR with the reason logged. Success is
 * logged with the action and device reported back by the service.
 */
package pl.lorlevik.logger.mqtt.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.InverterControlService;

@Component("inverterControlCommandHandler")
public class InverterControlCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(InverterControlCommandHandler.class);

    private final InverterControlService inverterControlService;
    private final ObjectMapper objectMapper;

    public InverterControlCommandHandler(InverterControlService inverterControlService, ObjectMapper objectMapper) {
        this.inverterControlService = inverterControlService;
        this.objectMapper = objectMapper;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        try {
            var command = parse(ctx.rawPayload());
            var result = inverterControlService.apply(command);
            log.info("Sterowanie falownikiem OK (serial={}, action={}, deviceId={})",
                    ctx.serialNumber(), result.action(), result.deviceId());
            return CommandStatus.OK;
        } catch (Exception e) {
            log.warn("Sterowanie falownikiem nieudane (serial={}, requestId={}): {}",
                    ctx.serialNumber(), ctx.requestId(), e.toString());
            return CommandStatus.ERROR;
        }
    }

    InverterControlService.ControlCommand parse(String rawPayload) {
        try {
            // A null or blank payload is read as "{}". Every field is then null, but a command is
            // still built and passed on.
            JsonNode root = objectMapper.readTree(rawPayload == null || rawPayload.isBlank() ? "{}" : rawPayload);
            // When "params" is an object, each field is looked up there first and then on the
            // root. Otherwise both lookups hit the same node.
            JsonNode params = root.has("params") && root.get("params").isObject() ? root.get("params") : root;
            String action = text(params, "action");
            if (action == null) {
                action = text(root, "action");
            }
            String deviceId = text(params, "deviceId");
            if (deviceId == null) {
                deviceId = text(root, "deviceId");
            }
            // The first non-null value wins, in this order: setpoint_active_power_ratio in params,
            // then on the root, then powerLimitPct in params, then on the root. With
            // {"params":{"powerLimitPct":50},"setpoint_active_power_ratio":"30,5"} the result is
            // 30.5.
            Double percent = number(params, "setpoint_active_power_ratio");
            if (percent == null) {
                percent = number(root, "setpoint_active_power_ratio");
            }
            if (percent == null) {
                percent = number(params, "powerLimitPct");
            }
            if (percent == null) {
                percent = number(root, "powerLimitPct");
            }
            return new InverterControlService.ControlCommand(deviceId, action, percent);
        } catch (Exception e) {
            // Only malformed JSON can get here. It is rethrown as IllegalArgumentException, which
            // handle turns into ERROR.
            throw new IllegalArgumentException("Niepoprawny payload inverterControl: " + e.getMessage(), e);
        }
    }

    /**
     * An absent or JSON-null field gives null. Other scalars become their text, so 5 gives "5". A
     * blank value gives null, and anything else is returned trimmed.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || !node.hasNonNull(field)) {
            return null;
        }
        String value = node.get(field).asText();
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * A JSON number is used directly. Text is trimmed, and a comma is taken as the decimal point,
     * so "12,5" gives 12.5. Unparseable text gives null instead of failing, which lets the next
     * fallback key be tried.
     */
    private static Double number(JsonNode node, String field) {
        if (node == null || !node.hasNonNull(field)) {
            return null;
        }
        JsonNode value = node.get(field);
        if (value.isNumber()) {
            return value.asDouble();
        }
        try {
            return Double.parseDouble(value.asText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
