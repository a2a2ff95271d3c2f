/*
 * Gathers health readings for the running JVM and its process and turns them into labelled
 * Prometheus samples. collect calls one private helper per area in a fixed order, and each helper
 * appends to the same list. Every sample receives its own copy of the caller's base labels through
 * PrometheusRemoteWrite.sample. procRoot is the only instance state, and only the process step
 * reads it. Each call re-reads the management beans, and nothing is cached between calls.
 */
package pl.lorlevik.logger.monitoring;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Own-process JVM health from {@code java.lang.management} plus the
 * {@code com.sun.management} HotSpot extensions (process CPU time via
 * {@code getProcessCpuTime()}, file-descriptor counts via
 * {@link UnixOperatingSystemMXBean}). Emitted under {@code lorlevik_jvm_*} /
 * {@code lorlevik_process_*}.
 */
final class JvmMetricsCollector {

    /**
     * Root that self/status is resolved against; process() is the only reader, so a different root
     * changes where the RSS figure comes from and affects nothing else.
     */
    private final Path procRoot;

    JvmMetricsCollector(Path procRoot) {
        this.procRoot = procRoot;
    }

    /**
     * The output order follows the call order below: memory series first, process series last. A
     * helper that adds nothing leaves no gap.
     */
    List<PrometheusRemoteWrite.Sample> collect(Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> s = new ArrayList<>();
        memory(s, base);
        gc(s, base);
        threads(s, base);
        classes(s, base);
        buffers(s, base);
        process(s, base);
        return s;
    }

    /**
     * Heap and non-heap totals come first, labelled by area, followed by one used figure per
     * memory pool, labelled by the pool's name.
     */
    private static void memory(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base) {
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        usage(s, base, "heap", mem.getHeapMemoryUsage());
        usage(s, base, "nonheap", mem.getNonHeapMemoryUsage());
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            MemoryUsage u = pool.getUsage();
            // getUsage returns null for a pool that is no longer valid, so such a pool contributes
            // no series instead of failing the loop.
            if (u == null) continue;
            s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_memory_pool_used_bytes", base,
                    u.getUsed(), "pool", pool.getName()));
            // getMax is -1 when the pool has no defined limit, so the max series is only exported
            // for a positive limit rather than as a negative byte count.
            if (u.getMax() > 0) {
                s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_memory_pool_max_bytes", base,
                        u.getMax(), "pool", pool.getName()));
            }
        }
    }

    private static void usage(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base,
                              String area, MemoryUsage u) {
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_memory_used_bytes", base,
                u.getUsed(), "area", area));
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_memory_committed_bytes", base,
                u.getCommitted(), "area", area));
        // Same rule as for pools: an undefined (-1) area maximum is left out.
        if (u.getMax() > 0) {
            s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_memory_max_bytes", base,
                    u.getMax(), "area", area));
        }
    }

    private static void gc(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base) {
        // Each collector yields a count and a pause total labelled by its name; e.g. 2500 ms of
        // collection time becomes 2.5 seconds.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gc.getCollectionCount() < 0) continue; // invalid / undefined
            s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_gc_collections_total", base,
                    gc.getCollectionCount(), "gc", gc.getName()));
            // getCollectionTime() is cumulative milliseconds → seconds.
            s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_gc_pause_seconds_total", base,
                    gc.getCollectionTime() / 1000.0, "gc", gc.getName()));
        }
    }

    private static void threads(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base) {
        ThreadMXBean t = ManagementFactory.getThreadMXBean();
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_threads_live", base, t.getThreadCount()));
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_threads_daemon", base, t.getDaemonThreadCount()));
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_threads_peak", base, t.getPeakThreadCount()));
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_threads_started_total", base,
                t.getTotalStartedThreadCount()));
        long[] deadlocked = t.findDeadlockedThreads(); // null when none
        // Exported as a count, so the null case reads as 0 deadlocked threads.
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_threads_deadlocked", base,
                deadlocked == null ? 0 : deadlocked.length));
    }

    private static void classes(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base) {
        ClassLoadingMXBean c = ManagementFactory.getClassLoadingMXBean();
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_classes_loaded", base, c.getLoadedClassCount()));
        // Unlike the loaded gauge above, this keeps counting classes that were later unloaded.
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_classes_loaded_total", base,
                c.getTotalLoadedClassCount()));
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_classes_unloaded_total", base,
                c.getUnloadedClassCount()));
    }

    private static void buffers(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base) {
        // Each buffer pool the platform reports gets a used and a capacity series, labelled by
        // pool name.
        for (BufferPoolMXBean b : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_buffer_pool_used_bytes", base,
                    b.getMemoryUsed(), "pool", b.getName()));
            s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_buffer_pool_capacity_bytes", base,
                    b.getTotalCapacity(), "pool", b.getName()));
        }
    }

    /**
     * Not static like the other helpers, because it reads procRoot.
     */
    private void process(List<PrometheusRemoteWrite.Sample> s, Map<String, String> base) {
        s.add(PrometheusRemoteWrite.sample("lorlevik_jvm_available_processors", base,
                Runtime.getRuntime().availableProcessors()));
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // On a platform bean without the com.sun.management extension, the CPU series is simply
        // absent.
        if (os instanceof com.sun.management.OperatingSystemMXBean sun) {
            long cpuNanos = sun.getProcessCpuTime();
            // getProcessCpuTime returns -1 when unsupported; e.g. 3500000000 ns exports as 3.5
            // seconds.
            if (cpuNanos >= 0) {
                s.add(PrometheusRemoteWrite.sample("lorlevik_process_cpu_seconds_total", base,
                        cpuNanos / 1e9));
            }
        }
        // File-descriptor counts exist only on the Unix flavour of the bean, so other platforms
        // skip both series.
        if (os instanceof UnixOperatingSystemMXBean unix) {
            s.add(PrometheusRemoteWrite.sample("lorlevik_process_open_fds", base,
                    unix.getOpenFileDescriptorCount()));
            s.add(PrometheusRemoteWrite.sample("lorlevik_process_max_fds", base,
                    unix.getMaxFileDescriptorCount()));
        }
        // Resident set size from /proc/self/status ("VmRSS:   1234 kB"); skipped where unavailable.
        try {
            for (String line : Files.readAllLines(procRoot.resolve("self/status"))) {
                if (line.startsWith("VmRSS:")) {
                    // "VmRSS:   1234 kB" trims and splits into ["VmRSS:", "1234", "kB"], so
                    // parts[1] is 1234 and the export is 1263616 bytes; a malformed value throws
                    // and falls into the catch below.
                    String[] parts = line.trim().split("\\s+");
                    s.add(PrometheusRemoteWrite.sample("lorlevik_process_resident_memory_bytes", base,
                            Long.parseLong(parts[1]) * 1024.0));
                }
            }
        } catch (Exception ignored) {
            // no /proc (non-Linux) or unreadable: omit the RSS gauge
        }
    }
}
