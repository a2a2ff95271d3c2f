/*
 * Writes one setpoint by parsing deviceId, point and value from the payload and calling
 * SetpointWriteService.apply. The write result's device, point and the route it took ("via") are
 * logged. Any exception from parsing or writing makes handle return ERROR, and the parsing here is
 * stricter than in the other handlers.
 */
package pl.lorlevik.logger.mqtt.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.SetpointWriteService;

@Component("setpointCommandHandler")
public class SetpointCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(SetpointCommandHandler.class);

    private final SetpointWriteService setpointWriteService;
    private final ObjectMapper objectMapper;

    public SetpointCommandHandler(SetpointWriteService setpointWriteService, ObjectMapper objectMapper) {
        this.setpointWriteService = setpointWriteService;
        this.objectMapper = objectMapper;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        try {
            Parsed command = parse(ctx.rawPayload());
            SetpointWriteService.WriteResult result = setpointWriteService.apply(
                    command.deviceId(), command.point(), command.value());
            log.info("Setpoint OK (serial={}, deviceId={}, point={}, via={})",
                    ctx.serialNumber(), result.deviceId(), result.point(), result.via());
            return CommandStatus.OK;
        } catch (Exception e) {
            log.warn("Setpoint nieudany (serial={}, requestId={}): {}",
                    ctx.serialNumber(), ctx.requestId(), e.toString());
            return CommandStatus.ERROR;
        }
    }

    Parsed parse(String rawPayload) {
        try {
            JsonNode root = objectMapper.readTree(rawPayload == null || rawPayload.isBlank() ? "{}" : rawPayload);
            // Unlike the other handlers, there is no fallback to the root. When "params" is an
            // object, fields at the root are ignored.
            JsonNode params = root.has("params") && root.get("params").isObject() ? root.get("params") : root;
            String deviceId = text(params, "deviceId");
            String point = text(params, "point");
            // Only value is required here. deviceId and point may be null, and apply receives them
            // as they are.
            Double value = number(params, "value");
            if (value == null) {
                throw new IllegalArgumentException("Brak value.");
            }
            return new Parsed(deviceId, point, value);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Niepoprawny payload setpoint: " + e.getMessage(), e);
        }
    }

    /**
     * Accepts only JSON strings, so a numeric deviceId such as 5 gives null instead of "5". A
     * blank string also gives null, and anything else is returned trimmed.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull() || !value.isTextual()) {
            return null;
        }
        String text = value.asText();
        return text == null || text.isBlank() ? null : text.trim();
    }

    /**
     * Accepts only JSON numbers. The string "12.5" gives null, and the command fails with "Brak
     * value.".
     */
    private static Double number(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull() || !value.isNumber()) {
            return null;
        }
        return value.doubleValue();
    }

    /**
     * value is a primitive double because parse throws before building a Parsed when it is
     * missing.
     */
    record Parsed(String deviceId, String point, double value) {}
}
