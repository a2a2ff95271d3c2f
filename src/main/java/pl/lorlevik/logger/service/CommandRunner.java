package pl.lorlevik.logger.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.util.HostOs;

@Component
public class CommandRunner {

    private static final Logger log = LoggerFactory.getLogger(CommandRunner.class);
    /** Number of trailing output lines replayed at WARN when a command fails. */
    private static final int FAIL_TAIL_LINES = 12;
    /** Conventional exit code for "command not found" — returned when host commands are skipped. */
    static final int SKIPPED_EXIT = 127;

    private final boolean hostCommandsEnabled;

    @Autowired
    public CommandRunner(@Value("${app.host-commands.enabled:true}") boolean configured) {
        this(configured, false);
    }

    /** Test hook: bypass the Windows guard so the skip branch is exercisable anywhere. */
    static CommandRunner forTests(boolean hostCommandsEnabled) {
        return new CommandRunner(hostCommandsEnabled, true);
    }

    private CommandRunner(boolean hostCommandsEnabled, boolean ignoreOsCheck) {
        // Host commands are not run on Windows: force the disabled (skip) path there
        // regardless of config, unless the OS check is ignored.
        this.hostCommandsEnabled = ignoreOsCheck
                ? hostCommandsEnabled
                : hostCommandsEnabled && !HostOs.isWindows();
    }

    /** True when commands actually run on the host (not Windows + enabled). */
    public boolean hostCommandsEnabled() {
        return hostCommandsEnabled;
    }

    /**
     * No stdin and no argv redaction.
     */
    public CommandResult run(List<String> command, String logPrefix, long timeoutMinutes) throws IOException, InterruptedException {
        return run(command, logPrefix, timeoutMinutes, null, Set.of());
    }

    public CommandResult run(
            List<String> command, String logPrefix, long timeoutMinutes, byte[] stdinBytes) throws IOException, InterruptedException {
        return run(command, logPrefix, timeoutMinutes, stdinBytes, Set.of());
    }

    /**
     * Runs a host command. {@code redactArgIndexes} lists argv positions masked as {@code ***}
     * in the log.
     *
     * <p>Output is captured and returned in {@link CommandResult#output()}. Routine polling
     * commands (nmcli/mmcli/timedatectl show) log the command line at DEBUG; everything else at
     * INFO. On a non-zero exit the tail of the output is replayed at WARN.
     */
    public CommandResult run(
            List<String> command,
            String logPrefix,
            long timeoutMinutes,
            byte[] stdinBytes,
            Set<Integer> redactArgIndexes) throws IOException, InterruptedException {
        String formatted = formatForLog(command, redactArgIndexes);
        boolean probe = isRoutineProbe(command);
        boolean keepStdout = keepStdoutAtInfo(command);

        // Host commands disabled: don't spawn a process.
        if (!hostCommandsEnabled) {
            log.debug("Pomijam polecenie hosta: {}", formatted);
            // Skips return 127 with no output; hostCommandsEnabled() tells a skip apart from a
            // real command-not-found.
            return new CommandResult(SKIPPED_EXIT, List.of());
        }

        // Routine polling probes stay at DEBUG; other commands are logged at INFO.
        if (probe) {
            log.debug("Uruchamiam: {}", formatted);
        } else {
            log.info("Uruchamiam: {}", formatted);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        // Stderr is merged into stdout so the single reader thread drains both; an undrained
        // stderr pipe could otherwise block the child.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        if (stdinBytes != null) {
            // Closing after the write gives the child EOF on stdin.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(stdinBytes);
                stdin.flush();
            }
        } else {
            // No stdin to send — close it so the child sees EOF instead of an open pipe.
            process.getOutputStream().close();
        }
        List<String> output = new ArrayList<>();
        // Virtual thread: blocking readLine() must not occupy a platform thread.
        Thread reader = Thread.ofVirtual().name("cmd-stdout-" + logPrefix).start(() -> {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // The list is shared with the calling thread, which may copy it while this
                    // reader is still adding after a timed-out join.
                    synchronized (output) {
                        output.add(line);
                    }
                    // Stdout of apt/factory-reset commands is logged at INFO, everything else at DEBUG.
                    if (keepStdout) {
                        log.info("[{}] {}", logPrefix, line);
                    } else {
                        log.debug("[{}] {}", logPrefix, line);
                    }
                }
            } catch (IOException e) {
                log.debug("Koniec odczytu stdout dla {}: {}", logPrefix, e.toString());
            }
        });
        // A timeoutMinutes of 0 or less times out at once unless the process has already exited.
        boolean finished = process.waitFor(timeoutMinutes, TimeUnit.MINUTES);
        if (!finished) {
            process.destroyForcibly();
            // destroyForcibly does not wait for exit; the bounded join gives the reader up to 2 s
            // to collect what is left. The exit code is reported as -1.
            reader.join(2000);
            // Timeout: log at ERROR and return the output read so far.
            log.error("Proces przekroczył limit czasu: {}", formatted);
            synchronized (output) {
                return new CommandResult(-1, List.copyOf(output));
            }
        }
        // The join is bounded at 2 s; if the reader is still running, the result holds only the
        // lines read so far.
        reader.join(2000);
        synchronized (output) {
            int exit = process.exitValue();
            // On failure, replay the output tail at WARN.
            if (exit != 0) {
                log.warn("Polecenie zakończone kodem {} ({}): {}", exit, logPrefix, formatted);
                // With 30 output lines, indexes 18 to 29 are replayed; with fewer than 12, all
                // lines are.
                int from = Math.max(0, output.size() - FAIL_TAIL_LINES);
                for (int i = from; i < output.size(); i++) {
                    log.warn("[{}] {}", logPrefix, output.get(i));
                }
            }
            return new CommandResult(exit, List.copyOf(output));
        }
    }

    /** Renders {@code command} with {@code ***} placed at any redacted argv indexes. Visible for tests. */
    static String formatForLog(List<String> command, Set<Integer> redactArgIndexes) {
        if (command == null || command.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < command.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Indexes are argv positions, where 0 is the program itself; a null set redacts
            // nothing.
            if (redactArgIndexes != null && redactArgIndexes.contains(i)) {
                sb.append("***");
            } else {
                sb.append(command.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * True for routine polling probes: any argument whose basename is {@code nmcli} or
     * {@code mmcli}, or {@code timedatectl} followed by {@code show}. Visible for tests.
     */
    static boolean isRoutineProbe(List<String> command) {
        if (command == null || command.isEmpty()) {
            return false;
        }
        // timedatectl must come before show: "timedatectl show" matches, "show timedatectl" does
        // not. Any argument counts, so "sudo nmcli ..." is a probe too.
        boolean timedatectlShow = false;
        for (String arg : command) {
            String base = basename(arg).toLowerCase(Locale.ROOT);
            if ("nmcli".equals(base) || "mmcli".equals(base)) {
                return true;
            }
            if ("timedatectl".equals(base)) {
                timedatectlShow = true;
            }
            if (timedatectlShow && "show".equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for commands whose stdout is logged line by line at INFO: any argument whose basename
     * is {@code apt}, starts with {@code apt-}, or is {@code factory-reset}. Visible for tests.
     */
    static boolean keepStdoutAtInfo(List<String> command) {
        if (command == null) {
            return false;
        }
        for (String arg : command) {
            String base = basename(arg).toLowerCase(Locale.ROOT);
            // The prefix covers apt-get, apt-cache and similar; a bare "apt" needs the exact
            // check.
            if (base.startsWith("apt-") || base.equals("factory-reset") || base.equals("apt")) {
                return true;
            }
        }
        return false;
    }

    private static String basename(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        // Both separators are handled: "/usr/bin/nmcli" gives "nmcli", and "C:\tools\apt.exe"
        // gives "apt.exe", which does not equal "apt".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public record CommandResult(int exitCode, List<String> output) {
    }
}
