/*
 * Pushes the full device status list to the cloud whenever a dirty flag is set, and keeps retrying
 * until a send succeeds. Three triggers call syncIfDirty: a data source change, which first sets
 * the flag; application startup; and a fixed-delay timer. The flag starts true, so the list is
 * sent once after each start. A lock makes concurrent triggers send one at a time. A failed send
 * sets the flag again, so the timer picks the work back up.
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
import org.springframework.transaction.event.TransactionalEventListener;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusDataSourceService;

/**
 * Zgłasza cloud pełną listę urządzeń:
 * przy (re)starcie, po każdej zmianie konfiguracji i periodycznie jako ponawianie.
 */
@Service
public class DeviceInventorySyncService {

    private static final Logger log = LoggerFactory.getLogger(DeviceInventorySyncService.class);

    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final DeviceInventoryService deviceInventory;
    private final DeviceIdService deviceIdService;
    /**
     * True at start so the list goes out after startup even when nothing has changed.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(true);
    private final Object sendLock = new Object();

    public DeviceInventorySyncService(
            CloudDeviceApiClient cloudDeviceApiClient,
            DeviceInventoryService deviceInventory,
            DeviceIdService deviceIdService
    ) {
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.deviceInventory = deviceInventory;
        this.deviceIdService = deviceIdService;
    }

    // After the commit when the change runs in a transaction (a backup restore), so the list sent
    // is the one just stored; at once otherwise.
    @TransactionalEventListener(classes = ModbusDataSourceService.DataSourcesChangedEvent.class, fallbackExecution = true)
    @Async
    public void onDataSourcesChanged() {
        // Set before the call so a change made while another send is running is not lost. That
        // send already cleared the flag, so this call waits for the lock and then sends the new
        // list.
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

    /** @return true gdy lista została właśnie wysłana lub nie było czego wysyłać */
    public boolean syncIfDirty() {
        // Fast path that skips the lock when there is nothing to send.
        if (!dirty.get()) {
            return true;
        }
        // The flag stays set, so the next timer run or event sends the list once the gateway is
        // configured.
        if (!cloudDeviceApiClient.isGatewayConfigured()) {
            return false;
        }
        synchronized (sendLock) {
            // Rechecked under the lock, so a caller that waited while an earlier send ran returns
            // without sending the same list again. The flag is cleared before sending, so a change
            // arriving during the send sets it again.
            if (!dirty.getAndSet(false)) {
                return true;
            }
            try {
                cloudDeviceApiClient.putConnectedDevices(
                        MqttTopics.sanitizeId(deviceIdService.getDeviceId()),
                        deviceInventory.snapshot());
                return true;
            } catch (Exception e) {
                // Restored so retryIfDirty tries again on its next run.
                dirty.set(true);
                log.warn("Nie udało się zgłosić listy urządzeń do cloud (ponowię): {}", e.toString());
                return false;
            }
        }
    }
}
