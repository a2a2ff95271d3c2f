/*
 * Builds a portable JSON snapshot of the Modbus data sources, the plant name and rated power, and
 * the Modbus TCP slave settings, and applies such a snapshot back. Export goes exportDocument →
 * optionally encrypt → aesGcm. Restore goes restoreFile, which picks the plain or encrypted path
 * by the format field, → decrypt when needed → restore → restorePlant and restoreSlave. One
 * ObjectMapper serialises both the plain document and the JSON sealed inside the encrypted
 * envelope. One SecureRandom supplies a fresh salt and IV for every encrypted export.
 */
package pl.lorlevik.logger.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

/**
 * Eksport / import konfiguracji (źródła Modbus, ustawienia instalacji, slave
 * Modbus TCP) jako przenośny plik JSON, jawny lub zaszyfrowany hasłem
 * (AES-256-GCM, klucz z PBKDF2-HMAC-SHA256).
 *
 * Plik opatrzony formatem {@code lorlevik-logger-config-v1} i {@code sourceDeviceId}
 * oryginału; restore zgłasza, czy kopia pochodzi z innego urządzenia.
 */
@Service
public class ConfigBackupService {

    /**
     * Both format strings are checked on restore, and the plain one is checked again inside
     * decrypted content; FORMAT_ENCRYPTED is also the GCM associated data in aesGcm, so changing
     * it makes every existing encrypted file fail to decrypt.
     */
    public static final String FORMAT = "lorlevik-logger-config-v1";
    public static final String FORMAT_ENCRYPTED = "lorlevik-logger-config-v1-enc";

    /**
     * CIPHER and KDF are written into each envelope and must match exactly on decrypt;
     * PBKDF2_ITERATIONS is used for every new export, while decrypt accepts any count from
     * MIN_ITERATIONS to MAX_ITERATIONS taken from the file.
     */
    static final String CIPHER = "AES-256-GCM";
    static final String KDF = "PBKDF2-HMAC-SHA256";
    static final int PBKDF2_ITERATIONS = 210_000;
    static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * GCM_TAG_BITS of 128 means the ciphertext ends with a 16-byte tag; decrypt uses that size as
     * the minimum ciphertext length.
     */
    private static final int MAX_PASSWORD_LENGTH = 128;
    private static final int MAX_DEVICES = 200;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int KEY_BITS = 256;
    private static final int GCM_TAG_BITS = 128;
    private static final int MIN_ITERATIONS = 50_000;
    private static final int MAX_ITERATIONS = 1_000_000;

    private static final Logger log = LoggerFactory.getLogger(ConfigBackupService.class);

    private final ModbusDataSourceService dataSourceService;
    private final ModbusSlaveService modbusSlaveService;
    private final SettingRepository settingRepository;
    private final DeviceIdService deviceIdService;
    private final ObjectMapper objectMapper;
    private final String appVersion;
    /**
     * Each encrypted export draws a new salt and IV from this generator, so two exports of the
     * same configuration with the same password produce different ciphertexts.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public ConfigBackupService(ModbusDataSourceService dataSourceService,
                               ModbusSlaveService modbusSlaveService,
                               SettingRepository settingRepository,
                               DeviceIdService deviceIdService,
                               ObjectMapper objectMapper,
                               @Value("${app.version:unknown}") String appVersion) {
        this.dataSourceService = dataSourceService;
        this.modbusSlaveService = modbusSlaveService;
        this.settingRepository = settingRepository;
        this.deviceIdService = deviceIdService;
        this.objectMapper = objectMapper;
        this.appVersion = appVersion;
    }

    /** Buduje dokument backupu z aktualnej konfiguracji. */
    public ConfigBackupDocument exportDocument() {
        // Plant values that are absent or blank in the settings become null, and the NON_NULL
        // annotation then leaves them out of the JSON; a stored power of "12,5" parses to 12.5,
        // and an unparsable value becomes null rather than failing the export.
        ModbusSlaveService.SlaveStatus slave = modbusSlaveService.status();
        return new ConfigBackupDocument(
                FORMAT,
                Instant.now(),
                deviceIdService.getDeviceId(),
                appVersion,
                new PlantBackup(
                        settingValue("plant.name").orElse(null),
                        settingValue("plant.rated_power_kw").map(ConfigBackupService::parseDouble).orElse(null)),
                new SlaveBackup(slave.enabled(), slave.port(), slave.unitId()),
                new ArrayList<>(dataSourceService.list()));
    }

    /**
     * The snapshot is built before encrypt checks the password, so a too-short password is
     * rejected only after the configuration has been read.
     */
    public EncryptedBackupEnvelope exportEncrypted(String password) {
        return encrypt(exportDocument(), password);
    }

    /**
     * Przywraca backup podany jako JSON.
     *
     * Wykrywa wariant jawny/zaszyfrowany po polu {@code format}. Zaszyfrowane
     * wymagają {@code password}.
     */
    @Transactional
    public RestoreResult restoreFile(JsonNode backup, String password) {
        if (backup == null || backup.isNull() || backup.isMissingNode()) {
            throw new IllegalArgumentException("Pusty plik kopii.");
        }
        // A missing or non-text format field yields an empty string here, which matches neither
        // constant and ends in the unknown-format error.
        String format = backup.path("format").asText("");
        if (FORMAT_ENCRYPTED.equals(format)) {
            // The envelope is only mapped here; decrypt re-validates its format, algorithms,
            // iteration count and field lengths before any key work.
            EncryptedBackupEnvelope envelope = objectMapper.convertValue(backup,
                    EncryptedBackupEnvelope.class);
            return restore(decrypt(envelope, password));
        }
        if (FORMAT.equals(format)) {
            return restore(objectMapper.convertValue(backup, ConfigBackupDocument.class));
        }
        throw new IllegalArgumentException(
                "Nieznany format kopii (oczekiwano " + FORMAT + ").");
    }

    /**
     * The password is validated before the try block, so its IllegalArgumentException reaches the
     * caller unchanged; any other failure during serialisation or encryption is wrapped as
     * IllegalStateException.
     */
    EncryptedBackupEnvelope encrypt(ConfigBackupDocument document, String password) {
        validatePassword(password);
        try {
            byte[] salt = randomBytes(SALT_BYTES);
            byte[] iv = randomBytes(IV_BYTES);
            byte[] plaintext = objectMapper.writeValueAsBytes(document);
            byte[] ciphertext = aesGcm(Cipher.ENCRYPT_MODE, password, salt, PBKDF2_ITERATIONS, iv, plaintext);
            // exportedAt, sourceDeviceId and appVersion are copied into the envelope in clear
            // text, so they can be read without the password; the iteration count is stored so
            // decrypt derives the same key.
            return new EncryptedBackupEnvelope(
                    FORMAT_ENCRYPTED,
                    document.exportedAt(),
                    document.sourceDeviceId(),
                    document.appVersion(),
                    CIPHER,
                    KDF,
                    PBKDF2_ITERATIONS,
                    b64(salt),
                    b64(iv),
                    b64(ciphertext));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Nie udało się zaszyfrować kopii konfiguracji.", e);
        }
    }

    /**
     * The cheap checks run before the PBKDF2 derivation, so a malformed file is rejected without
     * spending the key-derivation work.
     */
    ConfigBackupDocument decrypt(EncryptedBackupEnvelope envelope, String password) {
        if (envelope == null || !FORMAT_ENCRYPTED.equals(envelope.format())) {
            throw new IllegalArgumentException("To nie jest zaszyfrowana kopia Lorlevik Logger.");
        }
        // Only a non-blank password is required here; the length limits of validatePassword apply
        // to export only.
        if (password == null || password.isBlank()) {
            throw new IllegalArgumentException("Kopia jest zaszyfrowana — podaj hasło.");
        }
        if (!CIPHER.equals(envelope.cipher()) || !KDF.equals(envelope.kdf())) {
            throw new IllegalArgumentException("Nieobsługiwany algorytm szyfrowania kopii.");
        }
        int iterations = envelope.iterations();
        // Bounds the work a file can demand: 210000 passes, while 0 or 5000000 is rejected.
        if (iterations < MIN_ITERATIONS || iterations > MAX_ITERATIONS) {
            throw new IllegalArgumentException("Nieprawidłowe parametry szyfrowania kopii.");
        }
        try {
            byte[] salt = unb64(envelope.salt());
            byte[] iv = unb64(envelope.iv());
            byte[] ciphertext = unb64(envelope.ciphertext());
            // Rejects a salt shorter than MIN_PASSWORD_LENGTH bytes, an IV other than 12 bytes, or
            // a ciphertext shorter than 128 / 8 = 16 bytes, the size of the tag alone.
            if (salt.length < MIN_PASSWORD_LENGTH || iv.length != IV_BYTES || ciphertext.length < GCM_TAG_BITS / 8) {
                throw new IllegalArgumentException("Uszkodzony plik kopii.");
            }
            byte[] plaintext = aesGcm(Cipher.DECRYPT_MODE, password, salt, iterations, iv, ciphertext);
            // The decrypted bytes must be a full plain document, and its own format is checked
            // too, so an envelope that wraps anything else is reported as damaged.
            ConfigBackupDocument document = objectMapper.readValue(plaintext, ConfigBackupDocument.class);
            if (document == null || !FORMAT.equals(document.format())) {
                throw new IllegalArgumentException("Uszkodzony plik kopii.");
            }
            return document;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (AEADBadTagException e) {
            throw new IllegalArgumentException("Nieprawidłowe hasło kopii.");
        } catch (Exception e) {
            // The same tag failure is recognised when it arrives as the cause of another
            // exception; every other failure is still reported as an IllegalArgumentException with
            // a hint to check the password.
            Throwable cause = e.getCause();
            if (cause instanceof AEADBadTagException) {
                throw new IllegalArgumentException("Nieprawidłowe hasło kopii.");
            }
            throw new IllegalArgumentException("Nie udało się odszyfrować kopii. Sprawdź hasło.");
        }
    }

    /**
     * Stosuje backup: źródła (pełna wymiana) oraz — gdy obecne w
     * backupie — ustawienia instalacji i slave Modbus TCP. Sekcje BRAKUJĄCE w
     * backupie zostają nietknięte (częściowy import legalny).
     */
    @Transactional
    public RestoreResult restore(ConfigBackupDocument document) {
        // The null and format checks repeat those in restoreFile because this method is also
        // public and can receive a document directly.
        if (document == null) {
            throw new IllegalArgumentException("Pusty plik kopii.");
        }
        if (!FORMAT.equals(document.format())) {
            throw new IllegalArgumentException("Nieznany format kopii (oczekiwano " + FORMAT + ").");
        }
        // The device limit is checked before replaceAll, so an oversized file changes nothing.
        if (document.devices() != null && document.devices().size() > MAX_DEVICES) {
            throw new IllegalArgumentException("Kopia ma za dużo urządzeń (max " + MAX_DEVICES + ").");
        }
        // Null = backup bez sekcji urządzeń — istniejące źródła zostają nietknięte.
        Integer deviceCount = document.devices() == null
                ? null
                : dataSourceService.replaceAll(document.devices());
        // Sections are applied in the order devices, plant, slave; each helper reports whether its
        // section was present, and those flags go into the result and the log.
        boolean plantApplied = restorePlant(document.plant());
        boolean slaveApplied = restoreSlave(document.modbusSlave());

        String currentId = deviceIdService.getDeviceId();
        // A missing or blank source id never counts as a mismatch; "A" restored on a device whose
        // id is "B" does.
        boolean sourceMismatch = document.sourceDeviceId() != null
                && !document.sourceDeviceId().isBlank()
                && !document.sourceDeviceId().equals(currentId);
        log.info("Przywrócono konfigurację z kopii (source={}, devices={}, plant={}, slave={}, mismatch={})",
                document.sourceDeviceId(), deviceCount, plantApplied, slaveApplied, sourceMismatch);
        return new RestoreResult(document.sourceDeviceId(), currentId, sourceMismatch,
                deviceCount, plantApplied, slaveApplied);
    }

    /**
     * Each field is applied only when present, so a plant section holding just a name leaves the
     * stored rated power as it is.
     */
    private boolean restorePlant(PlantBackup plant) {
        if (plant == null) {
            return false;
        }
        boolean applied = false;
        if (plant.name() != null) {
            // A blank name removes the setting instead of storing an empty value, so a later
            // export writes no name.
            String trimmed = plant.name().trim();
            if (trimmed.isEmpty()) {
                settingRepository.deleteById("plant.name");
            } else {
                settingRepository.save(new Setting("plant.name", trimmed));
            }
            applied = true;
        }
        if (plant.ratedPowerKw() != null) {
            // The isFinite check rejects NaN and infinities, which the comparison with zero alone
            // would let through.
            if (plant.ratedPowerKw() < 0 || !Double.isFinite(plant.ratedPowerKw())) {
                throw new IllegalArgumentException("Moc zainstalowana musi być liczbą ≥ 0.");
            }
            // String.valueOf writes 12.5 as "12.5", which parseDouble reads back on the next
            // export.
            settingRepository.save(new Setting("plant.rated_power_kw", String.valueOf(plant.ratedPowerKw())));
            applied = true;
        }
        return applied;
    }

    private boolean restoreSlave(SlaveBackup slave) {
        // Without an explicit enabled flag the slave section is ignored; a missing port or unit id
        // falls back to the slave service defaults, so a section holding only {"enabled": true}
        // still saves a complete setting.
        if (slave == null || slave.enabled() == null) {
            return false;
        }
        int port = slave.port() != null ? slave.port() : ModbusSlaveService.DEFAULT_PORT;
        int unitId = slave.unitId() != null ? slave.unitId() : ModbusSlaveService.DEFAULT_UNIT_ID;
        modbusSlaveService.save(slave.enabled(), port, unitId);
        return true;
    }

    /**
     * Empty or whitespace-only stored values are treated the same as a missing key.
     */
    private Optional<String> settingValue(String key) {
        return settingRepository.findById(key)
                .map(Setting::getValue)
                .map(String::trim)
                .filter(v -> !v.isEmpty());
    }

    /**
     * Any parsing failure yields null, and the caller maps that to a missing value rather than an
     * error.
     */
    private static Double parseDouble(String value) {
        try {
            return Double.parseDouble(value.replace(',', '.'));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts 8 to 128 characters, counted as Java chars.
     */
    private static void validatePassword(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Hasło kopii musi mieć co najmniej "
                    + MIN_PASSWORD_LENGTH + " znaków.");
        }
        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Hasło kopii jest za długie.");
        }
    }

    /**
     * The key is derived from the password, salt and iteration count on every call, so encrypting
     * and decrypting share this one routine and differ only in mode and input.
     */
    private byte[] aesGcm(int mode, String password, byte[] salt, int iterations, byte[] iv, byte[] input)
            throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
        byte[] keyBytes = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            keyBytes = factory.generateSecret(spec).getEncoded();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // The format string is bound as associated data: the same bytes must be supplied on
            // decrypt or the tag check fails.
            cipher.updateAAD(FORMAT_ENCRYPTED.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(input);
        } finally {
            spec.clearPassword();
            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
            }
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * A null, blank or non-Base64 field all lead to the same damaged-file message, which decrypt
     * rethrows unchanged.
     */
    private static byte[] unb64(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Uszkodzony plik kopii.");
        }
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Uszkodzony plik kopii.");
        }
    }

    /** Wynik przywracania kopii. */
    public record RestoreResult(
            @JsonProperty("sourceDeviceId") String sourceDeviceId,
            @JsonProperty("targetDeviceId") String targetDeviceId,
            @JsonProperty("sourceMismatch") boolean sourceMismatch,
            @JsonProperty("deviceCount") Integer deviceCount,
            @JsonProperty("plantApplied") boolean plantApplied,
            @JsonProperty("slaveApplied") boolean slaveApplied) {
    }

    /**
     * Null fields are left out of the JSON, and unknown fields are ignored on reading, so a file
     * with extra fields still loads.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ConfigBackupDocument(
            @JsonProperty("format") String format,
            @JsonProperty("exportedAt") Instant exportedAt,
            @JsonProperty("sourceDeviceId") String sourceDeviceId,
            @JsonProperty("appVersion") String appVersion,
            @JsonProperty("plant") PlantBackup plant,
            @JsonProperty("modbusSlave") SlaveBackup modbusSlave,
            @JsonProperty("devices") List<ModbusDataSourceService.DataSourceConfig> devices) {
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record EncryptedBackupEnvelope(
            @JsonProperty("format") String format,
            @JsonProperty("exportedAt") Instant exportedAt,
            @JsonProperty("sourceDeviceId") String sourceDeviceId,
            @JsonProperty("appVersion") String appVersion,
            @JsonProperty("cipher") String cipher,
            @JsonProperty("kdf") String kdf,
            @JsonProperty("iterations") int iterations,
            @JsonProperty("salt") String salt,
            @JsonProperty("iv") String iv,
            @JsonProperty("ciphertext") String ciphertext) {
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PlantBackup(@JsonProperty("name") String name,
                              @JsonProperty("ratedPowerKw") Double ratedPowerKw) {
    }

    /**
     * The Boolean is nullable on purpose: restoreSlave treats a null enabled flag as a missing
     * section.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SlaveBackup(@JsonProperty("enabled") Boolean enabled,
                              @JsonProperty("port") Integer port,
                              @JsonProperty("unitId") Integer unitId) {
    }
}
