/*
 * Tells systemd the service is ready and keeps its watchdog fed by running the systemd-notify
 * command. The constructor decides once, from the WATCHDOG_USEC and NOTIFY_SOCKET environment
 * variables, whether systemd is present. Without them no thread is created and every notification
 * is skipped. When the application is ready it sends READY=1 and WATCHDOG=1, then repeats
 * WATCHDOG=1 on one daemon thread until shutdown stops it.
 */
package pl.lorlevik.logger.service;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Powiadamia systemd o gotowości i utrzymuje watchdog przy życiu.
 */
@Service
public class SystemdNotifyService {

    private static final Logger log = LoggerFactory.getLogger(SystemdNotifyService.class);

    private final boolean underSystemd;
    private final long intervalMs;
    private final ScheduledExecutorService watchdogExecutor;

    public SystemdNotifyService(
            @Value("${app.systemd.watchdog-interval-ms:5000}") long intervalMs
    ) {
        String watchdogUsec = System.getenv("WATCHDOG_USEC");
        String notifySocket = System.getenv("NOTIFY_SOCKET");
        // Either variable being non-blank is enough.
        this.underSystemd = (watchdogUsec != null && !watchdogUsec.isBlank())
                || (notifySocket != null && !notifySocket.isBlank());
        // Intervals under one second are raised; for example, 500 becomes 1000 ms.
        this.intervalMs = Math.max(1000L, intervalMs);
        this.watchdogExecutor = underSystemd
                ? Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "systemd-watchdog");
                    // A daemon thread never keeps the JVM from exiting.
                    t.setDaemon(true);
                    return t;
                })
                : null;
        if (underSystemd) {
            // Logs only whether each variable is set, not its value.
            log.info(
                    "systemd notify aktywny (WATCHDOG_USEC={}, NOTIFY_SOCKET={}, interval={}ms)",
                    watchdogUsec != null,
                    notifySocket != null,
                    this.intervalMs
            );
        }
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        notifySystemd("READY=1");
        notifySystemd("WATCHDOG=1");
        if (watchdogExecutor != null) {
            // The first periodic ping comes one interval after the immediate WATCHDOG=1.
            watchdogExecutor.scheduleAtFixedRate(
                    () -> notifySystemd("WATCHDOG=1"),
                    intervalMs,
                    intervalMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    @PreDestroy
    void shutdown() {
        if (watchdogExecutor != null) {
            // Interrupts a ping in progress and cancels further ones.
            watchdogExecutor.shutdownNow();
        }
    }

    private void notifySystemd(String state) {
        if (!underSystemd) {
            return;
        }
        try {
            // The pid option names this JVM process as the sender of the state.
            String pid = Long.toString(ProcessHandle.current().pid());
            Process process = new ProcessBuilder("/usr/bin/systemd-notify", "--pid=" + pid, state)
                    .redirectErrorStream(true)
                    .start();
            // Waits at most two seconds and kills a hung command. Timeouts, nonzero exit codes and
            // exceptions only log a warning, so a failed ping never reaches the caller.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.warn("systemd-notify {} timeout (pid={})", state, pid);
            } else if (process.exitValue() != 0) {
                log.warn("systemd-notify {} zakończył się kodem {} (pid={})", state, process.exitValue(), pid);
            }
        } catch (Exception e) {
            log.warn("systemd-notify {} nieudane: {}", state, e.toString());
        }
    }
}
