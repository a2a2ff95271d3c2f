/*
 * Scans Modbus unit IDs behind a parent gateway data source over Modbus TCP and reports what
 * answers at each ID. scan checks the parent, clamps the unit range and calls probe for each ID in
 * turn; probe tries the inverter model registers, then the meter registers, then the weather
 * station registers, and the first that decodes gives the entry. Each found entry is marked with
 * the id of an already configured child data source on the same parent and unit, if there is one.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.ModbusTcpClient;

/**
 * Aktywne wykrywanie urządzeń Huawei na magistrali RS485 widocznej przez
 * SmartLoggera (Modbus TCP). Odpytuje unit ID 1..maxUnit (domyślnie 32, najwyżej 247)
 * i rozpoznaje: falownik (rejestr modelu 30000), licznik (rejestr 32260)
 * i stację pogodową EMI (rejestr 40031).
 */
@Service
public class SmartLoggerScanService {

    /** Domyślny górny unit ID skanowania. */
    static final int DEFAULT_MAX_UNIT = 32;
    /**
     * Raw register value treated as "no data" by environment, together with 0xFFFF.
     */
    private static final int NO_DATA = 0x7FFF;

    private final ModbusDataSourceService dataSourceService;
    /**
     * One client reused for every read of every scan.
     */
    private final ModbusTcpClient client = new ModbusTcpClient(2000, 1500, false);

    public SmartLoggerScanService(ModbusDataSourceService dataSourceService) {
        this.dataSourceService = dataSourceService;
    }

    public ScanResult scan(String parentId, Integer maxUnit) {
        List<ModbusDataSourceService.DataSourceConfig> all = dataSourceService.list();
        ModbusDataSourceService.DataSourceConfig parent = all.stream().filter(d -> d.id().equals(parentId))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Nie znaleziono SmartLoggera."));
        if (!ModbusDataSourceService.isSmartLoggerParent(parent)) {
            throw new IllegalArgumentException("Wykrywanie RS485 działa tylko dla SmartLoggera (Modbus TCP).");
        }
        // Clamps the upper unit to 1..247: null gives 32, 500 gives 247, and 0 or negative gives
        // 1.
        int last = Math.max(1, Math.min(maxUnit == null ? DEFAULT_MAX_UNIT : maxUnit, 247));
        String host = parent.host().trim();
        int port = parent.port() > 0 ? parent.port() : 502;
        List<ScanEntry> found = new ArrayList<>();
        // IDs are probed one after another, so a full scan costs up to three reads per silent or
        // unknown ID.
        for (int unit = 1; unit <= last; unit++) {
            ScanEntry e = probe(host, port, unit);
            if (e != null) {
                int u = unit;
                String configuredId = all.stream()
                        .filter(d -> parentId.equals(d.parentId()) && d.unitId() == u)
                        .map(ModbusDataSourceService.DataSourceConfig::id).findFirst().orElse(null);
                found.add(e.withConfiguredId(configuredId));
            }
        }
        return new ScanResult(parentId, host, port, last, found);
    }

    private ScanEntry probe(String host, int port, int unit) {
        // 30000: nazwa modelu falownika (ASCII, 15 rejestrów); timeout = brak urządzenia.
        Read model = read(host, port, unit, 30000, 15);
        // A timeout on the first read ends the probe for this ID; other read errors leave regs
        // null and the later reads still run.
        if (model.timedOut()) return null;
        if (model.regs() != null) {
            String name = ascii(model.regs());
            if (!name.isBlank()) {
                return new ScanEntry(unit, "inverter", name, null, Map.of(), null);
            }
        }
        // 32260: 32-bitowa wartość licznika, podawana jako napięcie L1 (/100).
        Read meter = read(host, port, unit, 32260, 2);
        if (meter.regs() != null) {
            // The two registers form one unsigned 32-bit value, high word first: [0x0000, 0x5A1C]
            // gives 23068, reported as 230.68.
            long raw = ((meter.regs()[0] & 0xFFFFL) << 16) | (meter.regs()[1] & 0xFFFFL);
            // Zero and all-ones are taken as "no meter".
            if (raw > 0 && raw != 0xFFFFFFFFL) {
                return new ScanEntry(unit, "meter", "Analizator / licznik",
                        "huawei-smartlogger-meter", Map.of("voltage_l1", raw / 100.0), null);
            }
        }
        // 40031: wiatr, kierunek wiatru, temperatura modułu i otoczenia, nasłonecznienie GHI stacji EMI.
        Read env = read(host, port, unit, 40031, 5);
        if (env.regs() != null) {
            Map<String, Double> values = environment(env.regs());
            if (!values.isEmpty()) {
                return new ScanEntry(unit, "env", "Stacja pogodowa (EMI)",
                        "huawei-smartlogger-env", values, null);
            }
        }
        return null;
    }

    /** Dekoduje 5 rejestrów od 40031 jako wartości ze znakiem; pomija brak danych (0x7FFF, 0xFFFF). */
    static Map<String, Double> environment(int[] regs) {
        String[] keys = {"wind_speed", "wind_direction", "temperature_module",
                "temperature_ambient", "irradiance_ghi"};
        double[] divisors = {10, 1, 10, 10, 10};
        Map<String, Double> values = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keys.length && i < regs.length; i++) {
            int value = regs[i] & 0xFFFF;
            // 0xFFFF is checked before the sign step, so a raw -1 reading is dropped as no data as
            // well.
            if (value == NO_DATA || value == 0xFFFF) {
                continue;
            }
            if (value > 0x7FFF) {
                value -= 0x10000;
            }
            values.put(keys[i], value / divisors[i]);
        }
        return values;
    }

    /** Odczytuje tekst ASCII z rejestrów (big-endian, do pierwszego NUL). */
    static String ascii(int[] regs) {
        // Each register gives two bytes, high byte first: 0x4142 becomes "AB".
        byte[] bytes = new byte[regs.length * 2];
        for (int i = 0; i < regs.length; i++) {
            bytes[i * 2] = (byte) (regs[i] >> 8);
            bytes[i * 2 + 1] = (byte) regs[i];
        }
        String text = new String(bytes, StandardCharsets.US_ASCII);
        int nul = text.indexOf(0);
        if (nul >= 0) {
            text = text.substring(0, nul);
        }
        // Bytes above 0x7F decode as replacement characters under US-ASCII and are removed here
        // with any other non-printable character.
        return text.replaceAll("[^\\x20-\\x7e]", "").trim();
    }

    /**
     * Only IOException is caught; any other exception from the client leaves scan.
     */
    private Read read(String host, int port, int unit, int address, int count) {
        try {
            return new Read(client.readHoldingRegisters(host, port, unit, address, count, false), false);
        } catch (IOException e) {
            // A message containing "timeout" in any case marks a timeout; a null message counts as
            // another error.
            String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(java.util.Locale.ROOT);
            // Timeout oznacza brak odpowiedzi pod tym unit ID.
            return new Read(null, msg.contains("timeout"));
        }
    }

    private record Read(int[] regs, boolean timedOut) {}

    public record ScanEntry(int unitId, String kind, String model,
                            String suggestedProfileId, Map<String, Double> values, String configuredId) {
        /**
         * Returns a copy with only configuredId set; the other fields are the same.
         */
        ScanEntry withConfiguredId(String id) {
            return new ScanEntry(unitId, kind, model, suggestedProfileId, values, id);
        }
    }

    /**
     * maxUnit holds the clamped upper ID that was scanned, not the requested one.
     */
    public record ScanResult(String parentId, String host, int port, int maxUnit,
                             List<ScanEntry> devices) {}
}
