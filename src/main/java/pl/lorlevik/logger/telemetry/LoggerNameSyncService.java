/*
 * Sends the plant.name setting to the cloud as the logger's name, using a dirty flag. A name
 * change event sets the flag, while startup and a fixed-delay timer try to send until one send
 * succeeds. The flag starts true, so the name is sent once after each start. The name is read from
 * the repository at send time, so several changes before a send go out only as the latest value.
 * The retry timer uses the same interval properties as the device inventory sync.
 */
package pl.lorlevik.logger.telemetry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.overview.OverviewService;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.DeviceIdService;

/**
 * Zgłasza cloud nazwę loggera (ustawienie {@code plant.name}).
 *
 * <p>Zmiana nazwy oznacza stan jako brudny, a wysyłka jest
 * ponawiana okresowo oraz przy każdym starcie, dopóki się nie powiedzie.
 */
@Service
public class LoggerNameSyncService {

    private static final Logger log = LoggerFactory.getLogger(LoggerNameSyncService.class);

    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final SettingRepository settingRepository;
    private final DeviceIdService deviceIdService;
    /**
     * True at start so the name is sent after startup even without a change event.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(true);
    private final Object sendLock = new Object();

    public LoggerNameSyncService(
            CloudDeviceApiClient cloudDeviceApiClient,
            SettingRepository settingRepository,
            DeviceIdService deviceIdService
    ) {
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.settingRepository = settingRepository;
        this.deviceIdService = deviceIdService;
    }

    @EventListener(OverviewService.PlantNameChangedEvent.class)
    @Async
    public void onNameChanged() {
        // Set before the call so a rename made during a running send is sent again once that send
        // finishes.
        dirty.set(true);
        syncIfDirty();
    }

    @EventListener(ApplicationReadyEvent.class)
    @Async
    public void onStartup() {
        syncIfDirty();
    }

    @Scheduled(
            fixedDelayString = "${lorlevik.device-inventory.retry-interval-ms:60000}",
            initialDelayString = "${lorlevik.device-inventory.retry-initial-delay-ms:60000}"
    )
    public void retryIfDirty() {
        syncIfDirty();
    }

    /** @return true gdy nazwa została właśnie wysłana lub nie było czego wysyłać */
    public boolean syncIfDirty() {
        if (!dirty.get()) {
            return true;
        }
        if (!cloudDeviceApiClient.isGatewayConfigured()) {
            // The flag stays set, so the timer sends the name once the gateway is configured.
            return false;
        }
        synchronized (sendLock) {
            // Rechecked under the lock so a waiting caller does not repeat a send that just
            // finished. The flag is cleared before the name is read, so a rename during the send
            // sets it again.
            if (!dirty.getAndSet(false)) {
                return true;
            }
            // A missing setting or a null value both yield an empty string; otherwise the value is
            // trimmed, e.g. "  Roof  " becomes "Roof".
            String name = settingRepository.findById("plant.name")
                    .map(Setting::getValue)
                    .map(String::trim)
                    .orElse("");
            // Cut after trimming, so a 150-character name sends only its first 120 UTF-16 units.
            if (name.length() > 120) {
                name = name.substring(0, 120);
            }
            // The flag is already cleared here, so an empty name is not retried by the timer, only
            // after the next change event or restart.
            if (name.isEmpty()) {
                return true; // brak nazwy — nie ma czego zgłaszać
            }
            try {
                cloudDeviceApiClient.putName(
                        MqttTopics.sanitizeId(deviceIdService.getDeviceId()), name);
                return true;
            } catch (Exception e) {
                // Restored so retryIfDirty tries again on its next run.
                dirty.set(true);
                log.warn("Nie udało się zgłosić nazwy loggera do cloud (ponowię): {}", e.toString());
                return false;
            }
        }
    }
}
