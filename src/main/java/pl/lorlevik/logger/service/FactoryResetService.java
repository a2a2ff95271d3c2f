/*
 * Runs a privileged reset script on a background virtual thread, allowing only one run at a time.
 * startFactoryReset claims the running flag atomically and returns at once. The worker thread
 * waits 1.5 s, runs the script through CommandRunner with the configured timeout, and clears the
 * flag only on failure. isRunning exposes the same flag.
 */
package pl.lorlevik.logger.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FactoryResetService {

    private static final Logger log = LoggerFactory.getLogger(FactoryResetService.class);

    private final CommandRunner commandRunner;
    private final long commandTimeoutMinutes;
    /**
     * Shared between request threads and the worker thread. After a successful run it is never
     * cleared, so every later request is refused.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public FactoryResetService(
            CommandRunner commandRunner,
            @Value("${wifi.command.timeout-minutes:2}") long commandTimeoutMinutes
    ) {
        this.commandRunner = commandRunner;
        this.commandTimeoutMinutes = commandTimeoutMinutes;
    }

    /**
     * Startuje factory reset asynchronicznie, z krótkim opóźnieniem.
     */
    public boolean startFactoryReset() {
        // Among concurrent callers only one wins the compareAndSet. A false return means a reset
        // is already in progress or has already succeeded.
        if (!running.compareAndSet(false, true)) {
            log.info("Factory reset już trwa — pomijam kolejne żądanie");
            return false;
        }
        Thread.ofVirtual().name("factory-reset").start(() -> {
            try {
                Thread.sleep(1500);
                CommandRunner.CommandResult result = commandRunner.run(
                        List.of("sudo", "/opt/lorlevik-logger/bin/factory-reset"),
                        "factory-reset",
                        commandTimeoutMinutes
                );
                // A non-zero exit code releases the flag, so a new reset can be requested.
                if (result.exitCode() != 0) {
                    log.error("Factory reset zakończony błędem: {}", result.exitCode());
                    running.set(false);
                }
                // Po sukcesie flaga running pozostaje ustawiona.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Factory reset przerwany", e);
                running.set(false);
            } catch (Exception e) {
                log.error("Nie udało się uruchomić factory reset", e);
                running.set(false);
            }
        });
        // True only means the worker thread was started, not that the reset succeeded.
        return true;
    }

    public boolean isRunning() {
        return running.get();
    }
}
