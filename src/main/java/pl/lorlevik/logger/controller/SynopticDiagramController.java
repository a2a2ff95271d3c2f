/*
 * Serves the synoptic diagram with optimistic concurrency. Every successful response carries the
 * current version as a quoted ETag, and save and reset require If-Match with the version being
 * edited. The service throws StaleVersionException when versions differ, which becomes a 409 with
 * code stale. After a successful change the pending change is pushed to the cloud at once, and the
 * push outcome is returned beside the new version without turning the save into an error. The
 * version endpoint is a light poll with sync flags, and pull fetches from the cloud, mapping any
 * failure to 502.
 */
package pl.lorlevik.logger.controller;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.SynopticCloudSyncService;
import pl.lorlevik.logger.service.SynopticDiagramService;

/**
 * Endpointy schematu synoptyki z kontrolą wersji.
 *
 *   GET /api/synoptic-diagram          → schemat + ETag (404 gdy brak)
 *   PUT /api/synoptic-diagram          → zapis, wymaga If-Match; po zapisie
 *                                         push do chmury; zwraca version + wynik syncu
 *   GET /api/synoptic-diagram/version  → lekki poll (+ flagi pendingSync/conflict)
 *   POST /api/synoptic-diagram/pull    → wymuś pull aktualnego schematu z chmury
 *   DELETE /api/synoptic-diagram       → reset, wymaga If-Match
 *
 * Protokół: odpowiedzi niosą ETag, request na zmianę niesie If-Match.
 * Nieaktualna wersja kończy się 409 z kodem `stale`.
 */
@RestController
@RequestMapping("/api/synoptic-diagram")
public class SynopticDiagramController {

    private final SynopticDiagramService synopticDiagramService;
    private final SynopticCloudSyncService syncService;

    public SynopticDiagramController(SynopticDiagramService synopticDiagramService,
                                     SynopticCloudSyncService syncService) {
        this.synopticDiagramService = synopticDiagramService;
        this.syncService = syncService;
    }

    @GetMapping
    public ResponseEntity<JsonNode> get() {
        // The version is read even when no diagram exists, so a 404 still carries an ETag the
        // client can send as If-Match on its first save.
        String etag = etag(synopticDiagramService.version());
        return synopticDiagramService.load()
            .map(diagram -> ResponseEntity.ok().eTag(etag).body(diagram))
            .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND).eTag(etag).build());
    }

    @GetMapping("/version")
    public Map<String, Object> version() {
        // LinkedHashMap keeps the JSON keys in the order version, pendingSync, conflict.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("version", synopticDiagramService.version());
        body.put("pendingSync", synopticDiagramService.pendingChange().isPresent());
        body.put("conflict", synopticDiagramService.conflictRevision().isPresent());
        return body;
    }

    @PutMapping
    public ResponseEntity<?> save(
        @RequestHeader(value = "If-Match", required = false) String ifMatch,
        @RequestBody JsonNode diagram
    ) {
        // A missing or blank header is answered with 428 before the service is called.
        if (ifMatch == null || ifMatch.isBlank()) return preconditionRequired();
        try {
            // The header is stripped to the bare version first, since the client echoes the quoted
            // ETag it received.
            synopticDiagramService.save(diagram, unquote(ifMatch));
        } catch (SynopticDiagramService.StaleVersionException e) {
            return stale(e);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        // Wynik syncu z chmurą jest informacją, nie błędem zapisu.
        return synced(syncService.pushPending());
    }

    @DeleteMapping
    public ResponseEntity<?> reset(@RequestHeader(value = "If-Match", required = false) String ifMatch) {
        if (ifMatch == null || ifMatch.isBlank()) return preconditionRequired();
        try {
            // Reset follows the same If-Match rule as save, but no IllegalArgumentException is
            // caught here.
            synopticDiagramService.reset(unquote(ifMatch));
        } catch (SynopticDiagramService.StaleVersionException e) {
            return stale(e);
        }
        return synced(syncService.pushPending());
    }

    @PostMapping("/pull")
    public ResponseEntity<?> pull() {
        try {
            // Every exception from the pull, of whatever kind, is reported as cloud_unreachable
            // with 502.
            syncService.pullLatest();
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(Map.of(
                "error", "Chmura niedostępna — nie udało się pobrać schematu.",
                "code", "cloud_unreachable"
            ));
        }
        // The version is read after the pull, so the ETag reflects whatever the pull stored.
        return ResponseEntity.ok().eTag(etag(synopticDiagramService.version()))
            .body(Map.of("version", synopticDiagramService.version()));
    }

    private ResponseEntity<?> synced(SynopticCloudSyncService.PushResult result) {
        // The version is read after the push; the sync field is the PushResult constant's name in
        // lower case.
        String version = synopticDiagramService.version();
        return ResponseEntity.ok().eTag(etag(version))
            .body(Map.of("version", version, "sync", result.name().toLowerCase()));
    }

    private static ResponseEntity<?> stale(SynopticDiagramService.StaleVersionException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
            .body(Map.of("error", e.getMessage(), "code", "stale"));
    }

    private static ResponseEntity<?> preconditionRequired() {
        return ResponseEntity.status(HttpStatus.PRECONDITION_REQUIRED)
            .body(Map.of("error", "Brak If-Match z wersją edytowanego schematu."));
    }

    private static String etag(String version) {
        // Produces a strong ETag, e.g. version 7 becomes "7" with the quotes included.
        return "\"" + version + "\"";
    }

    /**
     * Example: W/"7" is trimmed, loses the W/ prefix and then all double quotes, giving 7 for
     * comparison with the stored version.
     */
    private static String unquote(String ifMatch) {
        String value = ifMatch.trim();
        if (value.startsWith("W/")) value = value.substring(2);
        return value.replace("\"", "").trim();
    }
}
