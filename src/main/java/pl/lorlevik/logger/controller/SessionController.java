/*
 * Exposes a GET under /api/session that reports the caller's session settings as JSON.
 */
package pl.lorlevik.logger.controller;

import jakarta.servlet.http.HttpSession;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Keepalive endpoint: każde wywołanie odświeża {@code HttpSession} i zwraca jej timeout
 * oraz czas ostatniego dostępu.
 */
@RestController
@RequestMapping("/api/session")
public class SessionController {

    @GetMapping
    public Map<String, Object> ping(HttpSession session) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        // Seconds of inactivity before the container invalidates the session; zero or negative
        // means no timeout.
        out.put("timeoutSeconds", session.getMaxInactiveInterval());
        // Value is in milliseconds since the epoch, as HttpSession defines it.
        out.put("lastAccessed", session.getLastAccessedTime());
        return out;
    }
}
