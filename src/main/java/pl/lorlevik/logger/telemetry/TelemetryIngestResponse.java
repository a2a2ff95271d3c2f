/*
 * Immutable record pairing an ingest UUID with measured and saved instants.
 */
package pl.lorlevik.logger.telemetry;

import java.time.Instant;
import java.util.UUID;

public record TelemetryIngestResponse(
        UUID id,
        Instant measuredAt,
        Instant savedAt
) {}
