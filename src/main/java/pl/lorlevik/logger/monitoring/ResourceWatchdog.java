package pl.lorlevik.logger.monitoring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.cloud.HealthcheckStatus;

/**
 * Gdy zasoby loggera zmienią stan OK ↔ WARN/ERROR — zapisuje to do logów.
 *
 * Sprawdza cyklicznie (domyślnie co minutę), ale loguje tylko przy zmianie statusu,
 * żeby logi nie puchły od powtórzeń. Startuje z OK, więc pierwsze WARN/ERROR po starcie
 * ląduje w logach od razu, a powrót zasobów do normy też zostawia ślad.
 */
@Component
public class ResourceWatchdog {

    private static final Logger log = LoggerFactory.getLogger(ResourceWatchdog.class);

    private final SystemMetricsService metricsService;
    /**
     * Starting at OK means a first check that is already WARN/ERROR gets logged, while a first
     * check that is OK stays silent.
     */
    private HealthcheckStatus last = HealthcheckStatus.OK;

    public ResourceWatchdog(SystemMetricsService metricsService) {
        this.metricsService = metricsService;
    }

    @Scheduled(fixedDelayString = "${lorlevik.monitoring.interval-ms:60000}",
               initialDelayString = "${lorlevik.monitoring.initial-delay-ms:60000}")
    public void check() {
        SystemMetrics m = metricsService.snapshot();
        HealthcheckStatus now = metricsService.evaluate(m);
        // A steady status returns before the message is built, so a lasting WARN is logged once
        // and not on every interval.
        if (now == last) return;

        String detail = "heap={}/{} MB, disk wolne={}/{} MB, cpu={}%, load1m={}, wątki={}";
        Object[] args = new Object[]{
                m.heapUsedMb(), m.heapMaxMb(), m.diskFreeMb(), m.diskTotalMb(),
                m.processCpuPct(), m.systemLoad1m(), m.threads()
        };
        if (now == HealthcheckStatus.OK) {
            // detail is concatenated into the format, so its {} placeholders are filled from args;
            // the status itself is concatenated and uses no placeholder.
            log.info("Zasoby loggera wróciły do normy (" + detail + ")", args);
        } else {
            log.warn("Zasoby loggera: " + now + " (" + detail + ")", args);
        }
        last = now;
    }
}
