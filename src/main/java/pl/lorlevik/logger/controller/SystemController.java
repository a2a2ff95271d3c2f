/*
 * Handles system administration under /api/system: reading and setting date/time, factory reset,
 * and exporting and restoring configuration backups. The ownership service can block two actions:
 * the first date/time configuration, and a factory reset while the API is locked. The first
 * successful date/time configuration ends setup, so SetupController starts redirecting, and it
 * also switches off the hotspot. Backups go out as JSON attachments named after the device id and
 * the current date, and are encrypted when a non-blank password is given. Every backup response is
 * turned into a JsonNode through the ObjectMapper, so documents and errors share one response
 * type.
 */
package pl.lorlevik.logger.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.AccountOwnershipService;
import pl.lorlevik.logger.service.ConfigBackupService;
import pl.lorlevik.logger.service.DateTimeService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.FactoryResetService;
import pl.lorlevik.logger.service.WifiService;

@RestController
@RequestMapping("/api/system")
public class SystemController {

    private final DateTimeService dateTimeService;
    private final FactoryResetService factoryResetService;
    private final WifiService wifiService;
    private final AccountOwnershipService ownershipService;
    private final ConfigBackupService configBackupService;
    private final DeviceIdService deviceIdService;
    private final ObjectMapper objectMapper;

    public SystemController(DateTimeService dateTimeService,
                            FactoryResetService factoryResetService,
                            WifiService wifiService,
                            AccountOwnershipService ownershipService,
                            ConfigBackupService configBackupService,
                            DeviceIdService deviceIdService,
                            ObjectMapper objectMapper) {
        this.dateTimeService = dateTimeService;
        this.factoryResetService = factoryResetService;
        this.wifiService = wifiService;
        this.ownershipService = ownershipService;
        this.configBackupService = configBackupService;
        this.deviceIdService = deviceIdService;
        this.objectMapper = objectMapper;
    }

    @GetMapping("/datetime")
    public ResponseEntity<Map<String, String>> getDateTime() {
        // Return current date/time and timezone
        LocalDateTime now = LocalDateTime.now();
        // The date is ISO yyyy-MM-dd and the time is cut to minutes with zero padding, e.g. 9:05
        // becomes "09:05".
        String date = now.toLocalDate().toString();
        String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
        String tz = dateTimeService.getCurrentTimezone();
        return ResponseEntity.ok(Map.of("date", date, "time", time, "timezone", tz));
    }

    @PostMapping("/datetime")
    public ResponseEntity<Map<String, String>> setDateTime(@RequestBody DateTimeConfigRequest req) {
        // Only mode is required; a missing timezone, server, date or time is replaced with a
        // default below.
        if (req.mode() == null || req.mode().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "Wymagany tryb (ntp/manual)"));
        }
        try {
            // Captured before configure, which flips isConfigured; the hotspot step at the end
            // relies on this earlier value.
            boolean firstSetup = !dateTimeService.isConfigured();
            // Pierwsza konfiguracja jest bramkowana stanem własności urządzenia,
            // zanim cokolwiek zostanie zmienione.
            if (firstSetup) {
                // The block reason is a code. "cloud_unreachable" gets its own message, any other
                // code is treated as ownership by another account, and the code is returned for
                // the client.
                Optional<String> block = ownershipService.firstSetupBlockReason();
                if (block.isPresent()) {
                    String error;
                    String code = block.get();
                    if ("cloud_unreachable".equals(code)) {
                        error = "Wymagane połączenie z chmurą LORLEVIK, aby zakończyć konfigurację.";
                    } else {
                        error = "Urządzenie jest przypisane do innego konta LORLEVIK. "
                                + "Zaloguj się na konto właściciela albo poproś o odłączenie w chmurze.";
                    }
                    return ResponseEntity.status(403).body(Map.of(
                        "error", error,
                        "code", code
                    ));
                }
            }
            // Fields are trimmed. A missing NTP server becomes "default" and other missing fields
            // become empty strings, and the service validates them; its IllegalArgumentException
            // becomes a 400.
            dateTimeService.configure(
                req.mode().trim(),
                req.timezone() != null ? req.timezone().trim() : "",
                req.ntpServer() != null ? req.ntpServer().trim() : "default",
                req.date() != null ? req.date().trim() : "",
                req.time() != null ? req.time().trim() : ""
            );
            // Po pierwszej udanej konfiguracji hotspot zostaje wyłączony.
            if (firstSetup) wifiService.disableHotspotAfterSetup();
            return ResponseEntity.ok(Map.of("status", "ok"));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(Map.of("error", e.getMessage()));
        }
    }

    @PostMapping("/factory-reset")
    public ResponseEntity<Map<String, String>> factoryReset() {
        // Reset nie usuwa właściciela po stronie chmury, więc przy
        // zablokowanym API jest odrzucany.
        if (ownershipService.isApiLocked()) {
            return ResponseEntity.status(403).body(Map.of(
                "error", "Urządzenie jest przypisane do innego konta — reset nie usuwa właściciela w chmurze.",
                "code", "needs_restore"
            ));
        }
        // A false result means a reset is already running, giving 409 busy; otherwise the reply
        // "resetting" is sent once the reset has been started.
        if (!factoryResetService.startFactoryReset()) {
            return ResponseEntity.status(409).body(Map.of(
                    "status", "busy",
                    "error", "Reset fabryczny już trwa"
            ));
        }
        return ResponseEntity.ok(Map.of("status", "resetting"));
    }

    @GetMapping("/config-backup")
    public ResponseEntity<JsonNode> downloadConfigBackup() {
        // The GET download is always unencrypted and gets the plain .json filename.
        return configBackupResponse(configBackupService.exportDocument(), false);
    }

    @PostMapping("/config-backup")
    public ResponseEntity<JsonNode> exportConfigBackup(@RequestBody(required = false) BackupPasswordRequest req) {
        try {
            String password = req != null ? req.password() : null;
            // A blank password counts as none, so the export is plain and the filename has no -enc
            // suffix.
            boolean encrypted = password != null && !password.isBlank();
            Object document = encrypted ? configBackupService.exportEncrypted(password) : configBackupService.exportDocument();
            return configBackupResponse(document, encrypted);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(objectMapper.valueToTree(Map.of("error", e.getMessage())));
        }
    }

    @PostMapping("/config-backup/restore")
    public ResponseEntity<JsonNode> restoreConfigBackup(@RequestBody RestoreBackupRequest request) {
        try {
            // A missing body or a missing backup field is rejected before the service is called;
            // password may be null and is passed through.
            if (request == null || request.backup() == null) {
                return ResponseEntity.badRequest().body(objectMapper.valueToTree(Map.of("error", "Pusty plik kopii.")));
            }
            // Whatever restoreFile returns is serialized as the 200 body.
            return ResponseEntity.ok(objectMapper.valueToTree(
                configBackupService.restoreFile(request.backup(), request.password())
            ));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(objectMapper.valueToTree(Map.of("error", e.getMessage())));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(objectMapper.valueToTree(Map.of("error", e.getMessage())));
        }
    }

    private ResponseEntity<JsonNode> configBackupResponse(Object document, boolean encrypted) {
        // For example, device id ab:12 yields lorlevik-config-ab_12-, then LocalDate.now() in ISO
        // form, then .json.
        String filename = "lorlevik-config-" + sanitizeFilename(deviceIdService.getDeviceId())
                + "-" + LocalDate.now() + (encrypted ? "-enc.json" : ".json");
        // With a charset given, Spring's ContentDisposition encodes the filename for UTF-8, so the
        // device id part survives non-ASCII characters.
        ContentDisposition disposition = ContentDisposition.attachment()
            .filename(filename, StandardCharsets.UTF_8)
            .build();
        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
            .contentType(MediaType.APPLICATION_JSON)
            .body(objectMapper.valueToTree(document));
    }

    private static String sanitizeFilename(String value) {
        // A null or blank device id falls back to "logger" in the filename.
        if (value == null || value.isBlank()) return "logger";
        // Each character other than a letter, a digit, dot, underscore or hyphen becomes one
        // underscore, e.g. "a b/c" becomes "a_b_c".
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Package-private records bound by Jackson from the JSON request bodies by component name.
     */
    record DateTimeConfigRequest(String mode, String timezone, String ntpServer,
                                 String date, String time) {}

    record BackupPasswordRequest(String password) {}

    record RestoreBackupRequest(JsonNode backup, String password) {}
}
