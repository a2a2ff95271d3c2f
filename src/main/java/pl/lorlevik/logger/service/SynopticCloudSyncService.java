package pl.lorlevik.logger.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.mqtt.MqttConnectedEvent;
import pl.lorlevik.logger.mqtt.MqttTopics;

/**
 * Synchronizacja schematu synoptycznego z cloud.
 * Zmiana zapisana lokalnie jest wypychana od razu; gdy cloud jest niedostępny,
 * zmiana pozostaje {@code pending} i jest ponawiana w tle.
 */
@Service
public class SynopticCloudSyncService {

    private static final Logger log = LoggerFactory.getLogger(SynopticCloudSyncService.class);

    private final SynopticDiagramService diagrams;
    private final CloudDeviceApiClient cloud;
    private final DeviceIdService deviceIdService;
    /** Serializuje operacje synchronizacji (UI, ponawianie, reconcile). */
    private final Object syncLock = new Object();

    public SynopticCloudSyncService(SynopticDiagramService diagrams,
                                    CloudDeviceApiClient cloud,
                                    DeviceIdService deviceIdService) {
        this.diagrams = diagrams;
        this.cloud = cloud;
        this.deviceIdService = deviceIdService;
    }

    /** Lokalna zmiana (zapis lub reset) — wypychana do cloud natychmiast. */
    @EventListener(SynopticDiagramService.LocalChangeEvent.class)
    @Async
    public void onLocalChange() {
        // Async: zapis z UI nie czeka na HTTP.
        pushPending();
    }

    /** Start aplikacji i ponowne połączenie MQTT uruchamiają reconcile w tle. */
    @EventListener({ApplicationReadyEvent.class, MqttConnectedEvent.class})
    @Async
    public void onStartupOrReconnect() {
        reconcile();
    }

    /** Ponawiaj zaległe zmiany lokalne co ~minutę (initialDelay = ta sama minuta — bez odpalenia zaraz po starcie). */
    @Scheduled(
            fixedDelayString = "${lorlevik.synoptic-sync.retry-interval-ms:60000}",
            initialDelayString = "${lorlevik.synoptic-sync.retry-initial-delay-ms:60000}")
    public void retryPending() {
        // A recorded conflict makes pushPending return CONFLICT without calling the cloud, so the
        // retry is skipped until pullLatest clears it.
        if (diagrams.pendingChange().isPresent() && diagrams.conflictRevision().isEmpty()) {
            pushPending();
        }
    }

    /**
     * Uzgadnia lokalną kopię z cloud: zaległą zmianę z panelu wypycha, w przeciwnym
     * razie przyjmuje stan z cloud albo wysyła lokalny schemat, którego cloud nie zna.
     *
     * @return {@code true}, gdy uzgodnienie się udało; {@code false}, gdy gateway nie jest
     *         skonfigurowany, wysyłka się nie powiodła lub wystąpił błąd.
     */
    public boolean reconcile() {
        if (!cloud.isGatewayConfigured()) {
            return false; // bez gatewaya nie ma z czym uzgadniać
        }
        synchronized (syncLock) {
            if (diagrams.pendingChange().isPresent()) {
                // A pending local change goes first; applyFromCloud would refuse cloud state
                // anyway while it is pending.
                return pushPendingLocked() == PushResult.SYNCED; // najpierw zaległa zmiana z panelu
            }
            try {
                Optional<CloudDeviceApiClient.SynopticDiagramRemote> remote = cloud.getSynopticDiagram(serial());
                if (remote.isPresent()) {
                    if (diagrams.applyFromCloud(remote.get().diagram(), remote.get().revision())) {
                        log.info("Schemat synoptyczny pobrany z cloud (revision={})", remote.get().revision());
                    }
                    return true;
                }
                // A synced revision means the cloud once held this diagram, so its absence there
                // is read as a delete made in the cloud.
                if (diagrams.syncedRevision().isPresent()) {
                    // Brak w cloud, a lokalny był zsynchronizowany → usunięty w cloud.
                    if (diagrams.applyFromCloud(null, null)) {
                        log.info("Schemat synoptyczny usunięty w cloud — czyszczę lokalny");
                    }
                    return true;
                }
                // Cloud nie ma schematu, a lokalny nigdy nie był zsynchronizowany: wysyłamy lokalny.
                if (!diagrams.load().isPresent()) {
                    return true; // brak lokalnego schematu: nic do wysłania
                }
                // markPending also publishes LocalChangeEvent; the async push it starts waits on
                // syncLock and finds nothing left if this push succeeds.
                diagrams.markUnsyncedForUpload();
                return pushPendingLocked() == PushResult.SYNCED;
            } catch (Exception e) {
                log.warn("Nie udało się uzgodnić schematu synoptycznego z cloud: {}", e.toString());
                return false;
            }
        }
    }

    public enum PushResult {
        /** Cloud przyjął zmianę (albo nie było co wypchnąć). */
        SYNCED,
        /** Cloud niedostępny albo błąd — zmiana zostaje pending do ponowienia. */
        PENDING,
        /** Cloud ma nowszą wersję — czeka na decyzję użytkownika w panelu. */
        CONFLICT
    }

    /**
     * Wypycha zaległą zmianę lokalną do cloud z rewizją bazową.
     */
    public PushResult pushPending() {
        if (!cloud.isGatewayConfigured()) {
            return diagrams.pendingChange().isPresent() ? PushResult.PENDING : PushResult.SYNCED;
        }
        synchronized (syncLock) {
            return pushPendingLocked();
        }
    }

    /**
     * Pobiera najnowszy schemat z cloud i nadpisuje nim lokalny, porzucając zaległą zmianę i konflikt.
     */
    public void pullLatest() throws Exception {
        // Fetch and replace share the lock so no push can run in between. A diagram missing in the
        // cloud clears the local one. Errors from the fetch reach the caller.
        synchronized (syncLock) {
            Optional<CloudDeviceApiClient.SynopticDiagramRemote> remote = cloud.getSynopticDiagram(serial());
            diagrams.replaceWithCloud(
                    remote.map(CloudDeviceApiClient.SynopticDiagramRemote::diagram).orElse(null),
                    remote.map(CloudDeviceApiClient.SynopticDiagramRemote::revision).orElse(null));
            log.info("Schemat synoptyczny: pobrano najnowszą wersję z cloud (revision={})",
                    remote.map(CloudDeviceApiClient.SynopticDiagramRemote::revision).orElse(null));
        }
    }

    private PushResult pushPendingLocked() {
        Optional<SynopticDiagramService.PendingChange> pending = diagrams.pendingChange();
        if (pending.isEmpty()) {
            return PushResult.SYNCED;
        }
        if (diagrams.conflictRevision().isPresent()) {
            return PushResult.CONFLICT;
        }
        // Captured before loading the diagram, so a save made during the HTTP call raises the
        // generation and leaves pending set for the next push.
        long generation = diagrams.localGeneration(); // generacja wysyłanego stanu; markPushed zdejmie pending tylko dla niej
        // Base revision 0 is sent when the local copy was never synced.
        long baseRevision = diagrams.syncedRevision().orElse(0L);
        try {
            if (pending.get() == SynopticDiagramService.PendingChange.DELETE) {
                cloud.deleteSynopticDiagram(serial(), baseRevision);
                diagrams.markPushed(generation, null);
                return PushResult.SYNCED;
            }
            Optional<JsonNode> local = diagrams.load();
            if (local.isEmpty()) {
                // brak lokalnego schematu: nie ma czego wysłać
                diagrams.markPushed(generation, diagrams.syncedRevision().orElse(null));
                return PushResult.SYNCED;
            }
            CloudDeviceApiClient.SynopticDiagramRemote saved =
                    cloud.putSynopticDiagram(serial(), local.get(), baseRevision);
            diagrams.markPushed(generation, saved.revision());
            return PushResult.SYNCED;
        } catch (CloudDeviceApiClient.SynopticRevisionConflictException e) {
            // The stored conflict blocks further pushes until pullLatest. A null cloud revision is
            // stored as -1.
            diagrams.markConflict(e.currentRevision());
            log.warn("Schemat synoptyczny: w cloud jest nowsza wersja (rewizja bazowa {}, w cloud {}) — zmiana z panelu czeka na pobranie najnowszej wersji",
                    baseRevision, e.currentRevision());
            return PushResult.CONFLICT;
        } catch (Exception e) {
            // Any other failure leaves pending in place for retryPending.
            log.warn("Nie udało się wysłać schematu synoptycznego do cloud (ponowię): {}", e.toString());
            return PushResult.PENDING;
        }
    }

    private String serial() {
        // The serial is the device id passed through MqttTopics.sanitizeId, the same call the MQTT
        // topic code uses.
        return MqttTopics.sanitizeId(deviceIdService.getDeviceId());
    }
}
