/*
 * REST endpoints under /api/account that report the device's ownership state and obtain a claim
 * code from the cloud. status flattens an AccountOwnershipService snapshot and the device serial
 * into an ordered JSON map. claimLink checks the gateway configuration and cloud reachability,
 * then picks a mode from the request and the snapshot. It then asks CloudDeviceApiClient for a
 * code for this serial; the mode is only echoed back and is not sent to the cloud. These paths
 * stay reachable while the API is locked, because the lock filter exempts /api/account/.
 */
package pl.lorlevik.logger.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.cloud.ClaimCodeResponse;
import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.service.AccountOwnershipService;
import pl.lorlevik.logger.service.DeviceIdService;

@RestController
@RequestMapping("/api/account")
public class AccountController {

    public static final String ACCOUNT_LINKED_KEY = "lorlevik.account.linked";

    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final DeviceIdService deviceIdService;
    private final AccountOwnershipService ownershipService;

    public AccountController(
            CloudDeviceApiClient cloudDeviceApiClient,
            DeviceIdService deviceIdService,
            AccountOwnershipService ownershipService) {
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.deviceIdService = deviceIdService;
        this.ownershipService = ownershipService;
    }

    @GetMapping("/status")
    public ResponseEntity<Map<String, Object>> status() {
        AccountOwnershipService.Snapshot snapshot = ownershipService.snapshot();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serial", deviceIdService.getDeviceId());
        body.put("linked", snapshot.localLinked());
        body.put("cloudClaimed", snapshot.cloudClaimed());
        body.put("needsRestore", snapshot.needsRestore());
        body.put("gatewayConfigured", snapshot.gatewayConfigured());
        body.put("cloudReachable", snapshot.cloudReachable());
        body.put("claimMarker", snapshot.claimMarker());
        // "locked" is filled from needsRestore, so the two fields always carry the same value.
        body.put("locked", snapshot.needsRestore());
        return ResponseEntity.ok(body);
    }

    @PostMapping("/claim-link")
    public ResponseEntity<Map<String, Object>> claimLink(@RequestBody(required = false) Map<String, Object> bodyIn) {
        // Missing gateway configuration returns 503 before the serial is read or the cloud is
        // contacted.
        if (!cloudDeviceApiClient.isGatewayConfigured()) {
            return ResponseEntity.status(503).body(Map.of(
                    "error", "Brak konfiguracji połączenia z chmurą (gateway-secret)"));
        }

        String serial = deviceIdService.getDeviceId();
        // The mode is trimmed and lowercased, so " Release " becomes "release"; a missing body or
        // mode gives an empty string, which is handled like any unrecognised value.
        String requestedMode = bodyIn != null && bodyIn.get("mode") != null
                ? String.valueOf(bodyIn.get("mode")).trim().toLowerCase()
                : "";

        try {
            AccountOwnershipService.Snapshot ownership = ownershipService.snapshot();
            if (!ownership.cloudReachable()) {
                return ResponseEntity.status(502).body(Map.of(
                        "error", "Chmura LORLEVIK niedostępna — nie można wydać kodu powiązania",
                        "code", "cloud_unreachable"));
            }

            // The device counts as claimed if the cloud says so or the local claim marker is set;
            // Boolean.TRUE.equals treats a null cloudClaimed as not claimed.
            boolean cloudClaimed = Boolean.TRUE.equals(ownership.cloudClaimed()) || ownership.claimMarker();
            String mode;
            // Only an explicit release is checked against the claim state; any other request
            // resolves to restore when claimed and to claim otherwise, so mode "claim" on a
            // claimed device still yields "restore".
            if ("release".equals(requestedMode)) {
                if (!cloudClaimed) {
                    return ResponseEntity.badRequest().body(Map.of(
                            "error", "Urządzenie nie jest powiązane w chmurze — nie ma czego odpiąć"));
                }
                mode = "release";
            } else if (cloudClaimed) {
                mode = "restore";
            } else {
                mode = "claim";
            }

            ClaimCodeResponse issued = cloudDeviceApiClient.postClaimCode(serial);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("serial", serial);
            body.put("code", issued.code());
            body.put("mode", mode);
            // expiresAt is added only when present, in its toString form.
            if (issued.expiresAt() != null) {
                body.put("expiresAt", issued.expiresAt().toString());
            }
            return ResponseEntity.ok(body);
        } catch (IllegalStateException ex) {
            return ResponseEntity.status(502).body(Map.of("error", ex.getMessage()));
        } catch (Exception ex) {
            return ResponseEntity.status(502).body(Map.of(
                    "error", "Nie udało się pobrać kodu claim: " + ex.getMessage()));
        }
    }
}
