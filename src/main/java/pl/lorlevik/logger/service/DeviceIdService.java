/*
 * Resolves one device identifier when the bean is built and derives short display names from it.
 * The constructor calls resolveDeviceId, which chains the sources with Optional.or, so a later
 * source is consulted only when every earlier one returned empty. The result is kept in a final
 * field and is never recomputed. The suffix and mDNS getters delegate to package-private static
 * helpers, which take the id as an argument and can be called without an instance.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Identyfikator urządzenia.
 * Kolejność:
 *   1) zmienna środowiskowa DEVICE_ID (ręczne nadpisanie)
 *   2) Serial z /proc/cpuinfo (Raspberry Pi)
 *   3) /etc/machine-id (Linux w ogóle)
 *   4) losowy identyfikator trwale zapisany w data-dir
 *   5) losowy identyfikator niezapisany, gdy zapis w data-dir się nie powiedzie
 */
@Service
public class DeviceIdService {

    private static final Logger log = LoggerFactory.getLogger(DeviceIdService.class);
    private static final String PERSISTED_ID_FILE = "device-id";

    /**
     * Never null, because the last step of resolveDeviceId always produces a value.
     */
    private final String deviceId;

    /**
     * All resolution work runs here, once per bean instance, including any read or write of the
     * persisted id file under dataDir.
     */
    public DeviceIdService(@Value("${lorlevik.data-dir:/opt/lorlevik-logger/data}") String dataDir) {
        this.deviceId = resolveDeviceId(Path.of(dataDir));
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** Ostatnie (do 6) znaki alfanumeryczne deviceId, upper-case — do przyjaznych nazw (np. mDNS). */
    public String getDeviceSuffix() {
        return deviceSuffix(deviceId);
    }

    /** Host mDNS urządzenia, np. lorlevik-a8e7ab.local */
    public String getMdnsHost() {
        return mdnsHost(deviceId);
    }

    /**
     * Non-alphanumerics are stripped, the last six characters are kept and the result is
     * upper-cased. For example, "gen-1a2b3c4d5e6f" becomes "gen1a2b3c4d5e6f" and then "4D5E6F". A
     * null id, or one with fewer than four alphanumerics, yields "000000". Four or five characters
     * are kept whole, so "ab-12" gives "AB12".
     */
    static String deviceSuffix(String deviceId) {
        String raw = deviceId == null ? "" : deviceId.replaceAll("[^A-Za-z0-9]", "");
        if (raw.length() < 4) {
            raw = "000000";
        }
        String last6 = raw.substring(Math.max(0, raw.length() - 6));
        return last6.toUpperCase(Locale.ROOT);
    }

    /**
     * The result is built from the same suffix in lower case, e.g. "4D5E6F" gives
     * "lorlevik-4d5e6f.local".
     */
    static String mdnsHost(String deviceId) {
        return "lorlevik-" + deviceSuffix(deviceId).toLowerCase(Locale.ROOT) + ".local";
    }

    /**
     * The final orElseGet is reached only when readOrCreatePersistedId hit an IOException. Its 12
     * hex characters carry no "gen-" prefix and are not saved, so this id changes on every
     * restart.
     */
    private static String resolveDeviceId(Path dataDir) {
        return readEnv("DEVICE_ID")
                .or(DeviceIdService::readRaspberrySerial)
                .or(DeviceIdService::readMachineId)
                .or(() -> readOrCreatePersistedId(dataDir))
                .orElseGet(() -> UUID.randomUUID().toString().replace("-", "").substring(0, 12));
    }

    /** Fallback — losowy identyfikator zapisany trwale, żeby deviceId był stały po restarcie. */
    private static Optional<String> readOrCreatePersistedId(Path dataDir) {
        Path idFile = dataDir.resolve(PERSISTED_ID_FILE);
        try {
            // An existing file is reused only if its trimmed content is neither blank nor
            // "unknown" in any letter case. Otherwise a new id is generated and overwrites the
            // file.
            if (Files.isRegularFile(idFile)) {
                String value = Files.readString(idFile, StandardCharsets.UTF_8).trim();
                if (!value.isBlank() && !"unknown".equalsIgnoreCase(value)) {
                    return Optional.of(value);
                }
            }
            // This has no effect if the directory already exists. On a fresh data dir it lets the
            // first write succeed.
            Files.createDirectories(dataDir);
            String generated = "gen-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            // TRUNCATE_EXISTING replaces rejected old content. The trailing newline is dropped by
            // trim when the file is read back.
            Files.writeString(idFile, generated + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            log.warn("Brak serial/machine-id — wygenerowano i zapisano deviceId: {}", generated);
            return Optional.of(generated);
        } catch (IOException e) {
            log.warn("Nie udało się odczytać/zapisać trwałego deviceId w {}", idFile, e);
            return Optional.empty();
        }
    }

    /**
     * The value is trimmed, and a whitespace-only variable counts as unset.
     */
    private static Optional<String> readEnv(String name) {
        String value = System.getenv(name);
        if (value != null && !value.isBlank()) {
            return Optional.of(value.trim());
        }
        return Optional.empty();
    }

    /**
     * The first line starting with "Serial" that has a non-blank value after its first colon wins.
     * Split limit 2 keeps any further colons inside the value, and a "Serial" line with a blank
     * value is skipped while the loop goes on.
     */
    private static Optional<String> readRaspberrySerial() {
        Path cpuInfo = Path.of("/proc/cpuinfo");
        if (!Files.isReadable(cpuInfo)) {
            return Optional.empty();
        }
        try {
            for (String line : Files.readAllLines(cpuInfo, StandardCharsets.UTF_8)) {
                if (line.startsWith("Serial")) {
                    String[] parts = line.split(":", 2);
                    if (parts.length == 2 && !parts[1].isBlank()) {
                        return Optional.of(parts[1].trim());
                    }
                }
            }
        } catch (IOException ignored) {
            // fallback
        }
        return Optional.empty();
    }

    /**
     * Blank content or a read error returns empty, which moves resolution on to the persisted-id
     * fallback.
     */
    private static Optional<String> readMachineId() {
        Path machineId = Path.of("/etc/machine-id");
        if (!Files.isReadable(machineId)) {
            return Optional.empty();
        }
        try {
            String value = Files.readString(machineId, StandardCharsets.UTF_8).trim();
            if (!value.isBlank()) {
                return Optional.of(value);
            }
        } catch (IOException ignored) {
            // fallback
        }
        return Optional.empty();
    }
}
