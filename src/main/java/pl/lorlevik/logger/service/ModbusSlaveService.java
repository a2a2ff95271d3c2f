/*
 * Runs an optional Modbus TCP slave that exposes the latest plant telemetry as holding registers,
 * driven by settings stored in the repository. `publishPlantValues` stores a snapshot and encodes
 * it into a fresh register array kept in an `AtomicReference`. The server fetches a clone of that
 * array through `currentRegisters` and reads the unit ID from the settings on each lookup.
 * `applyRuntime` runs on application ready and after `save`. Under `serverLock` it stops any
 * running server and, if the slave is enabled, starts a new one, recording start failures in
 * `lastError`. `exposedTelemetry` returns the same selected values unscaled, as a keyed map.
 */
package pl.lorlevik.logger.service;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.slave.ModbusSlaveRegisterMap;
import pl.lorlevik.logger.modbus.slave.ModbusTcpSlaveServer;
import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

@Service
public class ModbusSlaveService {

    private static final Logger log = LoggerFactory.getLogger(ModbusSlaveService.class);

    public static final String KEY_ENABLED = "modbus.slave.enabled";
    public static final String KEY_PORT = "modbus.slave.port";
    public static final String KEY_UNIT_ID = "modbus.slave.unit_id";

    public static final int DEFAULT_PORT = 502;
    public static final int DEFAULT_UNIT_ID = 1;
    /**
     * The pool is 500–520 inclusive. `save` rejects other ports, while `readConfig` silently falls
     * back to `DEFAULT_PORT`.
     */
    public static final List<Integer> ALLOWED_PORTS = List.of(
            500, 501, 502, 503, 504, 505, 506, 507, 508, 509,
            510, 511, 512, 513, 514, 515, 516, 517, 518, 519, 520
    );

    private final SettingRepository settingRepository;
    private final SystemTimeService systemTimeService;

    /**
     * Each publish swaps in a newly built array instead of writing into the old one, so readers
     * always see one complete encoding.
     */
    private final AtomicReference<int[]> registers = new AtomicReference<>(new int[ModbusSlaveRegisterMap.REGISTER_COUNT]);
    /**
     * Starts as the empty snapshot so that `encode` and `exposedTelemetry` work before the first
     * publish.
     */
    private final AtomicReference<TelemetrySnapshot> telemetry = new AtomicReference<>(TelemetrySnapshot.empty());
    /**
     * Serializes stop-and-start sequences from `applyRuntime` and `shutdown`, so two calls cannot
     * interleave and start two servers.
     */
    private final Object serverLock = new Object();
    /**
     * Volatile so that `status()` can read it without taking the lock.
     */
    private volatile ModbusTcpSlaveServer server;
    private volatile String lastError = "";

    public ModbusSlaveService(SettingRepository settingRepository, SystemTimeService systemTimeService) {
        this.settingRepository = settingRepository;
        this.systemTimeService = systemTimeService;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        applyRuntime();
    }

    @PreDestroy
    public void shutdown() {
        synchronized (serverLock) {
            stopServer();
        }
    }

    /**
     * Configuration is reread on each call. `listenPort` reports the server's own port while it
     * runs and the configured port otherwise.
     */
    public SlaveStatus status() {
        Config config = readConfig();
        ModbusTcpSlaveServer current = server;
        boolean running = current != null && current.isRunning();
        return new SlaveStatus(
                config.enabled(),
                config.port(),
                config.unitId(),
                running,
                running ? current.port() : config.port(),
                running ? current.activeClients() : 0,
                lastError == null ? "" : lastError,
                ALLOWED_PORTS,
                ModbusSlaveRegisterMap.REGISTERS
        );
    }

    /**
     * Both checks run before anything is persisted, so invalid values never reach the repository.
     * The three settings are saved separately and then applied by restarting the server.
     */
    public SlaveStatus save(boolean enabled, int port, int unitId) {
        if (!ALLOWED_PORTS.contains(port)) {
            throw new IllegalArgumentException("Port spoza dozwolonej puli (500–520)");
        }
        if (unitId < 0 || unitId > 255) {
            throw new IllegalArgumentException("Unit ID musi być w zakresie 0–255");
        }
        settingRepository.save(new Setting(KEY_ENABLED, enabled ? "true" : "false"));
        settingRepository.save(new Setting(KEY_PORT, String.valueOf(port)));
        settingRepository.save(new Setting(KEY_UNIT_ID, String.valueOf(unitId)));
        applyRuntime();
        return status();
    }

    public void publishPlantValues(Map<String, Double> values, int devicesOnline, int devicesTotal) {
        if (values == null) {
            values = Map.of();
        }
        Double ratedKw = readRatedKw().orElse(null);
        boolean ntpSynced = systemTimeService.isNtpSynchronized();
        long tsSec = System.currentTimeMillis() / 1000L;
        String plantState = resolvePlantState(devicesOnline, devicesTotal, values.get("active_power_total"));
        // 0 means all devices are online, 1 some, and 2 none or no devices at all. For example, 3
        // of 4 online gives 1.
        int quality = devicesTotal == 0 ? 2 : (devicesOnline == 0 ? 2 : (devicesOnline < devicesTotal ? 1 : 0));

        TelemetrySnapshot snap = new TelemetrySnapshot(
                Map.copyOf(values),
                devicesOnline,
                devicesTotal,
                plantState,
                ntpSynced,
                quality,
                ratedKw,
                tsSec
        );
        // The snapshot is kept as well as the encoding so that `applyRuntime` and
        // `exposedTelemetry` can rebuild or expose it later.
        telemetry.set(snap);
        registers.set(encode(snap));
    }

    public ExposedTelemetry exposedTelemetry() {
        TelemetrySnapshot snap = telemetry.get();
        // This case covers the initial empty snapshot and any publish with no values and zero
        // devices.
        if (snap == null || (snap.values().isEmpty() && snap.devicesTotal() == 0)) {
            return ExposedTelemetry.empty();
        }
        // A timestamp of 0 occurs only in the empty snapshot, so the current time is used as a
        // fallback.
        Instant measuredAt = snap.tsEpochSec() > 0L
                ? Instant.ofEpochSecond(snap.tsEpochSec())
                : Instant.now();
        return new ExposedTelemetry(measuredAt, toExposedValues(snap));
    }

    public record ExposedTelemetry(Instant measuredAt, Map<String, Object> values) {
        static ExposedTelemetry empty() {
            return new ExposedTelemetry(null, Map.of());
        }

        public boolean isEmpty() {
            return values == null || values.isEmpty();
        }
    }

    public int[] currentRegisters() {
        int[] src = registers.get();
        // The clone stops the server or any other caller from changing the shared array.
        return src == null ? new int[ModbusSlaveRegisterMap.REGISTER_COUNT] : src.clone();
    }

    private void applyRuntime() {
        Config config = readConfig();
        // Re-encodes the stored snapshot, so the new server starts with the latest values.
        rebuildFromTelemetry();
        synchronized (serverLock) {
            stopServer();
            // Clears any earlier error even when the slave ends up disabled.
            lastError = "";
            if (!config.enabled()) {
                return;
            }
            // The unit ID is read from the settings each time the server asks for it. The register
            // function ignores its argument and always returns a fresh clone of the whole array.
            ModbusTcpSlaveServer next = new ModbusTcpSlaveServer(
                    config.port(),
                    () -> readConfig().unitId(),
                    ignored -> currentRegisters()
            );
            try {
                next.start();
                server = next;
            } catch (IOException e) {
                // Falls back to `toString()` when the exception carries no message, so the status
                // never shows an empty error after a failed start.
                lastError = e.getMessage() != null ? e.getMessage() : e.toString();
                log.warn("Nie udało się uruchomić Modbus TCP slave na porcie {}: {}", config.port(), lastError);
                try {
                    // Stops the partly started instance. Exceptions here are swallowed so that
                    // `lastError` keeps the start failure.
                    next.stop();
                } catch (Exception ignored) {
                    // noop
                }
                server = null;
            }
        }
    }

    /**
     * Callers hold `serverLock`.
     */
    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void rebuildFromTelemetry() {
        registers.set(encode(telemetry.get()));
    }

    /**
     * "true" in any case or "1" enables the slave. Unparsable or out-of-range port and unit values
     * revert to 502 and 1.
     */
    private Config readConfig() {
        boolean enabled = settingRepository.findById(KEY_ENABLED)
                .map(Setting::getValue)
                .map(v -> "true".equalsIgnoreCase(v) || "1".equals(v))
                .orElse(false);
        int port = settingRepository.findById(KEY_PORT)
                .map(Setting::getValue)
                .map(this::parseIntSafe)
                .filter(ALLOWED_PORTS::contains)
                .orElse(DEFAULT_PORT);
        int unitId = settingRepository.findById(KEY_UNIT_ID)
                .map(Setting::getValue)
                .map(this::parseIntSafe)
                .filter(u -> u >= 0 && u <= 255)
                .orElse(DEFAULT_UNIT_ID);
        return new Config(enabled, port, unitId);
    }

    /**
     * Returns null for any failure, including null input. `Optional.map` turns a null result into
     * empty, so the defaults then apply.
     */
    private Integer parseIntSafe(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or unparsable setting gives empty, and rated power is then left out of the
     * registers and the exposed map.
     */
    private Optional<Double> readRatedKw() {
        return settingRepository.findById("plant.rated_power_kw")
                .map(Setting::getValue)
                .flatMap(v -> {
                    try {
                        return Optional.of(Double.parseDouble(v.trim()));
                    } catch (Exception e) {
                        return Optional.empty();
                    }
                });
    }

    /**
     * Checks run in order: no devices, then none online, then power above 50, then full versus
     * partial. For example, 2 of 3 online at 1200 gives PRODUCING, and at 10 gives PARTIAL.
     */
    private static String resolvePlantState(int online, int total, Double powerW) {
        if (total <= 0) {
            return "NO_DEVICES";
        }
        if (online <= 0) {
            return "OFFLINE";
        }
        if (powerW != null && powerW > 50) {
            return "PRODUCING";
        }
        return online == total ? "ONLINE" : "PARTIAL";
    }

    /**
     * Null and unknown states map to 0, the same code as NO_DEVICES.
     */
    private static int plantStateCode(String state) {
        if (state == null) {
            return 0;
        }
        return switch (state.toUpperCase(Locale.ROOT)) {
            case "NO_DEVICES" -> 0;
            case "OFFLINE" -> 1;
            case "FAULT" -> 2;
            case "STANDBY" -> 3;
            case "PRODUCING" -> 4;
            case "ONLINE" -> 5;
            case "PARTIAL" -> 6;
            default -> 0;
        };
    }

    // 32 holding registers; 32-bit values take two words, high word first.
    private static int[] encode(TelemetrySnapshot snap) {
        // Scaled fields use fixed factors: power factor ×1000, frequency ×100 (50.02 becomes
        // 5002), energies ×100, and state of charge, voltages and rated kW ×10. Missing or
        // non-finite values encode as 0.
        int[] regs = new int[ModbusSlaveRegisterMap.REGISTER_COUNT];
        Map<String, Double> v = snap.values();

        writeInt32(regs, 0, toInt(v.get("active_power_total")));
        writeInt32(regs, 2, toInt(v.get("reactive_power_total")));
        // Single registers are unsigned, so a negative power factor such as -0.95 becomes -950 and
        // is clamped to 0.
        regs[4] = clampU16(scale(v.get("power_factor"), 1000));
        regs[5] = clampU16(scale(v.get("frequency"), 100));
        // Negative energy is clamped to 0 by `scaleLong`. Values beyond 32 bits keep only their
        // low 32 bits.
        writeUInt32(regs, 6, scaleLong(v.get("energy_produced_today"), 100));
        writeUInt32(regs, 8, scaleLong(v.get("energy_produced_total"), 100));
        regs[10] = clampU16(scale(v.get("battery_soc"), 10));
        writeInt32(regs, 11, toInt(v.get("battery_power")));
        regs[13] = clampU16(snap.devicesOnline());
        regs[14] = clampU16(snap.devicesTotal());
        regs[15] = clampU16(plantStateCode(snap.plantState()));
        regs[16] = snap.ntpSynced() ? 1 : 0;
        regs[17] = clampU16(snap.quality());
        regs[18] = clampU16(scale(first(v, "voltage_l1", "voltage_ab", "voltage_l12"), 10));
        regs[19] = clampU16(scale(first(v, "voltage_l2", "voltage_bc"), 10));
        regs[20] = clampU16(scale(first(v, "voltage_l3", "voltage_ca"), 10));
        writeUInt32(regs, 21, snap.tsEpochSec());
        regs[23] = clampU16(scale(snap.ratedPowerKw(), 10));
        // When no meter reading is present, the plant's own active power fills these registers.
        writeInt32(regs, 24, toInt(first(v, "grid_meter_power", "active_power_total")));
        writeInt32(regs, 26, toInt(v.get("load_power")));
        writeUInt32(regs, 28, scaleLong(first(v, "energy_export_today", "grid_export_energy_today"), 100));
        writeUInt32(regs, 30, scaleLong(first(v, "energy_import_today", "grid_import_energy_today"), 100));
        return regs;
    }

    /**
     * Uses the same key selection and fallbacks as `encode`, but keeps raw unscaled values and the
     * state name. `LinkedHashMap` keeps insertion order.
     */
    private static Map<String, Object> toExposedValues(TelemetrySnapshot snap) {
        Map<String, Double> v = snap.values();
        Map<String, Object> out = new LinkedHashMap<>();
        put(out, "active_power_total", v.get("active_power_total"));
        put(out, "reactive_power_total", v.get("reactive_power_total"));
        put(out, "power_factor", v.get("power_factor"));
        put(out, "frequency", v.get("frequency"));
        put(out, "energy_produced_today", v.get("energy_produced_today"));
        put(out, "energy_produced_total", v.get("energy_produced_total"));
        put(out, "battery_soc", v.get("battery_soc"));
        put(out, "battery_power", v.get("battery_power"));
        put(out, "devices_online", snap.devicesOnline());
        put(out, "devices_total", snap.devicesTotal());
        put(out, "plant_state", snap.plantState());
        // Exposed as 0 or 1 to match register 16.
        put(out, "ntp_synced", snap.ntpSynced() ? 1 : 0);
        put(out, "data_quality", snap.quality());
        put(out, "voltage_l1", first(v, "voltage_l1", "voltage_ab", "voltage_l12"));
        put(out, "voltage_l2", first(v, "voltage_l2", "voltage_bc"));
        put(out, "voltage_l3", first(v, "voltage_l3", "voltage_ca"));
        put(out, "rated_power_kw", snap.ratedPowerKw());
        put(out, "grid_meter_power", first(v, "grid_meter_power", "active_power_total"));
        put(out, "load_power", v.get("load_power"));
        put(out, "energy_export_today", first(v, "energy_export_today", "grid_export_energy_today"));
        put(out, "energy_import_today", first(v, "energy_import_today", "grid_import_energy_today"));
        return out;
    }

    /**
     * Leaves out any key not listed in `TELEMETRY_KEYS`, and any null value.
     */
    private static void put(Map<String, Object> target, String key, Object value) {
        if (!ModbusSlaveRegisterMap.TELEMETRY_KEYS.contains(key) || value == null) {
            return;
        }
        target.put(key, value);
    }

    /**
     * Returns the value of the first key that is present and non-null, so the order of the keys
     * sets their priority.
     */
    private static Double first(Map<String, Double> values, String... keys) {
        for (String key : keys) {
            Double v = values.get(key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Rounds half up and saturates to the int range. For example, 2.5 gives 3 and -2.5 gives -2.
     * Null, NaN and infinities give 0.
     */
    private static int toInt(Double value) {
        if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        long rounded = Math.round(value);
        if (rounded > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (rounded < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) rounded;
    }

    /**
     * Non-finite and null inputs give 0. `Math.round` saturates at the long range.
     */
    private static long scale(Double value, double factor) {
        if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
            return 0L;
        }
        return Math.round(value * factor);
    }

    private static long scaleLong(Double value, double factor) {
        long scaled = scale(value, factor);
        return scaled < 0L ? 0L : scaled;
    }

    private static int clampU16(long value) {
        if (value < 0L) {
            return 0;
        }
        if (value > 65535L) {
            return 65535;
        }
        return (int) value;
    }

    /**
     * Stores two's complement split into words. For example, -1500 (0xFFFFFA24) becomes 0xFFFF
     * followed by 0xFA24.
     */
    private static void writeInt32(int[] regs, int address, int value) {
        regs[address] = (value >> 16) & 0xFFFF;
        regs[address + 1] = value & 0xFFFF;
    }

    /**
     * Masks to the low 32 bits first, so the epoch seconds and energy values fit in two unsigned
     * words.
     */
    private static void writeUInt32(int[] regs, int address, long value) {
        long v = value & 0xFFFFFFFFL;
        regs[address] = (int) ((v >> 16) & 0xFFFFL);
        regs[address + 1] = (int) (v & 0xFFFFL);
    }

    private record Config(boolean enabled, int port, int unitId) {
    }

    private record TelemetrySnapshot(
            Map<String, Double> values,
            int devicesOnline,
            int devicesTotal,
            String plantState,
            boolean ntpSynced,
            int quality,
            Double ratedPowerKw,
            long tsEpochSec
    ) {
        static TelemetrySnapshot empty() {
            // Quality 2 and state NO_DEVICES match what `publishPlantValues` computes for zero
            // devices.
            return new TelemetrySnapshot(Map.of(), 0, 0, "NO_DEVICES", false, 2, null, 0L);
        }
    }

    public record SlaveStatus(
            boolean enabled,
            int port,
            int unitId,
            boolean running,
            int listenPort,
            int activeClients,
            String lastError,
            List<Integer> allowedPorts,
            List<ModbusSlaveRegisterMap.RegisterInfo> registerMap
    ) {
        /**
         * Flattens the status into nested maps of plain values. A null register map gives an empty
         * list rather than null.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("enabled", enabled);
            map.put("port", port);
            map.put("unitId", unitId);
            map.put("running", running);
            map.put("listenPort", listenPort);
            map.put("activeClients", activeClients);
            map.put("lastError", lastError == null ? "" : lastError);
            map.put("allowedPorts", allowedPorts);
            List<Map<String, Object>> registers = new ArrayList<>();
            if (registerMap != null) {
                for (ModbusSlaveRegisterMap.RegisterInfo row : registerMap) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("address", row.address());
                    item.put("words", row.words());
                    item.put("key", row.key());
                    item.put("scaleHint", row.scaleHint());
                    item.put("type", row.type());
                    registers.add(item);
                }
            }
            map.put("registerMap", registers);
            return map;
        }
    }
}
