/*
 * Serves the device's main page and the HTTP endpoints for installing updates, checking for
 * updates and rebooting afterwards. Almost all work is delegated to UpdateService. The main page
 * first checks that the date and time have been configured. Only then does it fill the model from
 * the device, Wi-Fi and password services and from injected properties. The update and reboot
 * endpoints answer 202 Accepted at once, and progress is read later from the status endpoint. The
 * check endpoint reuses a stored availability result unless a refresh is requested or no check has
 * run yet.
 */
package pl.lorlevik.logger.controller;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import pl.lorlevik.logger.service.DateTimeService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.PasswordService;
import pl.lorlevik.logger.service.UpdateService;
import pl.lorlevik.logger.service.WifiService;

/**
 * Strona główna i {@link UpdateService} — instalowanie i sprawdzanie dostępności aktualizacji.
 * Endpointy API: {@code /api/update/status|check|reboot-now} (ścieżki {@code /update/*}
 * działają jako alias).
 */
@Controller
public class UpdateController {

    private final UpdateService updateService;
    private final DeviceIdService deviceIdService;
    private final WifiService wifiService;
    private final PasswordService passwordService;
    private final DateTimeService dateTimeService;
    /**
     * Taken from app.version and passed to the index view as "version".
     */
    private final String appVersion;
    /**
     * This and claimFrontUrl come from lorlevik.* properties and reach the index view unchanged.
     */
    private final String authFrontUrl;
    private final String claimFrontUrl;

    public UpdateController(UpdateService updateService,
                            DeviceIdService deviceIdService,
                            WifiService wifiService,
                            PasswordService passwordService,
                            DateTimeService dateTimeService,
                            @Value("${app.version}") String appVersion,
                            @Value("${lorlevik.auth-front-url}") String authFrontUrl,
                            @Value("${lorlevik.claim-front-url}") String claimFrontUrl) {
        this.updateService = updateService;
        this.deviceIdService = deviceIdService;
        this.wifiService = wifiService;
        this.passwordService = passwordService;
        this.dateTimeService = dateTimeService;
        this.appVersion = appVersion;
        this.authFrontUrl = authFrontUrl;
        this.claimFrontUrl = claimFrontUrl;
    }

    @GetMapping("/")
    public String index(Model model) {
        // Bez skonfigurowanego czasu najpierw kreator /setup
        if (!dateTimeService.isConfigured()) {
            // Returns before any model attributes are set, so the index view is never rendered
            // until the date and time are configured.
            return "redirect:/setup";
        }
        model.addAttribute("version", appVersion);
        model.addAttribute("deviceId", deviceIdService.getDeviceId());
        model.addAttribute("mdnsHost", deviceIdService.getMdnsHost());
        var wifiStatus = wifiService.getStatus();
        model.addAttribute("wifiStatus", wifiStatus);
        model.addAttribute("hotspotPassword", wifiService.getHotspotPassword());
        model.addAttribute("hotspotIpAddress", wifiService.getHotspotIpAddress());
        // Inverted on purpose: the view gets true while the password has not yet been changed.
        model.addAttribute("mustChangePassword", !passwordService.isPasswordChanged());
        model.addAttribute("authFrontUrl", authFrontUrl);
        model.addAttribute("claimFrontUrl", claimFrontUrl);
        return "index";
    }

    @PostMapping("/update")
    @ResponseBody
    public ResponseEntity<Map<String, String>> update() {
        // Does not wait for the installation, so the client gets 202 with status "started" and
        // must poll updateStatus for progress.
        updateService.runUpdateAsync();
        return ResponseEntity.accepted()
                .body(Map.of("status", "started", "message", "Instalowanie…"));
    }

    /** Stan trwającej aktualizacji. */
    @GetMapping({"/api/update/status", "/update/status"})
    @ResponseBody
    public Map<String, Object> updateStatus() {
        return updateService.status();
    }

    /**
     * Sprawdza dostępność aktualizacji. Domyślnie zwraca zapamiętany wynik (a gdy jeszcze
     * nie sprawdzano — sprawdza); {@code refresh=true} wykonuje świeży odczyt na żądanie.
     */
    @GetMapping({"/api/update/check", "/update/check"})
    @ResponseBody
    public Map<String, Object> checkUpdate(
            @RequestParam(name = "refresh", defaultValue = "false") boolean refresh) {
        if (refresh) {
            // Forces a fresh read by passing true, while the first-check path below passes false.
            return updateService.checkForUpdate(true);
        }
        Map<String, Object> cached = updateService.availabilityStatus();
        // A null here (key absent or value null) means no check has been stored yet. For example,
        // after boot a call with refresh=false runs checkForUpdate(false), and later calls return
        // the stored map.
        if (cached.get("checkedAtEpochMs") == null) {
            return updateService.checkForUpdate(false);
        }
        return cached;
    }

    /**
     * Natychmiastowy restart zaplanowany po aktualizacji.
     * 409 gdy nie ma zaplanowanego restartu.
     */
    @PostMapping({"/api/update/reboot-now", "/update/reboot-now"})
    @ResponseBody
    public ResponseEntity<Map<String, String>> rebootNow() {
        // A false result maps to 409 Conflict with status "rejected", and true maps to 202
        // Accepted.
        if (!updateService.rebootNow()) {
            return ResponseEntity.status(409)
                    .body(Map.of("status", "rejected",
                            "message", "Brak zaplanowanego restartu po aktualizacji"));
        }
        return ResponseEntity.accepted()
                .body(Map.of("status", "accepted", "message", "Restartuję urządzenie…"));
    }

}
