/*
 * Turns Linux host state into samples by reading files under configurable proc and sys roots, plus
 * java.io.File size calls for a configured mount list. collect runs eleven sections in a fixed
 * order, each through run(), which discards any Exception. A section that fails part-way therefore
 * keeps the samples it already added, and the remaining sections still run. The cgroup section
 * finds the process's unified cgroup path in proc/self/cgroup and reads its files under
 * sys/fs/cgroup. Its readLong and keyed helpers swallow their own errors, so one missing cgroup
 * file does not stop the others.
 */
package pl.lorlevik.logger.monitoring;

import static pl.lorlevik.logger.monitoring.PrometheusRemoteWrite.sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads host OS / hardware state from {@code /proc}, {@code /sys} and a few {@link File} calls — each entry point is a
 * memory read or a tiny pseudo-file, no process spawns. Every block is best-effort and skipped when its source is
 * missing; any parse error kills only that block.
 */
final class HostMetricsCollector {

    /**
     * A fixed clock-tick rate used to turn /proc/stat ticks into seconds, for example 12345 ticks
     * become 123.45 s.
     */
    private static final double USER_HZ = 100.0;

    /**
     * Index i names the column at p[i + 1], the first position after the "cpu" label.
     */
    private static final String[] CPU_MODES = {"user", "nice", "system", "idle", "iowait", "irq", "softirq", "steal"};

    /** Pi firmware {@code get_throttled} bits, [condition, now-bit, since-boot-bit]. */
    private static final String[][] THROTTLE_BITS = {
            {"under_voltage", "0", "16"},
            {"freq_capped", "1", "17"},
            {"throttled", "2", "18"},
            {"soft_temp_limit", "3", "19"}
    };

    private final Path procRoot;
    private final Path sysRoot;
    /**
     * Each entry is checked with java.io.File and becomes the value of the mount label.
     */
    private final List<String> mounts;

    HostMetricsCollector(Path procRoot, Path sysRoot, List<String> mounts) {
        this.procRoot = procRoot;
        this.sysRoot = sysRoot;
        this.mounts = mounts;
    }

    List<PrometheusRemoteWrite.Sample> collect(Map<String, String> base) {
        List<PrometheusRemoteWrite.Sample> out = new ArrayList<>();
        run(() -> loadavg(out, base));
        run(() -> meminfo(out, base));
        run(() -> cpuStat(out, base));
        run(() -> uptime(out, base));
        run(() -> network(out, base));
        run(() -> wireless(out, base));
        run(() -> diskstats(out, base));
        run(() -> filesystems(out, base));
        run(() -> thermal(out, base));
        run(() -> throttled(out, base));
        run(() -> cgroup(out, base));
        return out;
    }

    private interface Section {

        void run() throws Exception;
    }

    private static void run(Section section) {
        try {
            section.run();
        } catch (Exception ignore) {
            // best-effort: missing/unreadable source must not fail the scrape
        }
    }

    private void loadavg(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        // Field 0, the one-minute average, is skipped, so only the five- and fifteen-minute values
        // are emitted.
        String[] p = Files.readString(procRoot.resolve("loadavg")).trim().split("\\s+");
        out.add(sample("lorlevik_system_load5", base, Double.parseDouble(p[1])));
        out.add(sample("lorlevik_system_load15", base, Double.parseDouble(p[2])));
    }

    private void meminfo(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        for (String line : Files.readAllLines(procRoot.resolve("meminfo"))) {
            // Lines look like "MemTotal: 1024 kB", and the kB value is multiplied by 1024, so 1024
            // becomes 1_048_576 bytes. A non-numeric value ends the whole section, though samples
            // already added remain.
            String[] p = line.split("\\s+");
            if (p.length < 2) {
                continue;
            }
            String name = switch (p[0]) {
                case "MemTotal:" -> "lorlevik_system_memory_total_bytes";
                case "MemAvailable:" -> "lorlevik_system_memory_available_bytes";
                case "MemFree:" -> "lorlevik_system_memory_free_bytes";
                case "SwapTotal:" -> "lorlevik_system_swap_total_bytes";
                case "SwapFree:" -> "lorlevik_system_swap_free_bytes";
                default -> null;
            };
            if (name != null) {
                out.add(sample(name, base, Long.parseLong(p[1]) * 1024.0));
            }
        }
    }

    private void cpuStat(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        for (String line : Files.readAllLines(procRoot.resolve("stat"))) {
            // The trailing space matches only the aggregate line and skips per-core lines such as
            // cpu0.
            if (!line.startsWith("cpu ")) {
                continue;
            }
            String[] p = line.trim().split("\\s+");
            // The loop stops at whichever runs out first, so a short line yields fewer modes and
            // columns beyond the eight named modes are ignored.
            for (int i = 0; i < CPU_MODES.length && i + 1 < p.length; i++) {
                out.add(sample("lorlevik_system_cpu_seconds_total", base, Long.parseLong(p[i + 1]) / USER_HZ,
                        "mode", CPU_MODES[i]));
            }
            return;
        }
    }

    private void uptime(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        String[] p = Files.readString(procRoot.resolve("uptime")).trim().split("\\s+");
        out.add(sample("lorlevik_system_uptime_seconds", base, Double.parseDouble(p[0])));
    }

    private void network(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        for (String line : Files.readAllLines(procRoot.resolve("net/dev"))) {
            // The header lines of net/dev contain no colon and are skipped here.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String iface = line.substring(0, colon).trim();
            if (iface.equals("lo")) {
                continue; // skip loopback
            }
            String[] f = line.substring(colon + 1).trim().split("\\s+");
            // Sixteen counters are expected: fields 0–7 are receive and 8–15 are transmit, each
            // group starting with bytes, packets, errors and drops.
            if (f.length < 16) {
                continue;
            }
            out.add(sample("lorlevik_system_network_receive_bytes_total", base, Double.parseDouble(f[0]), "interface", iface));
            out.add(sample("lorlevik_system_network_receive_errors_total", base, Double.parseDouble(f[2]), "interface", iface));
            out.add(sample("lorlevik_system_network_receive_drops_total", base, Double.parseDouble(f[3]), "interface", iface));
            out.add(sample("lorlevik_system_network_transmit_bytes_total", base, Double.parseDouble(f[8]), "interface", iface));
            out.add(sample("lorlevik_system_network_transmit_errors_total", base, Double.parseDouble(f[10]), "interface", iface));
            out.add(sample("lorlevik_system_network_transmit_drops_total", base, Double.parseDouble(f[11]), "interface", iface));
        }
    }

    private void wireless(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        for (String line : Files.readAllLines(procRoot.resolve("net/wireless"))) {
            int colon = line.indexOf(':');
            // Lines without a colon are skipped, and so are the two header lines starting with
            // Inter- or face.
            if (colon < 0 || line.trim().startsWith("Inter-") || line.trim().startsWith("face")) {
                continue;
            }
            String iface = line.substring(0, colon).trim();
            // Fields are status, link quality, then signal level, and values may carry a trailing
            // dot, so "70." becomes 70.0 and "-40." becomes -40.0.
            String[] f = line.substring(colon + 1).trim().split("\\s+");
            if (f.length < 3) {
                continue;
            }
            out.add(sample("lorlevik_system_wifi_link_quality", base, parseDot(f[1]), "interface", iface));
            out.add(sample("lorlevik_system_wifi_signal_dbm", base, parseDot(f[2]), "interface", iface));
        }
    }

    private static double parseDot(String v) {
        // At most one trailing dot is stripped before parsing.
        return Double.parseDouble(v.endsWith(".") ? v.substring(0, v.length() - 1) : v);
    }

    private void diskstats(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        for (String line : Files.readAllLines(procRoot.resolve("diskstats"))) {
            String[] f = line.trim().split("\\s+");
            // The name pattern keeps whole disks only, so partitions such as mmcblk0p1, sda1 and
            // nvme0n1p1 fail to match, as do loop devices. Name is field 2, reads 3, sectors read
            // 5, writes 7, sectors written 9, and I/O milliseconds 12.
            if (f.length < 14 || !f[2].matches("mmcblk\\d+|sd[a-z]+|nvme\\d+n\\d+|vd[a-z]+")) {
                continue;
            }
            String disk = f[2];
            out.add(sample("lorlevik_system_disk_reads_total", base, Double.parseDouble(f[3]), "disk", disk));
            // Sectors are counted as 512 bytes each, so 2048 sectors become 1_048_576 bytes.
            out.add(sample("lorlevik_system_disk_read_bytes_total", base, Double.parseDouble(f[5]) * 512, "disk", disk));
            out.add(sample("lorlevik_system_disk_writes_total", base, Double.parseDouble(f[7]), "disk", disk));
            out.add(sample("lorlevik_system_disk_written_bytes_total", base, Double.parseDouble(f[9]) * 512, "disk", disk));
            // Milliseconds spent doing I/O are converted to seconds.
            out.add(sample("lorlevik_system_disk_io_time_seconds_total", base, Double.parseDouble(f[12]) / 1000.0, "disk", disk));
        }
    }

    private void filesystems(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) {
        for (String mount : mounts) {
            File f = new File(mount);
            // A nonexistent path reports a total of 0, so both the existence check and the
            // positive-size check skip it.
            long total = f.getTotalSpace();
            if (!f.exists() || total <= 0) {
                continue;
            }
            out.add(sample("lorlevik_system_filesystem_size_bytes", base, total, "mount", mount));
            // Usable space is the space available to this JVM, which can be less than the raw free
            // space.
            out.add(sample("lorlevik_system_filesystem_free_bytes", base, f.getUsableSpace(), "mount", mount));
        }
    }

    private void thermal(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        Path root = sysRoot.resolve("class/thermal");
        if (!Files.isDirectory(root)) {
            return;
        }
        // Only entries matching thermal_zone* are read, and each zone has its own try block.
        try (DirectoryStream<Path> zones = Files.newDirectoryStream(root, "thermal_zone*")) {
            for (Path zone : zones) {
                try {
                    // Values are in millidegrees, so 48312 becomes 48.312 °C. The zone label comes
                    // from the type file, or falls back to the directory name.
                    double celsius = Long.parseLong(Files.readString(zone.resolve("temp")).trim()) / 1000.0;
                    String type = Files.exists(zone.resolve("type"))
                            ? Files.readString(zone.resolve("type")).trim() : zone.getFileName().toString();
                    out.add(sample("lorlevik_system_temperature_celsius", base, celsius, "zone", type));
                } catch (Exception ignore) {
                    // one bad zone must not drop the rest
                }
            }
        }
    }

    private void throttled(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        Path file = sysRoot.resolve("devices/platform/soc/soc:firmware/get_throttled");
        // When the firmware file is absent, no throttle samples are emitted.
        if (!Files.exists(file)) {
            return;
        }
        String raw = Files.readString(file).trim();
        // Long.decode needs the 0x prefix, so it is added when missing. For example, "50005"
        // becomes 0x50005, which sets bits 0, 2, 16 and 18: under_voltage and throttled are 1 for
        // both "now" and "since_boot".
        long flags = Long.decode(raw.startsWith("0x") ? raw : "0x" + raw);
        for (String[] bit : THROTTLE_BITS) {
            // Each condition emits two series that differ only in the state label.
            out.add(sample("lorlevik_system_throttle", base, (flags >> Integer.parseInt(bit[1])) & 1, "condition", bit[0], "state", "now"));
            out.add(sample("lorlevik_system_throttle", base, (flags >> Integer.parseInt(bit[2])) & 1, "condition", bit[0], "state", "since_boot"));
        }
    }

    private void cgroup(List<PrometheusRemoteWrite.Sample> out, Map<String, String> base) throws IOException {
        // The last line starting "0::" wins. If none exists, the section ends with nothing
        // emitted.
        String path = null;
        for (String line : Files.readAllLines(procRoot.resolve("self/cgroup"))) {
            if (line.startsWith("0::")) {
                path = line.substring(3).trim();
            }
        }
        if (path == null) {
            return;
        }
        // String concatenation is used because the path starts with "/", and Path.resolve with an
        // absolute path would discard sysRoot. For example, "/system.slice/app.service" becomes
        // sysRoot/fs/cgroup/system.slice/app.service.
        Path dir = sysRoot.resolve("fs/cgroup" + path);
        if (!Files.isDirectory(dir)) {
            return;
        }

        readLong(dir.resolve("memory.current"), v -> out.add(sample("lorlevik_cgroup_memory_current_bytes", base, v)));
        // An unlimited limit reads "max" and produces no sample.
        readLong(dir.resolve("memory.max"), v -> out.add(sample("lorlevik_cgroup_memory_max_bytes", base, v)));
        readLong(dir.resolve("pids.current"), v -> out.add(sample("lorlevik_cgroup_pids", base, v)));
        keyed(dir.resolve("memory.events"), (k, v) -> {
            if (k.equals("oom_kill")) {
                out.add(sample("lorlevik_cgroup_oom_kills_total", base, v));
            } else if (k.equals("oom")) {
                out.add(sample("lorlevik_cgroup_oom_events_total", base, v));
            }
        });
        keyed(dir.resolve("cpu.stat"), (k, v) -> {
            if (k.equals("usage_usec")) {
                // Microseconds are converted to seconds, so 2_500_000 becomes 2.5.
                out.add(sample("lorlevik_cgroup_cpu_usage_seconds_total", base, v / 1_000_000.0));
            } else if (k.equals("nr_throttled")) {
                out.add(sample("lorlevik_cgroup_cpu_throttled_periods_total", base, v));
            }
        });
    }

    /**
     * A missing file, the literal "max" or an unparseable value all emit nothing.
     */
    private static void readLong(Path file, LongConsumer consumer) {
        try {
            String s = Files.readString(file).trim();
            if (!s.equals("max")) {
                consumer.accept(Long.parseLong(s));
            }
        } catch (Exception ignore) {
            // file absent or unreadable
        }
    }

    private interface LongConsumer {

        void accept(long value);
    }

    private interface KeyedConsumer {

        void accept(String key, long value);
    }

    /**
     * Only lines with exactly two tokens are passed on. A non-numeric value stops the rest of that
     * file, but keeps the samples already emitted.
     */
    private static void keyed(Path file, KeyedConsumer consumer) {
        try {
            for (String line : Files.readAllLines(file)) {
                String[] p = line.trim().split("\\s+");
                if (p.length == 2) {
                    consumer.accept(p[0], Long.parseLong(p[1]));
                }
            }
        } catch (Exception ignore) {
            // file absent or unreadable
        }
    }
}
