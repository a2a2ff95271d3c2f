/*
 * Handles password changes in two stages. The new password is first checked locally for length and
 * for two forbidden values. The current password, the new password and the caller's session id are
 * then passed to PasswordService, which reports the result as a boolean. A false result is
 * answered with 401.
 */
package pl.lorlevik.logger.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.PasswordService;

@RestController
@RequestMapping("/api/password")
public class PasswordController {

    private final PasswordService passwordService;

    public PasswordController(PasswordService passwordService) {
        this.passwordService = passwordService;
    }

    @PostMapping("/change")
    public ResponseEntity<Map<String, String>> change(@RequestBody ChangeRequest request,
                                                       HttpServletRequest httpRequest) {
        // Length counts all characters, spaces included, so "admin   " (8 chars) passes here and
        // is caught only by the trimmed check below.
        if (request.newPassword() == null || request.newPassword().length() < 8) {
            return ResponseEntity.badRequest().body(Map.of("error", "Hasło musi mieć co najmniej 8 znaków"));
        }
        // Compared after trim and ignoring case, so " ChangeMe " and "ADMIN" are both refused.
        if ("changeme".equalsIgnoreCase(request.newPassword().trim()) || "admin".equalsIgnoreCase(request.newPassword().trim())) {
            return ResponseEntity.badRequest().body(Map.of("error", "Nie wolno użyć domyślnego hasła"));
        }

        // getSession(false) never creates a session; without one, the service receives a null
        // session id.
        HttpSession session = httpRequest.getSession(false);
        String currentSessionId = session != null ? session.getId() : null;

        boolean success = passwordService.changePassword(
            request.currentPassword(), request.newPassword(), currentSessionId);

        // Any false result from the service is reported as a wrong current password.
        if (!success) {
            return ResponseEntity.status(401).body(Map.of("error", "Nieprawidłowe aktualne hasło"));
        }
        return ResponseEntity.ok(Map.of("status", "ok"));
    }

    public record ChangeRequest(String currentPassword, String newPassword) {}
}
