/*
 * Decides whether the system clock can be relied on for TLS. It accepts NTP synchronization, as
 * reported by timedatectl outside Windows, or else a current time at or after a fixed cutoff.
 * waitUntilReadyForTls polls this check until a deadline. statusLabel turns the outcome into a log
 * string, reusing the NTP result cached by isNtpSynchronized.
 */
package pl.lorlevik.logger.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.util.HostOs;

/**
 * Wykrywa stan zegara systemowego potrzebny do bezpiecznego chmurowego TLS.
 */
@Service
public class SystemTimeService {

    private static final Logger log = LoggerFactory.getLogger(SystemTimeService.class);
    /** 2024-01-01 — wcześniejsza data oznacza nieustawiony zegar. */
    private static final long MIN_SANE_EPOCH_MS =
            Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();

    /** Ostatni odczytany status synchronizacji NTP. */
    private final AtomicReference<Boolean> lastNtpSynced = new AtomicReference<>(null);

    public boolean isReadyForTls() {
        if (isNtpSynchronized()) {
            return true;
        }
        // Bez synchronizacji NTP wystarczy zegar z wiarygodną datą.
        return clockLooksSane();
    }

    public boolean isNtpSynchronized() {
        // On Windows no NTP query is made; the cutoff check stands in and is cached the same way.
        if (HostOs.isWindows()) {
            boolean sane = clockLooksSane();
            lastNtpSynced.set(sane);
            return sane;
        }
        try {
            // stderr is merged, so an error message is read as the value and fails the yes check.
            Process process = new ProcessBuilder("/usr/bin/timedatectl", "show", "-p", "NTPSynchronized", "--value")
                    .redirectErrorStream(true)
                    .start();
            String value;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                value = reader.readLine();
            }
            // A timeout counts as not synchronized, and the process is killed.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                lastNtpSynced.set(false);
                return false;
            }
            // Only a first line equal to yes, ignoring case and surrounding whitespace, counts as
            // synchronized.
            boolean synced = value != null && "yes".equalsIgnoreCase(value.trim());
            lastNtpSynced.set(synced);
            return synced;
        } catch (Exception e) {
            log.debug("Nie udało się odczytać NTPSynchronized: {}", e.getMessage());
            lastNtpSynced.set(false);
            return false;
        }
    }

    /** Bieżący czas zegara systemowego. */
    public Instant currentTime() {
        return Instant.now();
    }

    public boolean clockLooksSane() {
        return System.currentTimeMillis() >= MIN_SANE_EPOCH_MS;
    }

    /** ntp-synced / clock-sane / clock-invalid — do logów. */
    public String statusLabel() {
        // A cached true short-circuits. Otherwise timedatectl is queried again, which refreshes
        // the cache.
        if (Boolean.TRUE.equals(lastNtpSynced.get()) || isNtpSynchronized()) {
            return "ntp-synced";
        }
        if (clockLooksSane()) {
            return "clock-sane";
        }
        return "clock-invalid";
    }

    public boolean waitUntilReadyForTls(long maxWaitMs, long pollMs) {
        // A negative maxWaitMs becomes zero, so the clock is checked once. Example: maxWaitMs 5000
        // and pollMs 2000 sleep roughly 2000, 2000 and 1000 ms, then give up.
        long deadline = System.currentTimeMillis() + Math.max(0, maxWaitMs);
        while (!isReadyForTls()) {
            long now = System.currentTimeMillis();
            if (now >= deadline) {
                log.warn("Czas systemowy niegotowy do TLS (status={})", statusLabel());
                return false;
            }
            try {
                // Each sleep is capped at the time left and lasts at least 1 ms.
                Thread.sleep(Math.min(pollMs, Math.max(1, deadline - now)));
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports not ready.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
