/*
 * Servlet filter that answers /api/ requests with a 403 JSON error while AccountOwnershipService
 * reports the API as locked. shouldNotFilter first decides which requests bypass the check:
 * non-API paths, a fixed allow-list, and Wi-Fi or network setup paths while DateTimeService is
 * still unconfigured. Only the remaining requests reach doFilterInternal, which asks the ownership
 * service on every request. Nothing is cached in this class, so a change in lock state takes
 * effect on the next request.
 */
package pl.lorlevik.logger.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import pl.lorlevik.logger.service.AccountOwnershipService;
import pl.lorlevik.logger.service.DateTimeService;

/**
 * Gdy API jest zablokowane (urządzenie przypisane do innego konta), urządzenie
 * odrzuca żądania do /api/ — dostępne pozostają tylko konto, sesja, zdrowie,
 * zmiana hasła i czas systemowy (oraz sieć, dopóki czas nie jest skonfigurowany).
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 20)
public class AccountLockFilter extends OncePerRequestFilter {

    private final AccountOwnershipService ownershipService;
    private final DateTimeService dateTimeService;

    public AccountLockFilter(AccountOwnershipService ownershipService, DateTimeService dateTimeService) {
        this.ownershipService = ownershipService;
        this.dateTimeService = dateTimeService;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String path = request.getRequestURI();
        // Anything outside /api/, including a null URI, skips the filter, so the lock only ever
        // affects API calls.
        if (path == null || !path.startsWith("/api/")) {
            return true;
        }
        if (isAlwaysAllowed(path, request.getMethod())) {
            return true;
        }
        // Networking paths are exempt only before the clock is set; a path under /api/wifi/ passes
        // while time is unconfigured but gets 403 once it is configured and the API is locked.
        if (!dateTimeService.isConfigured() && isSetupNetworkingPath(path)) {
            return true;
        }
        return false;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        if (!ownershipService.isApiLocked()) {
            filterChain.doFilter(request, response);
            return;
        }
        // The chain is not called, so the request ends here with a fixed JSON body whose code is
        // needs_restore.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(
                "{\"error\":\"account_locked\",\"code\":\"needs_restore\",\"message\":\"Device is assigned to another LORLEVIK account\"}");
    }

    /**
     * Allows the whole /api/account/ and /api/password/ subtrees, plus exact matches for session,
     * health and system datetime.
     */
    private static boolean isAlwaysAllowed(String path, String method) {
        if (path.startsWith("/api/account/") || path.equals("/api/session") || path.equals("/api/health")) {
            return true;
        }
        if (path.equals("/api/password/change") || path.startsWith("/api/password/")) {
            return true;
        }
        return path.equals("/api/system/datetime");
    }

    private static boolean isSetupNetworkingPath(String path) {
        return path.startsWith("/api/wifi/") || path.startsWith("/api/network/");
    }
}
