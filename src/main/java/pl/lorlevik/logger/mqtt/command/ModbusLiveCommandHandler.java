/*
 * Starts a live Modbus stream for the device named in the payload, keyed by the command's own
 * request id. Whatever ModbusLiveStreamService.start does with an unknown or missing device
 * decides the outcome. handle logs the session's end time and returns OK, or returns ERROR on any
 * exception.
 */
package pl.lorlevik.logger.mqtt.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.ModbusLiveStreamService;

@Component("modbusLiveCommandHandler")
public class ModbusLiveCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(ModbusLiveCommandHandler.class);

    private final ModbusLiveStreamService liveStreamService;
    private final ObjectMapper objectMapper;

    public ModbusLiveCommandHandler(ModbusLiveStreamService liveStreamService, ObjectMapper objectMapper) {
        this.liveStreamService = liveStreamService;
        this.objectMapper = objectMapper;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        try {
            // deviceId is null when the payload names none, and it is passed to start unchanged.
            String deviceId = parseDeviceId(ctx.rawPayload());
            ModbusLiveStreamService.Session session = liveStreamService.start(ctx.requestId(), deviceId);
            log.info("modbusLive OK (serial={}, requestId={}, endsAt={})",
                    ctx.serialNumber(), session.requestId(), session.endsAt());
            return CommandStatus.OK;
        } catch (Exception e) {
            log.warn("modbusLive nieudane (serial={}, requestId={}): {}",
                    ctx.serialNumber(), ctx.requestId(), e.toString());
            return CommandStatus.ERROR;
        }
    }

    String parseDeviceId(String rawPayload) {
        try {
            // A null or blank payload is read as "{}", which gives a null deviceId rather than an
            // error.
            JsonNode root = objectMapper.readTree(rawPayload == null || rawPayload.isBlank() ? "{}" : rawPayload);
            // Looks in the "params" object first when there is one, then falls back to the root.
            JsonNode params = root.has("params") && root.get("params").isObject() ? root.get("params") : root;
            String deviceId = text(params, "deviceId");
            if (deviceId == null) {
                deviceId = text(root, "deviceId");
            }
            return deviceId;
        } catch (Exception e) {
            // Malformed JSON ends up here and leads to ERROR in handle.
            throw new IllegalArgumentException("Niepoprawny payload modbusLive: " + e.getMessage(), e);
        }
    }

    /**
     * An absent or JSON-null field gives null, as does a blank value after asText. Anything else
     * is returned trimmed.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || !node.hasNonNull(field)) {
            return null;
        }
        String value = node.get(field).asText();
        return value == null || value.isBlank() ? null : value.trim();
    }
}
