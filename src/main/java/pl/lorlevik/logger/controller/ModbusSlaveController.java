/*
 * REST endpoints under /api/modbus/slave that read and update the Modbus slave settings through
 * ModbusSlaveService; both return the service's status converted with toMap.
 */
package pl.lorlevik.logger.controller;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.ModbusSlaveService;

@RestController
@RequestMapping("/api/modbus/slave")
public class ModbusSlaveController {

    private final ModbusSlaveService modbusSlaveService;

    public ModbusSlaveController(ModbusSlaveService modbusSlaveService) {
        this.modbusSlaveService = modbusSlaveService;
    }

    @GetMapping
    public Map<String, Object> status() {
        return modbusSlaveService.status().toMap();
    }

    @PostMapping
    public ResponseEntity<?> save(@RequestBody SlaveConfigRequest request) {
        try {
            // A null enabled means disabled, and a null port or unitId falls back to the service
            // defaults, so a body of {} saves a disabled slave with the default port and unit.
            boolean enabled = Boolean.TRUE.equals(request.enabled());
            int port = request.port() != null ? request.port() : ModbusSlaveService.DEFAULT_PORT;
            int unitId = request.unitId() != null ? request.unitId() : ModbusSlaveService.DEFAULT_UNIT_ID;
            return ResponseEntity.ok(modbusSlaveService.save(enabled, port, unitId).toMap());
        } catch (IllegalArgumentException ex) {
            return ResponseEntity.badRequest().body(Map.of("error", ex.getMessage()));
        }
    }

    public record SlaveConfigRequest(Boolean enabled, Integer port, Integer unitId) {
    }
}
