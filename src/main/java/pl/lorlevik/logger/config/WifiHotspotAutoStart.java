/*
 * Keeps a setup Wi-Fi hotspot running while the device has no Wi-Fi connection. When the
 * application is ready, a virtual thread polls WifiService up to startupRetries times,
 * startupDelaySeconds apart. It stops at the first attempt that finds the hotspot active, a
 * connection present, or a confirmed start. A scheduled watchdog then repeats a single check on
 * its own virtual thread. Both paths are skipped when autoStart is false or the stored setting
 * setup.wifi.hotspot.disabled is "true".
 */
package pl.lorlevik.logger.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.WifiService;

/**
 * Uruchamia hotspot konfiguracyjny po starcie aplikacji, jeśli nie ma
 * aktywnego połączenia WiFi, i pilnuje go okresowo.
 */
@Component
public class WifiHotspotAutoStart {

    private static final Logger log = LoggerFactory.getLogger(WifiHotspotAutoStart.class);

    private final WifiService wifiService;
    private final SettingRepository settingRepository;
    private final boolean autoStart;
    private final int startupRetries;
    private final int startupDelaySeconds;

    public WifiHotspotAutoStart(WifiService wifiService,
                                SettingRepository settingRepository,
                                @Value("${wifi.hotspot.auto-start:true}") boolean autoStart,
                                @Value("${wifi.hotspot.startup-retries:12}") int startupRetries,
                                @Value("${wifi.hotspot.startup-delay-seconds:5}") int startupDelaySeconds) {
        this.wifiService = wifiService;
        this.settingRepository = settingRepository;
        this.autoStart = autoStart;
        this.startupRetries = startupRetries;
        this.startupDelaySeconds = startupDelaySeconds;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        if (!autoStart || isHotspotDisabledAfterSetup()) {
            return;
        }
        // Próby w osobnym wirtualnym wątku, żeby sleep między nimi nie blokował wątku zdarzenia.
        Thread.ofVirtual().name("wifi-hotspot-startup").start(this::ensureHotspotWithRetries);
    }

    /**
     * Fixed delay is counted from this method's return, which comes right after spawning the
     * thread, so a new watchdog run starts every interval (default 120000 ms) even if the previous
     * one is still running.
     */
    @Scheduled(fixedDelayString = "${wifi.hotspot.watchdog-interval-ms:120000}")
    public void hotspotWatchdog() {
        // Wykonywane asynchronicznie, żeby blokujące wywołania WifiService nie zajmowały wątku schedulera.
        Thread.ofVirtual().name("wifi-hotspot-watchdog").start(this::runHotspotWatchdog);
    }

    private void runHotspotWatchdog() {
        if (!autoStart || isHotspotDisabledAfterSetup()) {
            return;
        }
        WifiService.WifiStatus status = wifiService.getStatus();
        if (status.hotspotActive() || status.currentConnection() != null) {
            return;
        }
        // An unavailable or unmanaged interface means there is nothing this run can do, so it
        // returns and leaves the next watchdog tick to try again.
        if (!status.available() || "unmanaged".equals(status.deviceState())) {
            return;
        }
        log.info("Hotspot nieaktywny — ponowne uruchomienie");
        wifiService.startHotspot();
    }

    private void ensureHotspotWithRetries() {
        // With the defaults of 12 retries and a 5 s delay, the last attempt starts about 55 s
        // after the first (11 sleeps) plus call time; no sleep follows the final attempt.
        for (int attempt = 1; attempt <= startupRetries; attempt++) {
            if (tryEnsureHotspot(attempt)) {
                return;
            }
            if (attempt < startupRetries) {
                sleep(startupDelaySeconds);
            }
        }
        // Reached only when every attempt returned false; after this, only the watchdog tries
        // again.
        log.error("Nie udało się uruchomić hotspotu po {} próbach", startupRetries);
    }

    private boolean tryEnsureHotspot(int attempt) {
        WifiService.WifiStatus status = wifiService.getStatus();
        if (status.hotspotActive()) {
            log.info("Hotspot konfiguracyjny aktywny: {}", status.hotspotSsid());
            return true;
        }
        if (status.currentConnection() != null) {
            log.info("Urządzenie połączone z WiFi: {} — hotspot nie jest potrzebny", status.currentConnection());
            return true;
        }
        if (!status.available()) {
            log.warn("WiFi niedostępne (próba {}/{}): {}", attempt, startupRetries, status.message());
            return false;
        }
        if ("unmanaged".equals(status.deviceState())) {
            log.warn("Interfejs {} unmanaged (próba {}/{})", status.interfaceName(), attempt, startupRetries);
            return false;
        }
        log.info("Uruchamianie hotspotu konfiguracyjnego (próba {}/{})", attempt, startupRetries);
        // A true return from startHotspot is not enough on its own: status is read again, and only
        // an active hotspot counts as success.
        if (wifiService.startHotspot()) {
            status = wifiService.getStatus();
            if (status.hotspotActive()) {
                log.info("Hotspot konfiguracyjny aktywny: {}", status.hotspotSsid());
                return true;
            }
        }
        log.warn("Hotspot nie wystartował (próba {}/{})", attempt, startupRetries);
        return false;
    }

    /**
     * On interrupt the flag is restored and the sleep ends early; the retry loop does not check
     * the flag, so later sleeps return at once and the remaining attempts run back to back.
     */
    private static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A missing setting, or any value other than a case-insensitive "true", means auto-start stays
     * enabled; a repository failure is logged and treated the same way.
     */
    private boolean isHotspotDisabledAfterSetup() {
        try {
            return settingRepository.findById("setup.wifi.hotspot.disabled")
                    .map(Setting::getValue)
                    .map("true"::equalsIgnoreCase)
                    .orElse(false);
        } catch (Exception ex) {
            log.warn("Nie udało się odczytać ustawienia autostartu hotspotu", ex);
            return false;
        }
    }
}
