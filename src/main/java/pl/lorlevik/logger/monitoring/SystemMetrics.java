package pl.lorlevik.logger.monitoring;

/**
 * Surowy zrzut zasobów loggera w danym momencie.
 *
 * Wartości nullable tam, gdzie JVM nie podaje (np. load/CPU na Windows, brak
 * danych o woluminie) — brak danych to NIE to samo co ostrzeżenie.
 */
public record SystemMetrics(
        long uptimeSeconds,
        long heapUsedMb,
        long heapMaxMb,
        Double processCpuPct,   // 0..100
        Double systemLoad1m,    // średnie obciążenie 1 min (Linux/Mac); -1 → null
        Long diskFreeMb,        // wolne na woluminie katalogu danych
        Long diskTotalMb,       // rozmiar woluminu katalogu danych
        int threads
) {}
