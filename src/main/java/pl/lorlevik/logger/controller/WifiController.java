/*
 * Exposes WiFi management over HTTP under /api/wifi and hands each operation to WifiService.
 * Status, scan and connect-status reads return the service's objects as the response body.
 * Connect, hotspot start/stop and apply-and-reboot answer 202 Accepted with a status/message map
 * instead of an operation result, so a client polls /connect/status to learn how a connect ended.
 * Connect checks the SSID first and answers 400 when it is missing.
 */
package pl.lorlevik.logger.controller;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.WifiService;

@RestController
@RequestMapping("/api/wifi")
public class WifiController {

    private final WifiService wifiService;

    public WifiController(WifiService wifiService) {
        this.wifiService = wifiService;
    }

    @GetMapping("/status")
    public WifiService.WifiStatus status() {
        return wifiService.getStatus();
    }

    @GetMapping("/scan")
    public List<WifiService.WifiNetwork> scan() {
        return wifiService.scanNetworks();
    }

    @PostMapping("/connect")
    public ResponseEntity<Map<String, String>> connect(@RequestBody ConnectRequest request) {
        // A null, empty or whitespace-only SSID is rejected here, so the service is never called
        // without a usable network name.
        if (request.ssid() == null || request.ssid().isBlank()) {
            return badRequest("Brak nazwy sieci (SSID)");
        }
        // The SSID is trimmed, so " Home " is passed on as "Home". A password missing from the
        // JSON becomes an empty string, so null never reaches the service from this path.
        wifiService.connectAsync(request.ssid().trim(),
                request.password() != null ? request.password() : "");
        return accepted("Łączenie z siecią WiFi uruchomione");
    }

    @GetMapping("/connect/status")
    public WifiService.WifiConnectStatus connectStatus() {
        return wifiService.getLastConnectStatus();
    }

    @PostMapping("/apply-and-reboot")
    public ResponseEntity<Map<String, String>> applyAndReboot() {
        // The service call runs on its own named virtual thread, so this request does not wait for
        // it and can still return its 202 response.
        Thread.ofVirtual()
                .name("wifi-apply-reboot")
                .start(wifiService::applyAndReboot);
        return accepted("Restartowanie urządzenia");
    }

    @PostMapping("/hotspot/start")
    public ResponseEntity<Map<String, String>> startHotspot() {
        wifiService.startHotspotAsync();
        return accepted("Uruchamianie hotspotu WiFi");
    }

    @PostMapping("/hotspot/stop")
    public ResponseEntity<Map<String, String>> stopHotspot() {
        wifiService.stopHotspotAsync();
        return accepted("Wyłączanie hotspotu WiFi");
    }

    private ResponseEntity<Map<String, String>> accepted(String message) {
        // Every accepted response carries status "started", whatever the action, and only the
        // message tells the actions apart.
        return ResponseEntity.accepted().body(Map.of("status", "started", "message", message));
    }

    private ResponseEntity<Map<String, String>> badRequest(String message) {
        return ResponseEntity.badRequest().body(Map.of("status", "error", "message", message));
    }

    /**
     * Request body for connect, bound from JSON. A field missing from the JSON arrives as null,
     * which connect checks for both fields.
     */
    public record ConnectRequest(String ssid, String password) {
    }
}
