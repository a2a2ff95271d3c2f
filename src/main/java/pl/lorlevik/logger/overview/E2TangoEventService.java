/*
 * Reads event history and LED states from e2TANGO protection relays over Modbus TCP, picking them
 * from the configured data sources by profile. For events it reads two counter registers, then
 * fetches up to limit eight-word records in batches of fifteen. parse decodes each record, adding
 * a description from the dictionary loaded at startup and a severity derived from that text. Event
 * results are cached for ten seconds per device and limit; LED reads are not cached. RTU sources
 * and failed reads yield entries with ok false instead of exceptions.
 */
package pl.lorlevik.logger.overview;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.ModbusTcpClient;
import pl.lorlevik.logger.service.ModbusDataSourceService;

/**
 * Historia zdarzeń i stan lampek LED przekaźnika e2TANGO, odczytywane przez
 * Modbus TCP. Opisy tekstowe zdarzeń pochodzą ze słownika {@code e2tango-events.json}.
 */
@Service
public class E2TangoEventService {

    private static final Logger log = LoggerFactory.getLogger(E2TangoEventService.class);
    /** Rejestr-licznik: [0] = nowe zdarzenia, [1] = liczba zdarzeń w pamięci. */
    private static final int REG_EVENT_COUNTS = 0x0501;
    /** Rejestry lampek LED: [0] = czerwone, [1] = zielone. */
    private static final int REG_LED_RED = 0x0086;
    /** Bazowy rejestr pierwszego zdarzenia; następne ({@value #EVENT_REGISTERS} słów) dalej. */
    private static final int EVENT_BASE = 0x1000;
    /**
     * Each record is 8 words: code, a word of two byte-sized ints, a float over two words, then
     * year/month, day/hour, minute/second and milliseconds.
     */
    private static final int EVENT_REGISTERS = 8;
    private static final int MAX_EVENTS = 1024;
    /** Liczba zdarzeń odczytywanych jednym zapytaniem. */
    private static final int EVENTS_PER_REQUEST = 15;
    /** Czas ważności odczytu zdarzeń w pamięci podręcznej. */
    private static final long CACHE_TTL_MS = 10_000;

    private final ModbusDataSourceService dataSourceService;
    private final ModbusTcpClient client = new ModbusTcpClient(3000, 3000, false);
    /**
     * Keyed by device id plus limit, so one device read with different limits is cached
     * separately.
     */
    private final Map<String, CachedEvents> cache = new ConcurrentHashMap<>();
    /**
     * Stays empty until loadNames succeeds and is then replaced as a whole.
     */
    private Map<Integer, String> names = Map.of();

    public E2TangoEventService(ModbusDataSourceService dataSourceService) {
        this.dataSourceService = dataSourceService;
    }

    @PostConstruct
    void loadNames() {
        // Keys must be decimal integers. A missing file, bad JSON or a non-numeric key leaves
        // names empty, so descriptions fall back to "Zdarzenie <code>", which severityFor rates
        // INFO.
        try (InputStream in = new ClassPathResource("e2tango-events.json").getInputStream()) {
            Map<String, String> raw = new ObjectMapper().readValue(in, new TypeReference<Map<String, String>>() {
            });
            Map<Integer, String> parsed = new HashMap<>();
            raw.forEach((k, v) -> parsed.put(Integer.parseInt(k), v));
            names = Map.copyOf(parsed);
        } catch (IOException | RuntimeException e) {
            log.warn("e2TANGO: nie wczytano słownika kodów zdarzeń: {}", e.getMessage());
        }
    }

    public List<DeviceEvents> readAll(int limit) {
        // Clamps the limit to 1..1024: 0 or a negative value reads one event, 5000 reads at most
        // 1024.
        int capped = Math.max(1, Math.min(limit, MAX_EVENTS));
        List<DeviceEvents> result = new ArrayList<>();
        for (ModbusDataSourceService.DataSourceConfig config : dataSourceService.list()) {
            if (!isE2Tango(config)) {
                continue;
            }
            // Relays are read one after another; a failing relay adds an error entry without
            // stopping the rest.
            result.add(read(config, capped));
        }
        return result;
    }

    /** Aktualny stan lampek LED każdego przekaźnika e2TANGO. */
    public List<DeviceLeds> readLeds() {
        List<DeviceLeds> result = new ArrayList<>();
        for (ModbusDataSourceService.DataSourceConfig config : dataSourceService.list()) {
            if (!isE2Tango(config)) {
                continue;
            }
            String name = displayName(config);
            if ("rtu".equals(config.source())) {
                result.add(new DeviceLeds(config.id(), name, false, "Lampki LED: tylko Modbus TCP", 0, 0));
                continue;
            }
            try {
                // Port falls back to 502 when it is 0 or negative; the two words from REG_LED_RED
                // are the red mask, then the green mask.
                int[] regs = client.readInputRegisters(config.host().trim(),
                        config.port() > 0 ? config.port() : 502, config.unitId(), REG_LED_RED, 2, false);
                result.add(new DeviceLeds(config.id(), name, true, null, regs[0], regs[1]));
            } catch (IOException | RuntimeException e) {
                log.warn("e2TANGO {}: nie udało się odczytać diod LED: {}", config.host(), e.getMessage());
                result.add(new DeviceLeds(config.id(), name, false, e.getMessage(), 0, 0));
            }
        }
        return result;
    }

    private static String displayName(ModbusDataSourceService.DataSourceConfig config) {
        String name = ((config.manufacturer() == null ? "" : config.manufacturer() + " ")
                + (config.model() == null ? "" : config.model())).trim();
        // Example: manufacturer null and model "T" gives "T"; with both null the host is used.
        return name.isBlank() ? config.host() : name;
    }

    private DeviceEvents read(ModbusDataSourceService.DataSourceConfig config, int limit) {
        String name = displayName(config);
        String cacheKey = config.id() + ":" + limit;
        CachedEvents cached = cache.get(cacheKey);
        if (cached != null && System.currentTimeMillis() - cached.atMs < CACHE_TTL_MS) {
            return cached.value;
        }
        DeviceEvents value;
        if ("rtu".equals(config.source())) {
            value = new DeviceEvents(config.id(), name, false, "Historia zdarzeń: tylko Modbus TCP", 0, 0,
                    List.of());
        } else {
            try {
                value = readTcp(config, name, limit);
            } catch (IOException | RuntimeException e) {
                log.warn("e2TANGO {}: nie udało się odczytać zdarzeń: {}", config.host(), e.getMessage());
                value = new DeviceEvents(config.id(), name, false, e.getMessage(), 0, 0, List.of());
            }
        }
        // Error and RTU results are cached too, so a relay that just failed is not asked again
        // within the ten-second window.
        cache.put(cacheKey, new CachedEvents(System.currentTimeMillis(), value));
        return value;
    }

    private DeviceEvents readTcp(ModbusDataSourceService.DataSourceConfig config, String name, int limit)
            throws IOException {
        String host = config.host().trim();
        int port = config.port() > 0 ? config.port() : 502;
        int[] counts = client.readInputRegisters(host, port, config.unitId(), REG_EVENT_COUNTS, 2, false);
        int newEvents = counts[0];
        // The device's stored count is capped at MAX_EVENTS; newEvents is passed through as read.
        int total = Math.min(counts[1], MAX_EVENTS);
        int wanted = Math.min(limit, total);
        if (wanted == 0) {
            return new DeviceEvents(config.id(), name, true, null, newEvents, total, List.of());
        }
        // Ceiling division into batches. Example: wanted 40 gives 3 requests at 0x1000, 0x1078 and
        // 0x10F0 of 120, 120 and 80 registers.
        int requests = (wanted + EVENTS_PER_REQUEST - 1) / EVENTS_PER_REQUEST;
        int[] addresses = new int[requests];
        int[] lengths = new int[requests];
        for (int i = 0; i < requests; i++) {
            int first = i * EVENTS_PER_REQUEST;
            addresses[i] = EVENT_BASE + first * EVENT_REGISTERS;
            lengths[i] = Math.min(EVENTS_PER_REQUEST, wanted - first) * EVENT_REGISTERS;
        }
        int[][] blocks = client.readRegisterBlocks(host, port, config.unitId(), addresses, lengths, false, 4);
        List<TangoEvent> events = new ArrayList<>();
        int index = 0;
        for (int[] block : blocks) {
            // index advances for every 8-word slot, including empty ones that parse drops, so
            // indexes can have gaps; a leftover shorter than 8 words is ignored.
            for (int offset = 0; offset + EVENT_REGISTERS <= block.length; offset += EVENT_REGISTERS) {
                TangoEvent event = parse(index++, block, offset);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        return new DeviceEvents(config.id(), name, true, null, newEvents, total, events);
    }

    /** Dekoduje jedno zdarzenie z 8 rejestrów; kod 0 oznacza pusty wpis. */
    TangoEvent parse(int index, int[] regs, int offset) {
        int code = regs[offset];
        if (code == 0) {
            return null;
        }
        int ints = regs[offset + 1];
        // Word 3 gives the high 16 bits and word 2 the low 16 bits of an IEEE-754 float; NaN or
        // infinite results become a null value.
        float value = Float.intBitsToFloat((regs[offset + 3] << 16) | regs[offset + 2]);
        int yearAndMonth = regs[offset + 4];
        int dayAndHour = regs[offset + 5];
        int minuteAndSecond = regs[offset + 6];
        // Each date word packs two fields, high byte first: yearAndMonth 0x1803 gives year 24 and
        // month 3.
        Long timestamp = toEpochMs(yearAndMonth >> 8, yearAndMonth & 0xFF, dayAndHour >> 8,
                dayAndHour & 0xFF, minuteAndSecond >> 8, minuteAndSecond & 0xFF, regs[offset + 7]);
        String description = names.getOrDefault(code, "Zdarzenie " + code);
        return new TangoEvent(index, code, description, severityFor(description),
                ints & 0xFF, ints >> 8,
                Float.isNaN(value) || Float.isInfinite(value) ? null : (double) value, timestamp);
    }

    private static Long toEpochMs(int year, int month, int day, int hour, int minute, int second, int millis) {
        try {
            // Two-digit years become 20xx, so 24 is 2024. Milliseconds above 999 are clamped, and
            // the time is read in the JVM's default zone.
            int fullYear = year < 100 ? 2000 + year : year;
            return LocalDateTime.of(fullYear, month, day, hour, minute, second, Math.min(millis, 999) * 1_000_000)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            // An impossible date, such as month 0 or day 32, makes LocalDateTime.of throw; the
            // event then keeps a null timestamp instead of failing the read.
            return null;
        }
    }

    /** Poziom wagi na podstawie treści opisu zdarzenia. */
    static String severityFor(String description) {
        // Checked in order, so a description starting "zab." that also contains "alarm" is MAJOR,
        // not CRITICAL; anything unmatched is INFO.
        String d = description.toLowerCase(Locale.ROOT);
        if (d.contains("alarm") || d.startsWith("błąd") || d.startsWith("uszk.")
                || d.startsWith("brak") || d.startsWith("bateria") || d.startsWith("utrata")
                || d.startsWith("nieudane")) {
            return "MAJOR";
        }
        if (d.startsWith("zab.") || d.startsWith("definitywne") || d.startsWith("przekroczenie")) {
            return "CRITICAL";
        }
        if (d.startsWith("pob.")) {
            return "WARNING";
        }
        return "INFO";
    }

    private static boolean isE2Tango(ModbusDataSourceService.DataSourceConfig config) {
        // Needs both the protection role and an id containing "e2tango": "relay-protection" is
        // excluded, and a sunspec mode makes the role inverter.
        return "protection".equals(CanonicalPointNormalizer.deviceRole(config.profileId(), config.profileMode()))
                && config.profileId() != null
                && config.profileId().toLowerCase(Locale.ROOT).contains("e2tango");
    }

    public record TangoEvent(int index, int code, String description, String severity,
                             int int1, int int2, Double value, Long tsEpochMs) {
    }

    public record DeviceEvents(String deviceId, String deviceName, boolean ok, String error,
                               int newEvents, int totalEvents, List<TangoEvent> events) {
    }

    private record CachedEvents(long atMs, DeviceEvents value) {
    }

    /** Maski bitowe lampek czerwonych i zielonych. */
    public record DeviceLeds(String deviceId, String deviceName, boolean ok, String error, int red, int green) {
    }
}
