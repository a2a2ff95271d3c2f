package pl.lorlevik.logger.cloud;

import java.time.Instant;

/**
 * Kod powiązania urządzenia z kontem wydany przez cloud; expiresAt bywa null.
 */
public record ClaimCodeResponse(
        String code,
        Instant expiresAt
) {}
