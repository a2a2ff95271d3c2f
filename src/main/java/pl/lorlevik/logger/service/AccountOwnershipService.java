/*
 * Decides whether the local API is locked and whether first setup may proceed by combining a
 * stored linked flag, a marker file on disk and, when a gateway is configured, the cloud's
 * ownership answer. snapshot() gathers these into a Snapshot that is reused for five seconds, and
 * firstSetupBlockReason and isApiLocked read from it. A successful cloud answer reconciles local
 * state: claimed writes the marker, while unclaimed deletes it and drops the local link.
 * markLocalLinked, clearLocalLink and markReleased reset the cache, so the next snapshot() reads
 * everything again.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.cloud.DeviceOwnershipResponse;
import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

/**
 * Locks API when cloud claims the device but there is no local link. A claim marker file
 * is kept alongside the local setting.
 */
@Service
public class AccountOwnershipService {

    private static final Logger log = LoggerFactory.getLogger(AccountOwnershipService.class);

    public static final String ACCOUNT_LINKED_KEY = "lorlevik.account.linked";
    /**
     * How long, in milliseconds, a Snapshot is reused before the cloud is asked again.
     */
    private static final long SNAPSHOT_CACHE_MS = 5_000L;

    private final CloudDeviceApiClient cloudDeviceApiClient;
    private final DeviceIdService deviceIdService;
    private final SettingRepository settingRepository;
    private final Path claimMarkerPath;
    private final boolean requireCloudForSetup;

    /**
     * The last built Snapshot and the time it was built; they are volatile so that threads see
     * values written by another thread.
     */
    private volatile Snapshot cachedSnapshot;
    private volatile long cachedSnapshotAt;

    public AccountOwnershipService(
            CloudDeviceApiClient cloudDeviceApiClient,
            DeviceIdService deviceIdService,
            SettingRepository settingRepository,
            @Value("${lorlevik.cloud-claim-marker:/opt/lorlevik-logger/cloud-claimed}") String claimMarkerPath,
            @Value("${lorlevik.setup.require-cloud:true}") boolean requireCloudForSetup) {
        this.cloudDeviceApiClient = cloudDeviceApiClient;
        this.deviceIdService = deviceIdService;
        this.settingRepository = settingRepository;
        this.claimMarkerPath = Path.of(claimMarkerPath);
        this.requireCloudForSetup = requireCloudForSetup;
    }

    /**
     * With a snapshot built at t=10000, a call at 14999 reuses it and a call at 15000 rebuilds it;
     * after invalidateCache, the null check forces a rebuild.
     */
    public Snapshot snapshot() {
        long now = System.currentTimeMillis();
        Snapshot cached = cachedSnapshot;
        if (cached != null && (now - cachedSnapshotAt) < SNAPSHOT_CACHE_MS) {
            return cached;
        }
        Snapshot fresh = snapshotUncached();
        cachedSnapshot = fresh;
        cachedSnapshotAt = now;
        return fresh;
    }

    /**
     * If the ownership call throws, cloudClaimed stays null and the marker and local link are left
     * as they were, so the marker on disk alone can still require a restore.
     */
    private Snapshot snapshotUncached() {
        boolean localLinked = isLocalLinked();
        boolean gatewayConfigured = cloudDeviceApiClient.isGatewayConfigured();
        Boolean cloudClaimed = null;
        boolean cloudReachable = false;
        boolean marker = hasClaimMarker();

        if (gatewayConfigured) {
            try {
                DeviceOwnershipResponse ownership =
                        cloudDeviceApiClient.getOwnership(deviceIdService.getDeviceId());
                cloudClaimed = ownership.claimed();
                cloudReachable = true;
                // A claim is kept as the marker file; any other answer removes the marker and the
                // local link, so a device unclaimed in the cloud ends up neither linked nor
                // marked.
                if (Boolean.TRUE.equals(cloudClaimed)) {
                    writeClaimMarker();
                    marker = true;
                } else {
                    clearClaimMarker();
                    marker = false;
                    if (localLinked) {
                        clearLocalLink();
                        localLinked = false;
                    }
                }
            } catch (Exception ignored) {
                cloudReachable = false;
            }
        }

        // For example, not linked with the cloud unreachable and the marker present gives true.
        boolean needsRestore =
                !localLinked && (Boolean.TRUE.equals(cloudClaimed) || marker);
        return new Snapshot(
                gatewayConfigured,
                localLinked,
                cloudClaimed,
                needsRestore,
                cloudReachable,
                marker);
    }

    private void invalidateCache() {
        cachedSnapshot = null;
        cachedSnapshotAt = 0L;
    }

    /**
     * Setup is allowed when the requirement is off, no gateway is configured or the device is
     * already linked; otherwise an unreachable cloud blocks with cloud_unreachable before
     * needs_restore is checked.
     */
    public Optional<String> firstSetupBlockReason() {
        if (!requireCloudForSetup) {
            return Optional.empty();
        }
        Snapshot s = snapshot();
        if (!s.gatewayConfigured()) {
            return Optional.empty();
        }
        if (s.localLinked()) {
            return Optional.empty();
        }
        if (!s.cloudReachable()) {
            return Optional.of("cloud_unreachable");
        }
        if (s.needsRestore()) {
            return Optional.of("needs_restore");
        }
        return Optional.empty();
    }

    /**
     * Unlike firstSetupBlockReason, this ignores the require-cloud setting.
     */
    public boolean isApiLocked() {
        return snapshot().needsRestore();
    }

    /**
     * Reads the setting directly, bypassing the cache; a missing row or any value other than true
     * (ignoring case) counts as not linked.
     */
    public boolean isLocalLinked() {
        return settingRepository.findById(ACCOUNT_LINKED_KEY)
                .map(s -> "true".equalsIgnoreCase(s.getValue()))
                .orElse(false);
    }

    /**
     * The flag and marker are written before the cache is dropped, so the next snapshot() sees
     * both.
     */
    public void markLocalLinked() {
        settingRepository.save(new Setting(ACCOUNT_LINKED_KEY, "true"));
        writeClaimMarker();
        invalidateCache();
    }

    public void clearLocalLink() {
        settingRepository.deleteById(ACCOUNT_LINKED_KEY);
        invalidateCache();
    }

    /**
     * Clears the local link and the claim marker, so the device counts as released.
     */
    public void markReleased() {
        // clearLocalLink already resets the cache, but the marker is deleted afterwards, so the
        // cache is reset again once both are gone.
        clearLocalLink();
        clearClaimMarker();
        invalidateCache();
    }

    /**
     * Any exception while checking the path is treated as no marker.
     */
    public boolean hasClaimMarker() {
        try {
            return Files.isRegularFile(claimMarkerPath);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Creates missing parent directories, then writes the device id and a newline; I/O failures
     * are only logged and callers carry on.
     */
    private void writeClaimMarker() {
        try {
            Path parent = claimMarkerPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(claimMarkerPath, deviceIdService.getDeviceId() + "\n");
        } catch (IOException e) {
            log.warn("Nie udało się zapisać markera claim {}: {}", claimMarkerPath, e.toString());
        }
    }

    /**
     * Deleting an absent marker is not an error; I/O failures are only logged.
     */
    private void clearClaimMarker() {
        try {
            Files.deleteIfExists(claimMarkerPath);
        } catch (IOException e) {
            log.warn("Nie udało się usunąć markera claim {}: {}", claimMarkerPath, e.toString());
        }
    }

    /**
     * cloudClaimed stays null when no gateway is configured or the ownership call fails, unlike an
     * explicit false.
     */
    public record Snapshot(
            boolean gatewayConfigured,
            boolean localLinked,
            Boolean cloudClaimed,
            boolean needsRestore,
            boolean cloudReachable,
            boolean claimMarker) {}
}
