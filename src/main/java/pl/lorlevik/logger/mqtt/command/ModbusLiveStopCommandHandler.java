/*
 * Stops a live Modbus session. The session is named by the requestId inside the payload, not by
 * the stop command's own ctx.requestId. handle returns OK whether or not a session was actually
 * stopped; that result is only logged. ERROR comes back only when the id is missing, the JSON is
 * malformed or stop throws.
 */
package pl.lorlevik.logger.mqtt.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.ModbusLiveStreamService;

@Component("modbusLiveStopCommandHandler")
public class ModbusLiveStopCommandHandler implements DeviceCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(ModbusLiveStopCommandHandler.class);

    private final ModbusLiveStreamService liveStreamService;
    private final ObjectMapper objectMapper;

    public ModbusLiveStopCommandHandler(ModbusLiveStreamService liveStreamService, ObjectMapper objectMapper) {
        this.liveStreamService = liveStreamService;
        this.objectMapper = objectMapper;
    }

    @Override
    public CommandStatus handle(CommandContext ctx) {
        try {
            // This id names the session started earlier by modbusLive, which was keyed by that
            // command's request id.
            String requestId = parseRequestId(ctx.rawPayload());
            boolean stopped = liveStreamService.stop(requestId);
            log.info("modbusLiveStop (serial={}, requestId={}, stopped={})",
                    ctx.serialNumber(), requestId, stopped);
            return CommandStatus.OK;
        } catch (Exception e) {
            log.warn("modbusLiveStop nieudane (serial={}, requestId={}): {}",
                    ctx.serialNumber(), ctx.requestId(), e.toString());
            return CommandStatus.ERROR;
        }
    }

    String parseRequestId(String rawPayload) {
        try {
            JsonNode root = objectMapper.readTree(rawPayload == null || rawPayload.isBlank() ? "{}" : rawPayload);
            JsonNode params = root.has("params") && root.get("params").isObject() ? root.get("params") : root;
            String requestId = text(params, "requestId");
            if (requestId == null) {
                requestId = text(root, "requestId");
            }
            // Without an id there is nothing to stop. The exception message says so, and handle
            // turns it into ERROR.
            if (requestId == null) {
                throw new IllegalArgumentException("requestId is required");
            }
            return requestId;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Niepoprawny payload modbusLiveStop: " + e.getMessage(), e);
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
