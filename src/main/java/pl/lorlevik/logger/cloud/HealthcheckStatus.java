package pl.lorlevik.logger.cloud;

/**
 * Order matters: MetricsGatherer exports the ordinal (OK=0, WARN=1, ERROR=2).
 */
public enum HealthcheckStatus {
    OK,
    WARN,
    ERROR
}
