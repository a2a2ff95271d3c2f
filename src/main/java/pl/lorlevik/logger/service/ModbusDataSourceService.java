/*
 * Keeps the configured Modbus devices as one JSON array in a single setting row, and offers list,
 * validate-only, add/update, delete and bulk-replace operations on it. Each write loads the whole
 * list, changes it in memory, writes it back through persist and then publishes a
 * DataSourcesChangedEvent. Incoming configs first pass through validate, which normalizes the
 * source, profile and serial fields. save also binds RS485 devices to a SmartLogger parent and
 * rejects a second device on the same endpoint. When the list key is absent, loading falls back to
 * the legacy single-device setting, turns it into a one-element list, stores that under the new
 * key and deletes the old row.
 */
package pl.lorlevik.logger.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

@Service
public class ModbusDataSourceService {
    /** Lista wieloinverterowa; klucz modbus.data_source tylko do migracji dawnego pojedynczego wpisu. */
    static final String SETTING_KEY = "modbus.data_sources";
    /**
     * Read only when SETTING_KEY has no row. It is deleted after loadAll migrates it and after
     * every replaceAll.
     */
    static final String LEGACY_SETTING_KEY = "modbus.data_source";

    private final SettingRepository settingRepository;
    private final ObjectMapper objectMapper;
    private final ModbusProfileService modbusProfileService;
    private final ApplicationEventPublisher events;

    public ModbusDataSourceService(SettingRepository settingRepository,
                                   ObjectMapper objectMapper,
                                   ModbusProfileService modbusProfileService,
                                   ApplicationEventPublisher events) {
        this.settingRepository = settingRepository;
        this.objectMapper = objectMapper;
        this.modbusProfileService = modbusProfileService;
        this.events = events;
    }

    /** Wszystkie skonfigurowane urządzenia (inwertery). Zawsze lista (pusta gdy brak). */
    public List<DataSourceConfig> list() {
        // loadAll may write to the repository as a side effect, because the first read after an
        // upgrade migrates the legacy row. So even this read-only call can persist data.
        return new ArrayList<>(loadAll());
    }

    /** Walidacja bez zapisu. */
    public DataSourceConfig prepare(DataSourceConfig request) {
        // Runs only the field normalization. There is no parent lookup, no duplicate-endpoint
        // check and no persistence, so an RS485 device keeps whatever endpoint the caller sent,
        // and the id is returned trimmed or null.
        return validate(request);
    }

    /**
     * Dodaje albo aktualizuje urządzenie na liście. Żadne inne nie jest ruszane
     * (poza podrzędnymi RS485, które śledzą endpoint rodzica).
     * Zwraca utrwalony rekord z przypisanym id.
     */
    public DataSourceConfig save(DataSourceConfig request) {
        // The stored list is the single source of truth. Each save re-reads it, so the duplicate
        // and id checks below see the latest persisted state.
        List<DataSourceConfig> devices = loadAll();
        // Validation runs before attachment, so parentId is already trimmed or null. A child then
        // gets its parent's endpoint, which makes the duplicate check below compare children of
        // one SmartLogger only by unit ID.
        DataSourceConfig incoming = attachToParent(validate(request), devices);

        // Only the first colliding record is kept. When creating, any hit rejects the request.
        // When editing, a hit is allowed only if it is the record being edited.
        Optional<DataSourceConfig> sameEndpoint = devices.stream()
                .filter(existing -> sameEndpoint(existing, incoming))
                .findFirst();

        // validate maps blank ids to null, so this branch handles every request without an id as a
        // new device.
        if (incoming.id() == null || incoming.id().isBlank()) {
            // Nowe urządzenie.
            if (sameEndpoint.isPresent()) {
                throw new IllegalArgumentException("To urządzenie jest już skonfigurowane.");
            }
            // New devices always get a fresh random UUID, and any id the caller might have
            // expected is ignored.
            DataSourceConfig created = withId(incoming, UUID.randomUUID().toString());
            devices.add(created);
            // persist runs before the event, so listeners that reload through list() see the new
            // device.
            persist(devices);
            events.publishEvent(new DataSourcesChangedEvent());
            return created;
        }

        // Edycja istniejącego po id.
        String id = incoming.id().trim();
        // The id must already exist in the stored list. Editing cannot create a record under a
        // caller-chosen id.
        int index = indexById(devices, id);
        if (index < 0) {
            throw new IllegalArgumentException("Nie znaleziono konfiguracji do edycji.");
        }
        // Kolizja endpointu z INNYM rekordem niż edytowany.
        if (sameEndpoint.isPresent() && !id.equals(sameEndpoint.get().id())) {
            throw new IllegalArgumentException("To urządzenie jest już skonfigurowane.");
        }
        // Replaces the record at its original position, so the list order stays stable across
        // edits.
        DataSourceConfig updated = withId(incoming, id);
        devices.set(index, updated);
        // Kaskada: podrzędne RS485 śledzą endpoint rodzica.
        for (int i = 0; i < devices.size(); i++) {
            DataSourceConfig child = devices.get(i);
            if (id.equals(child.parentId())) {
                devices.set(i, child.withEndpoint(updated.source(), updated.host(), updated.port()));
            }
        }
        persist(devices);
        events.publishEvent(new DataSourcesChangedEvent());
        return updated;
    }

    /** Usuwa pojedyncze urządzenie po id wraz z jego podrzędnymi. Inne pozostają. */
    public void delete(String id) {
        // Checked up front, so a null id never reaches the equals calls in removeIf.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Brak identyfikatora konfiguracji.");
        }
        List<DataSourceConfig> devices = loadAll();
        // Removes every record with this id. The error is thrown only when none matched, and
        // nothing is persisted in that case.
        boolean removed = devices.removeIf(device -> id.equals(device.id()));
        if (!removed) {
            throw new IllegalArgumentException("Nie znaleziono konfiguracji do usunięcia.");
        }
        // Kaskada: podrzędne RS485 tego SmartLoggera.
        devices.removeIf(device -> id.equals(device.parentId()));
        persist(devices);
        events.publishEvent(new DataSourcesChangedEvent());
    }

    /** Urządzenie-zbieracz, pod które można podpinać RS485 (SmartLogger po TCP). */
    public static boolean isSmartLoggerParent(DataSourceConfig config) {
        // Exact, case-sensitive match on the stored profile id and source. validate always stores
        // the source in lower case, so a validated SmartLogger on TCP qualifies.
        return config != null
                && "huawei-smartlogger".equals(config.profileId())
                && "tcp".equals(config.source());
    }

    /**
     * Returns the request unchanged for top-level devices. For RS485 children it checks the parent
     * and overwrites source, host and port with the parent's values.
     */
    private static DataSourceConfig attachToParent(DataSourceConfig incoming,
                                                   List<DataSourceConfig> devices) {
        if (incoming.parentId() == null) {
            return incoming;
        }
        // The parent is looked up in the persisted list, so it has to be saved before any child
        // can reference it.
        DataSourceConfig parent = devices.stream()
                .filter(d -> incoming.parentId().equals(d.id()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Nie znaleziono SmartLoggera nadrzędnego."));
        if (!isSmartLoggerParent(parent)) {
            throw new IllegalArgumentException(
                    "Urządzenia RS485 można podpiąć tylko pod SmartLogger (Modbus TCP).");
        }
        // Unit 0 addresses the SmartLogger itself. A child needs its own RS485 address in the
        // range 1 to 247, and validate has already enforced the upper bound.
        if (incoming.unitId() == 0) {
            throw new IllegalArgumentException(
                    "Unit 0 to sam SmartLogger — podaj adres RS485 urządzenia.");
        }
        // Urządzenie RS485 przejmuje endpoint rodzica.
        return incoming.withEndpoint(parent.source(), parent.host(), parent.port());
    }

    /** Ładuje pełną listę; migruje dawny pojedynczy wpis (modbus.data_source) do listy. */
    private List<DataSourceConfig> loadAll() {
        // The new list key wins whenever its row exists, even if the legacy row is still present.
        Optional<Setting> current = settingRepository.findById(SETTING_KEY);
        if (current.isPresent()) {
            return readList(current.get().getValue());
        }
        Optional<Setting> legacy = settingRepository.findById(LEGACY_SETTING_KEY);
        if (legacy.isEmpty()) {
            return new ArrayList<>();
        }
        // An unreadable legacy value, or one without a host, gives an empty list. The legacy row
        // is then left in place and nothing is written.
        Optional<DataSourceConfig> single = readSingle(legacy.get().getValue());
        if (single.isEmpty()) {
            return new ArrayList<>();
        }
        // Keeps the legacy id when it is non-blank, so external references to it stay valid.
        // Otherwise it generates a UUID.
        DataSourceConfig migrated = withId(single.get(), single.get().id() == null || single.get().id().isBlank()
                ? UUID.randomUUID().toString()
                : single.get().id());
        List<DataSourceConfig> devices = new ArrayList<>();
        devices.add(migrated);
        // Writes the migrated list before deleting the legacy row. If the delete never happens,
        // the next load still reads the new key first.
        persist(devices);
        settingRepository.deleteById(LEGACY_SETTING_KEY);
        return devices;
    }

    /**
     * Zastępuje całą listę urządzeń podaną listą. Każdy wpis jest walidowany
     * przez [validate]; podane id jest zachowywane, brakujące jest generowane.
     * Zwraca liczbę zaimportowanych.
     */
    public int replaceAll(List<DataSourceConfig> incoming) {
        // A null argument leaves this list empty, and persisting it removes every configured
        // device.
        List<DataSourceConfig> next = new ArrayList<>();
        if (incoming != null) {
            for (DataSourceConfig raw : incoming) {
                DataSourceConfig validated = validate(raw);
                // validate has already turned a blank id into null, so only null needs the
                // generated UUID. A non-blank id is kept trimmed.
                String id = validated.id() == null ? UUID.randomUUID().toString() : validated.id();
                next.add(withId(validated, id));
            }
        }
        persist(next);
        // Drops the legacy row so that a later load cannot migrate stale data on top of the
        // imported list.
        settingRepository.deleteById(LEGACY_SETTING_KEY);
        events.publishEvent(new DataSourcesChangedEvent());
        return next.size();
    }

    private void persist(List<DataSourceConfig> devices) {
        try {
            // Serializes the whole list and saves it under SETTING_KEY, replacing the previous
            // value. Jackson failures become an unchecked IllegalStateException.
            settingRepository.save(new Setting(SETTING_KEY, objectMapper.writeValueAsString(devices)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Nie udało się zapisać konfiguracji źródeł danych", e);
        }
    }

    /**
     * Returns a new normalized record. It throws IllegalArgumentException with a user-facing
     * message on the first rule that fails, in this order: source, host, unit ID, profile mode,
     * profile id, custom map, function code, Huawei unit check.
     */
    private DataSourceConfig validate(DataSourceConfig request) {
        if (request == null) {
            throw new IllegalArgumentException("Brak konfiguracji źródła danych.");
        }

        String source = normalizeSource(request.source());
        String host = trimRequired(request.host(), "Brak adresu / ścieżki urządzenia.");

        int unitId = request.unitId();
        // 0 to 247 is the accepted unit-address range. 0 is allowed here, and the checks for
        // SmartLogger sub-device profiles and for RS485 children reject it later.
        if (unitId < 0 || unitId > 247) {
            throw new IllegalArgumentException("Unit ID musi być w zakresie 0-247.");
        }

        String profileMode = normalizeProfileMode(request.profileMode());
        String profileId = resolveProfileId(profileMode, request.profileId());
        List<CustomRegisterDefinition> customRegisters = normalizeCustomRegisters(profileMode, request.customRegisters());
        Integer customFunctionCode = normalizeCustomFunctionCode(profileMode, request.customFunctionCode());
        Boolean customRawAddress = normalizeCustomRawAddress(profileMode, request.customRawAddress());
        // Runs after resolveProfileId, so it sees the resolved id ("sunspec-common-inverter",
        // "custom" or a catalog id), not the raw request value.
        validateHuaweiUnitAgainstProfile(profileId, unitId);

        // Fields that do not apply to the source are cleared. Example: an rtu request with port
        // 502 is stored with port 0, and a tcp request loses baudRate, parity and stopBits.
        int port = "tcp".equals(source) ? normalizeTcpPort(request.port()) : 0;
        Integer baudRate = "rtu".equals(source) ? positiveOrNull(request.baudRate()) : null;
        String parity = "rtu".equals(source) ? normalizeParity(request.parity()) : null;
        Integer stopBits = "rtu".equals(source) ? positiveOrNull(request.stopBits()) : null;

        // invertPower is kept only when true, otherwise it is stored as null.
        return new DataSourceConfig(
                trimToNull(request.id()),
                source,
                host,
                port,
                unitId,
                trimToNull(request.protocol()),
                trimToNull(request.manufacturer()),
                trimToNull(request.model()),
                trimToNull(request.serialNumber()),
                profileMode,
                profileId,
                customRegisters,
                customFunctionCode,
                customRawAddress,
                baudRate,
                parity,
                stopBits,
                Boolean.TRUE.equals(request.invertPower()) ? Boolean.TRUE : null,
                trimToNull(request.parentId())
        );
    }

    /**
     * For sunspec and custom modes the requested profileId is ignored and a fixed id is returned.
     * Only modbus (catalog) mode has to name a profile that modbusProfileService lists.
     */
    private String resolveProfileId(String profileMode, String profileId) {
        if ("sunspec".equals(profileMode)) {
            return "sunspec-common-inverter";
        }
        if ("custom".equals(profileMode)) {
            return "custom";
        }

        String id = trimRequired(profileId, "Wybierz profil urządzenia.");
        boolean known = modbusProfileService.profiles().stream().anyMatch(p -> id.equals(p.id()));
        if (!known) {
            throw new IllegalArgumentException("Nieznany profil: " + id);
        }
        return id;
    }

    /**
     * Returns null outside custom mode, so registers sent with other modes are dropped.
     */
    private List<CustomRegisterDefinition> normalizeCustomRegisters(String profileMode, List<CustomRegisterDefinition> registers) {
        if (!"custom".equals(profileMode)) {
            return null;
        }
        if (registers == null || registers.isEmpty()) {
            throw new IllegalArgumentException("Dodaj przynajmniej jeden rejestr we własnej mapie.");
        }
        List<CustomRegisterDefinition> normalized = new ArrayList<>();
        for (CustomRegisterDefinition register : registers) {
            // Null entries are skipped rather than rejected. A list that holds only nulls still
            // fails the check after the loop.
            if (register == null) {
                continue;
            }
            String key = trimRequired(register.key(), "Każdy rejestr musi mieć klucz Lorlevik.");
            String address = trimRequired(register.address(), "Każdy rejestr musi mieć adres.");
            // Only decimal digits are accepted: "40001" passes, while "-1", "0x10" and "4.0" are
            // rejected.
            if (!address.chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException("Adres rejestru musi być liczbą: " + address);
            }
            // Blank optional fields get defaults: label falls back to the key, type to uint16,
            // scale to "1" and unit to "-".
            normalized.add(new CustomRegisterDefinition(
                    key,
                    trimToNull(register.label()) == null ? key : register.label().trim(),
                    address,
                    trimToNull(register.type()) == null ? "uint16" : register.type().trim(),
                    trimToNull(register.scale()) == null ? "1" : register.scale().trim(),
                    trimToNull(register.unit()) == null ? "-" : register.unit().trim()
            ));
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Dodaj przynajmniej jeden rejestr we własnej mapie.");
        }
        // Returns an unmodifiable copy, so callers cannot change the stored register map through
        // the result.
        return List.copyOf(normalized);
    }

    private static void validateHuaweiUnitAgainstProfile(String profileId, int unitId) {
        if (profileId == null) {
            return;
        }
        String id = profileId.toLowerCase(Locale.ROOT);
        // Case-insensitive substring match, so any profile id containing these fragments counts as
        // a SmartLogger meter or environment sub-device.
        boolean huaweiSubDevice = id.contains("smartlogger-meter") || id.contains("smartlogger-env");
        if (huaweiSubDevice && unitId == 0) {
            throw new IllegalArgumentException(
                    "Profil licznika/EMI SmartLogger wymaga unit ID = adres RS485 (1–247). "
                            + "Unit 0 to sam SmartLogger — wybierz profil „SmartLogger (plant · unit 0)”.");
        }
    }

    private static Integer normalizeCustomFunctionCode(String profileMode, Integer functionCode) {
        if (!"custom".equals(profileMode)) {
            return null;
        }
        // A missing code defaults to 3 (holding registers). Any value other than 3 or 4 is
        // rejected.
        int value = functionCode == null ? 3 : functionCode;
        if (value != 3 && value != 4) {
            throw new IllegalArgumentException("Funkcja Modbus własnej mapy musi być 3 (holding) albo 4 (input).");
        }
        return value;
    }

    private static Boolean normalizeCustomRawAddress(String profileMode, Boolean rawAddress) {
        if (!"custom".equals(profileMode)) {
            return null;
        }
        // In custom mode null becomes false, so a stored custom config always has an explicit
        // flag.
        return Boolean.TRUE.equals(rawAddress);
    }

    private static int normalizeTcpPort(int port) {
        // Zero or negative means "not given" and becomes 502. After that only values above 65535
        // can fail, for example 70000.
        int value = port > 0 ? port : 502;
        if (value < 1 || value > 65535) {
            throw new IllegalArgumentException("Port TCP musi być w zakresie 1–65535.");
        }
        return value;
    }

    /** Czyta listę; tolerancyjnie obsługuje tablicę oraz dawny pojedynczy wpis. */
    private List<DataSourceConfig> readList(String json) {
        // Blank, JSON null and unparsable content all give an empty, mutable list.
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            JsonNode root = objectMapper.readTree(json);
            if (root == null || root.isNull()) {
                return new ArrayList<>();
            }
            if (root.isArray()) {
                // Array entries are taken as stored. Unlike the single-object case below, no id is
                // generated and no host is checked.
                return objectMapper.convertValue(root, new TypeReference<List<DataSourceConfig>>() {});
            }
            // Handles a single object stored under the list key, using the same host requirement
            // and id generation as the legacy migration.
            DataSourceConfig single = objectMapper.treeToValue(root, DataSourceConfig.class);
            if (single == null || single.host() == null || single.host().isBlank()) {
                return new ArrayList<>();
            }
            List<DataSourceConfig> devices = new ArrayList<>();
            devices.add(withId(single, single.id() == null || single.id().isBlank() ? UUID.randomUUID().toString() : single.id()));
            return devices;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    private Optional<DataSourceConfig> readSingle(String json) {
        try {
            // A null or malformed value throws inside the try and is reported as empty.
            DataSourceConfig config = objectMapper.readValue(json, DataSourceConfig.class);
            if (config == null || config.host() == null || config.host().isBlank()) {
                return Optional.empty();
            }
            return Optional.of(config);
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1.
     */
    private static int indexById(List<DataSourceConfig> devices, String id) {
        for (int i = 0; i < devices.size(); i++) {
            if (id.equals(devices.get(i).id())) {
                return i;
            }
        }
        return -1;
    }

    /** Ten sam endpoint — różne urządzenia (Unit ID) na jednym kablu/IP są legalne. */
    private static boolean sameEndpoint(DataSourceConfig left, DataSourceConfig right) {
        // source and host are compared directly, so both records must carry them. validate
        // guarantees this for incoming requests.
        if (left == null || right == null) {
            return false;
        }
        if (!left.source().equals(right.source())) {
            return false;
        }
        if (!left.host().equalsIgnoreCase(right.host())) {
            return false;
        }
        if (left.unitId() != right.unitId()) {
            return false;
        }
        return !"tcp".equals(left.source()) || left.port() == right.port();
    }

    /**
     * Copies all nineteen components and replaces only id, keeping invertPower and parentId.
     */
    private static DataSourceConfig withId(DataSourceConfig config, String id) {
        return new DataSourceConfig(
                id,
                config.source(),
                config.host(),
                config.port(),
                config.unitId(),
                config.protocol(),
                config.manufacturer(),
                config.model(),
                config.serialNumber(),
                config.profileMode(),
                config.profileId(),
                config.customRegisters(),
                config.customFunctionCode(),
                config.customRawAddress(),
                config.baudRate(),
                config.parity(),
                config.stopBits(),
                config.invertPower(),
                config.parentId()
        );
    }

    private static String normalizeSource(String source) {
        // Trimmed and lower-cased, so " TCP " is accepted and stored as "tcp". A null value
        // becomes empty and is rejected.
        String value = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        if (!"tcp".equals(value) && !"rtu".equals(value)) {
            throw new IllegalArgumentException("Źródło musi być tcp albo rtu.");
        }
        return value;
    }

    private static String normalizeProfileMode(String mode) {
        String value = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        // "catalog" is an accepted alias and is stored as "modbus", so resolveProfileId treats
        // both the same.
        if ("catalog".equals(value)) {
            value = "modbus";
        }
        if (!"sunspec".equals(value) && !"modbus".equals(value) && !"custom".equals(value)) {
            throw new IllegalArgumentException("Tryb profilu musi być sunspec, modbus albo custom.");
        }
        return value;
    }

    private static String normalizeParity(String parity) {
        // Unlike the other normalizers, unknown parity values are not rejected. They silently
        // become "none", the same as null.
        String value = parity == null ? "none" : parity.trim().toLowerCase(Locale.ROOT);
        if (!"even".equals(value) && !"odd".equals(value) && !"none".equals(value)) {
            return "none";
        }
        return value;
    }

    private static String trimRequired(String value, String message) {
        // Rejects null, empty and whitespace-only values. Otherwise returns the trimmed text.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private static String trimToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static Integer positiveOrNull(Integer value) {
        // Zero and negative values become null, so RTU serial settings are either positive or
        // absent.
        return value == null || value <= 0 ? null : value;
    }

    /**
     * Carries no data and only signals that the stored list changed. It is published after each
     * successful save, delete and replaceAll.
     */
    public record DataSourcesChangedEvent() {
    }

    /**
     * Unknown JSON properties are ignored, so stored entries that carry extra fields still
     * deserialize.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record DataSourceConfig(
            @JsonProperty("id") String id,
            @JsonProperty("source") String source,
            @JsonProperty("host") String host,
            @JsonProperty("port") int port,
            @JsonProperty("unitId") int unitId,
            @JsonProperty("protocol") String protocol,
            @JsonProperty("manufacturer") String manufacturer,
            @JsonProperty("model") String model,
            @JsonProperty("serialNumber") String serialNumber,
            @JsonProperty("profileMode") String profileMode,
            @JsonProperty("profileId") String profileId,
            @JsonProperty("customRegisters") List<CustomRegisterDefinition> customRegisters,
            @JsonProperty("customFunctionCode") Integer customFunctionCode,
            @JsonProperty("customRawAddress") Boolean customRawAddress,
            @JsonProperty("baudRate") Integer baudRate,
            @JsonProperty("parity") String parity,
            @JsonProperty("stopBits") Integer stopBits,
            @JsonProperty("invertPower") Boolean invertPower,
            @JsonProperty("parentId") String parentId
    ) {
        /** Konstruktor bez invertPower i parentId (oba null). */
        public DataSourceConfig(
                String id, String source, String host, int port, int unitId,
                String protocol, String manufacturer, String model, String serialNumber,
                String profileMode, String profileId, List<CustomRegisterDefinition> customRegisters,
                Integer customFunctionCode, Boolean customRawAddress,
                Integer baudRate, String parity, Integer stopBits
        ) {
            this(id, source, host, port, unitId, protocol, manufacturer, model, serialNumber,
                    profileMode, profileId, customRegisters, customFunctionCode, customRawAddress,
                    baudRate, parity, stopBits, null, null);
        }

        /** Kopia z nowym endpointem (np. po zmianie adresu SmartLoggera). */
        DataSourceConfig withEndpoint(String newSource, String newHost, int newPort) {
            // Keeps id, unitId, parentId and every other field. The new endpoint is taken as given
            // and not validated again.
            return new DataSourceConfig(id, newSource, newHost, newPort, unitId,
                    protocol, manufacturer, model, serialNumber,
                    profileMode, profileId, customRegisters, customFunctionCode, customRawAddress,
                    baudRate, parity, stopBits, invertPower, parentId);
        }
    }

    /**
     * Stored as strings, including address and scale. normalizeCustomRegisters fills the defaults
     * and checks that address is numeric.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CustomRegisterDefinition(
            @JsonProperty("key") String key,
            @JsonProperty("label") String label,
            @JsonProperty("address") String address,
            @JsonProperty("type") String type,
            @JsonProperty("scale") String scale,
            @JsonProperty("unit") String unit
    ) {
    }
}
