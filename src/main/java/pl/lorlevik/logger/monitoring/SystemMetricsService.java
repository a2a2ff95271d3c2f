/*
 * Reads heap, process CPU, system load, disk space of the data volume and the thread count from
 * the JVM management beans, and grades such a snapshot against thresholds fixed at construction.
 * The caller first takes a snapshot, then passes it to evaluate; neither method keeps state
 * between calls.
 */
package pl.lorlevik.logger.monitoring;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.HealthcheckStatus;

/**
 * Zbiera surowe zasoby loggera (heap, CPU, load, miejsce na dysku z wolumenem
 * danych) przez standardowe {@code *MXBean} + {@code File.*Space} — bez zewnętrznych
 * bibliotek.
 *
 * Jest tu też próg ({@link #evaluate}) używany przez {@link ResourceWatchdog}.
 */
@Service
public class SystemMetricsService {

    /**
     * Integer division by this truncates, so 1,572,864 bytes becomes 1 MB.
     */
    private static final long MB = 1024L * 1024L;

    private final File dataDir;
    private final int heapWarnPct;
    private final int diskWarnFreeMb;
    private final int diskErrorFreeMb;

    public SystemMetricsService(
            @Value("${lorlevik.data-dir:./data}") String dataDir,
            @Value("${lorlevik.monitoring.heap-warn-pct:90}") int heapWarnPct,
            @Value("${lorlevik.monitoring.disk-warn-free-mb:500}") int diskWarnFreeMb,
            @Value("${lorlevik.monitoring.disk-error-free-mb:100}") int diskErrorFreeMb
    ) {
        // Existence is checked only in snapshot, so a directory created later is picked up then.
        this.dataDir = new File(dataDir);
        this.heapWarnPct = heapWarnPct;
        this.diskWarnFreeMb = diskWarnFreeMb;
        this.diskErrorFreeMb = diskErrorFreeMb;
    }

    /** Zrzut zasobów w chwili wywołania. */
    public SystemMetrics snapshot() {
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

        long heapMax = mem.getHeapMemoryUsage().getMax();
        // getMax returns -1 when the heap limit is undefined, which would give a meaningless max.
        if (heapMax <= 0) heapMax = Runtime.getRuntime().maxMemory(); // niezdefiniowane → limit z Runtime

        Double cpu = null;
        // CPU load exists only on this subtype; on any other bean cpu stays null.
        if (os instanceof com.sun.management.OperatingSystemMXBean sun) {
            double load = sun.getProcessCpuLoad(); // 0..1, ujemne gdy jeszcze nieznane
            // A fraction like 0.12345 becomes 12.345, then rounds to 12.35.
            cpu = load < 0 ? null : round(load * 100.0);
        }

        double load1m = os.getSystemLoadAverage();

        // A missing data directory falls back to the working directory's volume.
        File disk = dataDir.exists() ? dataDir : new File(".");
        // Zero total space means the volume is unknown, so both disk fields become null.
        long total = disk.getTotalSpace();

        return new SystemMetrics(
                ManagementFactory.getRuntimeMXBean().getUptime() / 1000,
                mem.getHeapMemoryUsage().getUsed() / MB,
                heapMax / MB,
                cpu,
                load1m < 0 ? null : round(load1m),
                total <= 0 ? null : disk.getUsableSpace() / MB,
                total <= 0 ? null : total / MB,
                ManagementFactory.getThreadMXBean().getThreadCount()
        );
    }

    /**
     * Próg — wolne miejsce na dysku sprawdzane przed zużyciem sterty.
     * Brak danych (null) nie daje ostrzeżenia.
     */
    public HealthcheckStatus evaluate(SystemMetrics m) {
        // Disk comes first, so low disk space reports ERROR even when the heap would also warn.
        if (m.diskFreeMb() != null && m.diskFreeMb() < diskErrorFreeMb) return HealthcheckStatus.ERROR;
        if (m.diskFreeMb() != null && m.diskFreeMb() < diskWarnFreeMb) return HealthcheckStatus.WARN;
        // Cross-multiplied to avoid integer division: used 900, max 1000, threshold 90 gives 90000
        // >= 90000, so WARN.
        if (m.heapMaxMb() > 0 && m.heapUsedMb() * 100 >= heapWarnPct * m.heapMaxMb()) return HealthcheckStatus.WARN;
        return HealthcheckStatus.OK;
    }

    private static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
