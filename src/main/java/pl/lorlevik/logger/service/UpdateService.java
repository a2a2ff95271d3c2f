/*
 * Tracks self-update work for the device: it checks APT for a newer package, installs it and
 * reboots, and holds all progress in atomic fields that any thread can read. Checks run after
 * startup, on a schedule, on demand or for a cloud report, and all of them go through
 * checkForUpdate into performAptCheck. An install runs asynchronously through
 * startInstallAndReboot, which checks again, runs the upgrade script and then moves the state to
 * rebooting, uptodate or failed. A marker file holding the reboot time in epoch seconds lets a
 * restarted service show a pending reboot again. status and availabilityStatus give copies of
 * these fields as ordered maps.
 */
package pl.lorlevik.logger.service;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);
    /** Kod wyjścia apt-self-upgrade oznaczający brak nowszej wersji. */
    private static final int EXIT_UP_TO_DATE = 10;

    private final DeviceIdService deviceIdService;
    private final DateTimeService dateTimeService;
    private final CommandRunner commandRunner;
    private final String appVersion;
    /**
     * File whose trimmed content is the planned reboot time in epoch seconds;
     * restorePendingRebootStatus reads it and rebootImmediately writes it.
     */
    private final Path rebootMarkerPath;

    /**
     * Guard shared by install and reboot: set on install start and left true through a scheduled
     * reboot, so a second install request is skipped.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Lets only one APT check run at a time; a check that arrives during another reuses the
     * earlier result instead of waiting.
     */
    private final AtomicBoolean checkRunning = new AtomicBoolean(false);
    /**
     * Takes the values idle, installing, rebooting, uptodate and failed, which are set in this
     * class and compared as plain strings.
     */
    private final AtomicReference<String> state = new AtomicReference<>("idle");
    private final AtomicReference<String> message = new AtomicReference<>("");
    private final AtomicReference<Long> finishedAtEpochMs = new AtomicReference<>(null);
    private final AtomicReference<Long> rebootAtEpochMs = new AtomicReference<>(null);
    private final AtomicBoolean updateAvailable = new AtomicBoolean(false);
    private final AtomicReference<String> installedPackageVersion = new AtomicReference<>("");
    private final AtomicReference<String> candidatePackageVersion = new AtomicReference<>("");
    private final AtomicReference<Long> lastCheckEpochMs = new AtomicReference<>(null);
    private final AtomicReference<String> lastCheckError = new AtomicReference<>("");
    /**
     * Zero means no cloud-report check is pending; otherwise it holds the epoch-millisecond time
     * of the last such check.
     */
    private final AtomicLong reportCheckedAt = new AtomicLong(0L);

    public UpdateService(
        DeviceIdService deviceIdService,
        DateTimeService dateTimeService,
        CommandRunner commandRunner,
        @Value("${app.version}") String appVersion,
        @Value("${lorlevik.data-dir:/opt/lorlevik-logger/data}") String dataDir
    ) {
        this.deviceIdService = deviceIdService;
        this.dateTimeService = dateTimeService;
        this.commandRunner = commandRunner;
        this.appVersion = appVersion;
        this.rebootMarkerPath = Path.of(dataDir, "update-reboot-at");
    }

    /**
     * Runs at bean creation, so a reboot planned before the service restarted is visible in status
     * from the first request.
     */
    @PostConstruct
    void restorePendingStatus() {
        restorePendingRebootStatus();
    }

    /** Przywraca status zaplanowanego restartu z pliku markera. */
    void restorePendingRebootStatus() {
        try {
            if (!Files.isRegularFile(rebootMarkerPath)) {
                return;
            }
            // A non-numeric content makes parseLong throw; the catch below logs it and leaves the
            // state as it was.
            String raw = Files.readString(rebootMarkerPath, StandardCharsets.UTF_8).trim();
            long rebootAtSec = Long.parseLong(raw);
            long rebootAtMs = rebootAtSec * 1000L;
            long now = System.currentTimeMillis();
            // Example: marker 1000 s with now at 998500 ms gives rebootAtMs 1000000, so (1500 +
            // 999) / 1000 = 2 s is shown; the ceiling division never shows 0 while the time is
            // still ahead.
            if (rebootAtMs > now) {
                state.set("rebooting");
                running.set(true);
                rebootAtEpochMs.set(rebootAtMs);
                long secondsLeft = Math.max(1, (rebootAtMs - now + 999) / 1000);
                message.set("Aktualizacja zainstalowana. Restart urządzenia za " + secondsLeft + " s…");
                log.info("Wykryto zaplanowany restart po aktualizacji (za {} s)", secondsLeft);
            } else {
                // A marker whose time has passed belongs to a reboot that already happened, so it
                // is removed rather than restored.
                Files.deleteIfExists(rebootMarkerPath);
            }
        } catch (Exception e) {
            log.warn("Nie udało się odczytać markera restartu po aktualizacji", e);
        }
    }

    /** Automatyczne sprawdzenie APT po starcie (z opóźnieniem 60 s). */
    @EventListener(ApplicationReadyEvent.class)
    public void checkOnStartup() {
        // A virtual thread keeps the ready event from blocking during the 60-second wait; an
        // interrupt during the sleep ends the check without running it.
        Thread.ofVirtual().name("update-check-startup").start(() -> {
            try {
                Thread.sleep(60_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (!dateTimeService.isConfigured()) {
                log.info("Setup nieukończony — pomijam automatyczne sprawdzanie aktualizacji");
                return;
            }
            checkForUpdate(false);
        });
    }

    /** Cykliczne sprawdzanie APT (domyślnie co 4 h). */
    @Scheduled(
        fixedDelayString = "${app.update.check-interval-ms:14400000}",
        initialDelayString = "300000"
    )
    public void scheduledUpdateCheck() {
        // Checked before the thread starts, so an unconfigured device does not even start a
        // thread; checkForUpdate(false) would skip as well.
        if (!dateTimeService.isConfigured()) {
            return;
        }
        Thread.ofVirtual().name("update-check-scheduled").start(() -> checkForUpdate(false));
    }

    /**
     * Sprawdza dostępność aktualizacji (apt).
     * @param force true = sprawdź także przy nieukończonym setupie
     */
    public Map<String, Object> checkForUpdate(boolean force) {
        if (!force && !dateTimeService.isConfigured()) {
            log.debug("Pomijam check update — setup w toku");
            return availabilityStatus();
        }
        // While an install is running, the install has already run its own check, so only the
        // stored result is returned.
        if (running.get() && "installing".equals(state.get())) {
            return availabilityStatus();
        }
        performAptCheck(force);
        return availabilityStatus();
    }

    /** Sprawdzenie APT na potrzeby raportu do chmury. */
    public void checkForCloudReport() {
        // Forced, so it runs even before setup is done; the timestamp is set even when the check
        // failed or was skipped.
        checkForUpdate(true);
        reportCheckedAt.set(System.currentTimeMillis());
    }

    /** Zwraca i zeruje znacznik czasu sprawdzenia do raportu. */
    public long takeCheckReport() {
        // Atomic read-and-clear, so each check time is handed to one report only.
        return reportCheckedAt.getAndSet(0);
    }

    /** Przywraca znacznik, o ile w międzyczasie nie ustawiono nowego. */
    public void restoreCheckReport(long checkedAt) {
        if (checkedAt > 0) {
            // compareAndSet with 0 keeps any newer time set by a check that finished after
            // takeCheckReport, so an older value never overwrites it.
            reportCheckedAt.compareAndSet(0, checkedAt);
        }
    }

    public String installedPackageVersion() {
        String v = installedPackageVersion.get();
        // Keeps callers from getting null, although the field starts as an empty string.
        return v == null ? "" : v;
    }

    private boolean performAptCheck(boolean logIfCurrent) {
        // The error code and the timestamp are still set, so availabilityStatus shows the check as
        // done and failed.
        if (!commandRunner.hostCommandsEnabled()) {
            log.debug("Pomijam check APT — komendy hosta wyłączone");
            lastCheckError.set("host-commands-disabled");
            lastCheckEpochMs.set(System.currentTimeMillis());
            return false;
        }
        if (!checkRunning.compareAndSet(false, true)) {
            // Reports success only when a finished check exists and it left no error; the
            // host-commands-disabled code counts as an error here.
            return lastCheckEpochMs.get() != null && lastCheckError.get().isBlank();
        }
        try {
            CommandRunner.CommandResult result =
                commandRunner.run(
                    List.of("sudo", "/opt/lorlevik-logger/bin/apt-check-update"),
                    "apt-check",
                    5L
                );
            if (result.exitCode() != 0) {
                lastCheckError.set("check exit " + result.exitCode());
                log.warn("Sprawdzanie aktualizacji zakończone kodem {}", result.exitCode());
                lastCheckEpochMs.set(System.currentTimeMillis());
                return false;
            }
            String installed = "";
            String candidate = "";
            boolean available = false;
            // Expects KEY=value lines, and a later duplicate key wins. For example,
            // INSTALLED=1.2.0, CANDIDATE=1.3.0 and AVAILABLE=1 give available true; any AVAILABLE
            // value other than 1 counts as false.
            for (String line : result.output()) {
                if (line.startsWith("INSTALLED=")) {
                    installed = line.substring("INSTALLED=".length()).trim();
                } else if (line.startsWith("CANDIDATE=")) {
                    candidate = line.substring("CANDIDATE=".length()).trim();
                } else if (line.startsWith("AVAILABLE=")) {
                    available = "1".equals(line.substring("AVAILABLE=".length()).trim());
                }
            }
            lastCheckError.set("");
            // When the script reports no installed version, the application version without
            // -SNAPSHOT is shown instead, for example 1.4.0-SNAPSHOT becomes 1.4.0.
            installedPackageVersion.set(installed.isBlank() ? stripSnapshot(appVersion) : installed);
            candidatePackageVersion.set(candidate);
            updateAvailable.set(available);
            lastCheckEpochMs.set(System.currentTimeMillis());
            if (available) {
                log.info(
                    "Dostępna aktualizacja: {} → {}",
                    installedPackageVersion.get(),
                    candidate
                );
            } else if (logIfCurrent) {
                log.info(
                    "Brak nowszej wersji (zainstalowana={}, kandydat={})",
                    installedPackageVersion.get(),
                    candidate
                );
            }
            return true;
        } catch (Exception e) {
            // Some exceptions carry no message, so the class name is stored instead, which keeps
            // the error field from being blank after a failure.
            lastCheckError.set(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            log.warn("Nie udało się sprawdzić aktualizacji: {}", lastCheckError.get());
            return false;
        } finally {
            // Runs on every path after the guard was taken, so a failed or thrown check never
            // blocks later checks.
            checkRunning.set(false);
        }
    }

    /**
     * Reads each field separately, so a check that finishes during the call can leave a mix of old
     * and new values in the map.
     */
    public Map<String, Object> availabilityStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("available", updateAvailable.get());
        out.put("installedVersion", installedPackageVersion.get());
        out.put("candidateVersion", candidatePackageVersion.get());
        out.put("checkedAtEpochMs", lastCheckEpochMs.get());
        out.put("checking", checkRunning.get());
        out.put("installing", "installing".equals(state.get()));
        out.put("error", lastCheckError.get());
        return out;
    }

    /**
     * Spring runs this on its task executor when it is called through the proxy, so the caller
     * returns before the install starts.
     */
    @Async
    public void runUpdateAsync() {
        startInstallAndReboot();
    }

    private void startInstallAndReboot() {
        // Guards against parallel installs. After a successful install "running" stays true until
        // reboot; it is cleared only by markUpToDate, on a non-zero, non-up-to-date exit, or when
        // the install fails with an error other than an interrupt.
        if (!running.compareAndSet(false, true)) {
            log.info("Aktualizacja już trwa — pomijam");
            return;
        }
        // Clears the results of an earlier run, so status does not show an old finish or reboot
        // time during this install.
        state.set("installing");
        message.set("Sprawdzanie aktualizacji…");
        finishedAtEpochMs.set(null);
        rebootAtEpochMs.set(null);
        try {
            // A failed check does not stop the install; only a successful check that finds no
            // update ends it early as up to date.
            boolean checkOk = performAptCheck(true);
            String installedVersion = installedPackageVersion.get();
            if (installedVersion == null || installedVersion.isBlank()) {
                installedVersion = stripSnapshot(appVersion);
            }
            if (checkOk && !updateAvailable.get()) {
                markUpToDate(installedVersion);
                return;
            }
            message.set("Instalowanie… Za chwilę restart urządzenia.");
            log.info(
                "Instalacja aktualizacji (urządzenie {}, {} → {})",
                deviceIdService.getDeviceId(),
                installedVersion,
                candidatePackageVersion.get()
            );
            CommandRunner.CommandResult result =
                commandRunner.run(
                    List.of("sudo", "/opt/lorlevik-logger/bin/apt-self-upgrade", "install"),
                    "apt-install",
                    30L
                );
            int exitCode = result.exitCode();
            if (exitCode == 0) {
                updateAvailable.set(false);
                // Loads the reboot time if a marker with a future time exists by now; otherwise
                // the state is set to rebooting with no countdown below.
                restorePendingRebootStatus();
                if (!"rebooting".equals(state.get())) {
                    state.set("rebooting");
                    message.set("Aktualizacja zainstalowana. Restart urządzenia…");
                }
                log.info("Instalacja zakończona — restart urządzenia zaplanowany");
            } else if (exitCode == EXIT_UP_TO_DATE || isUpToDateOutput(result.output())) {
                markUpToDate(installedVersion);
            } else {
                state.set("failed");
                String detail = lastMeaningfulLine(result.output());
                message.set(
                    detail.isBlank()
                        ? "Aktualizacja nieudana. Sprawdź połączenie z internetem i spróbuj ponownie."
                        : "Aktualizacja nieudana (kod " + exitCode + "): " + detail
                );
                // Releases the guard only on failure, so a user can retry; after success it stays
                // set until the reboot.
                running.set(false);
                log.error(
                    "apt-self-upgrade zakończone kodem {} — {}",
                    exitCode,
                    detail.isBlank() ? "(brak szczegółów)" : detail
                );
            }
        } catch (InterruptedException e) {
            // Przerwanie jest oczekiwane, gdy usługa zostaje zatrzymana w trakcie instalacji,
            // dlatego stan pozostaje "installing", a nie "failed".
            log.warn("Połączenie z instalacją przerwane (oczekiwane przy stopie usługi): {}", e.toString());
            // running stays true here, so no second install starts while the first may still be
            // running on the host.
            state.set("installing");
            message.set("Instalacja w toku. Panel chwilowo niedostępny…");
        } catch (Exception e) {
            // Any other error (e.g. the command could not be started) ends the install as failed
            // and releases the guard, so a later install or check can run.
            state.set("failed");
            message.set("Aktualizacja nieudana: " + e.getMessage());
            running.set(false);
            log.error("Instalacja aktualizacji nieudana", e);
        } finally {
            // Recorded on every outcome, including the early up-to-date return and an interrupt.
            finishedAtEpochMs.set(System.currentTimeMillis());
        }
    }

    /**
     * Also releases the running guard and clears the available flag, so a later check or install
     * can run.
     */
    private void markUpToDate(String installedVersion) {
        state.set("uptodate");
        message.set("Brak nowych aktualizacji. Zainstalowana wersja: " + installedVersion + ".");
        updateAvailable.set(false);
        running.set(false);
        log.info("Brak nowszej wersji w repozytorium APT ({})", installedVersion);
    }

    public Map<String, Object> status() {
        Long rebootAt = rebootAtEpochMs.get();
        long now = System.currentTimeMillis();
        Integer rebootInSeconds = null;
        if (rebootAt != null && rebootAt > now) {
            // The same ceiling division as on restore; the message is refreshed only while
            // rebooting, so a failed state keeps its own text.
            rebootInSeconds = (int) Math.max(1, (rebootAt - now + 999) / 1000);
            if ("rebooting".equals(state.get())) {
                message.set("Aktualizacja zainstalowana. Restart urządzenia za " + rebootInSeconds + " s…");
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", state.get());
        out.put("message", message.get());
        out.put("running", running.get());
        // Reports the version the running application was built with, not the package version from
        // the last APT check.
        out.put("installedVersion", appVersion);
        out.put("finishedAtEpochMs", finishedAtEpochMs.get());
        out.put("rebootAtEpochMs", rebootAt);
        out.put("rebootInSeconds", rebootInSeconds);
        out.put("canRebootNow", canRebootNow());
        out.put("updateAvailable", updateAvailable.get());
        out.put("candidateVersion", candidatePackageVersion.get());
        return out;
    }

    /**
     * True while rebooting, or while a reboot time is still ahead.
     */
    public boolean canRebootNow() {
        if ("rebooting".equals(state.get())) {
            return true;
        }
        Long rebootAt = rebootAtEpochMs.get();
        return rebootAt != null && rebootAt > System.currentTimeMillis();
    }

    public boolean rebootNow() {
        if (!canRebootNow()) {
            log.warn("Odrzucono rebootNow — brak zaplanowanego restartu po aktualizacji");
            return false;
        }
        return rebootImmediately();
    }

    /**
     * Sets the state before the work starts, so the caller gets true at once and status shows the
     * restart straight away.
     */
    private boolean rebootImmediately() {
        state.set("rebooting");
        running.set(true);
        rebootAtEpochMs.set(System.currentTimeMillis());
        message.set("Restartuję urządzenie…");
        Thread.ofVirtual().name("update-reboot-now").start(() -> {
            try {
                // Stops the systemd unit named here before rebooting; any failure is ignored
                // because the reboot goes ahead anyway.
                commandRunner.run(
                    List.of("sudo", "/usr/bin/systemctl", "stop", "lorlevik-logger-update-reboot.service"),
                    "apt",
                    1L
                );
            } catch (Exception ignored) {}
            try {
                // Writes the current time, so after boot restorePendingRebootStatus finds it
                // already past and deletes the marker.
                Files.writeString(
                    rebootMarkerPath,
                    String.valueOf(System.currentTimeMillis() / 1000L),
                    StandardCharsets.UTF_8
                );
                commandRunner.run(List.of("sudo", "/sbin/reboot"), "system", 1L);
            } catch (Exception e) {
                // Reached if the marker cannot be written or the reboot command fails; the guard
                // is released so the user can try again.
                log.error("Nie udało się uruchomić natychmiastowego restartu", e);
                state.set("failed");
                message.set("Nie udało się zrestartować urządzenia.");
                running.set(false);
            }
        });
        return true;
    }

    /**
     * Turns null into an empty string, so callers can compare and display the result without a
     * null check.
     */
    private static String stripSnapshot(String version) {
        if (version == null) {
            return "";
        }
        return version.replace("-SNAPSHOT", "");
    }

    /** Rozpoznaje w wyjściu komunikat o braku nowszej wersji. */
    private static boolean isUpToDateOutput(List<String> output) {
        if (output == null) {
            return false;
        }
        for (String line : output) {
            if (line == null) {
                continue;
            }
            String t = line.trim();
            // Lines are trimmed first; the English phrase is matched without regard to case, while
            // the others must match exactly.
            if (t.startsWith("STATUS=UP_TO_DATE")
                || t.contains("Pakiet jest już aktualny")
                || t.toLowerCase().contains("already the newest version")) {
                return true;
            }
        }
        return false;
    }

    /** Szuka sensownego komunikatu błędu apt/systemd, pomijając szum. */
    private static String lastMeaningfulLine(List<String> output) {
        if (output == null || output.isEmpty()) {
            return "";
        }
        String fallback = "";
        // Scans from the last line backwards, so the newest error line wins. For example, with
        // output "E: Unable to fetch" followed by "Done", Done is skipped as noise and the E: line
        // is returned.
        for (int i = output.size() - 1; i >= 0; i--) {
            String line = output.get(i);
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty() || isNoiseAptLine(trimmed)) {
                continue;
            }
            // A line with one of these prefixes is returned at once; any other line that is not
            // noise is kept only as a fallback.
            if (trimmed.startsWith("E:")
                || trimmed.startsWith("ERROR:")
                || trimmed.startsWith("Brak ")
                || trimmed.startsWith("Nie ")
                || trimmed.startsWith("apt-get ")
                || trimmed.startsWith("Ostrzeżenie:")
                || trimmed.startsWith("STATUS=")) {
                return clip(trimmed, 220);
            }
            // Only the first such line from the end is kept, which is the last line of the output
            // that is not noise.
            if (fallback.isEmpty()) {
                fallback = trimmed;
            }
        }
        // Empty when every line was blank or noise, which makes the caller use the generic
        // internet-connection message.
        return clip(fallback, 220);
    }

    private static boolean isNoiseAptLine(String trimmed) {
        // Matches progress and systemd summary lines that say nothing about why an install failed.
        return trimmed.startsWith("Finished with result:")
            || trimmed.startsWith("Main processes terminated")
            || trimmed.startsWith("Service runtime:")
            || trimmed.startsWith("CPU time consumed:")
            || trimmed.startsWith("Memory peak:")
            || trimmed.startsWith("Running as unit:")
            || trimmed.startsWith("Reading package lists")
            || trimmed.startsWith("Building dependency tree")
            || trimmed.startsWith("Calculating upgrade")
            || trimmed.startsWith("The following ")
            || trimmed.equals("Done")
            || trimmed.equals("Done.");
    }

    /**
     * Cuts long text with an ellipsis; for example, a 230-character line becomes its first 220
     * characters plus the ellipsis.
     */
    private static String clip(String s, int max) {
        if (s == null || s.length() <= max) {
            return s == null ? "" : s;
        }
        return s.substring(0, max) + "…";
    }
}
