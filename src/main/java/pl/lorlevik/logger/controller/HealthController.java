/*
 * Answers GET on /health and /api/health with a fixed UP status plus the device id and current
 * time, both read from the constructor-injected services on each request.
 */
package pl.lorlevik.logger.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.SystemTimeService;

@RestController
public class HealthController {

    private final DeviceIdService deviceIdService;
    private final SystemTimeService systemTimeService;

    public HealthController(DeviceIdService deviceIdService, SystemTimeService systemTimeService) {
        this.deviceIdService = deviceIdService;
        this.systemTimeService = systemTimeService;
    }

    @GetMapping({"/health", "/api/health"})
    public Map<String, Object> health() {
        // LinkedHashMap keeps insertion order, so the JSON body lists status, deviceId and time in
        // that order.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "UP");
        response.put("deviceId", deviceIdService.getDeviceId());
        response.put("time", systemTimeService.currentTime());
        return response;
    }
}
