/*
 * Fixes the read-only register layout that the Modbus TCP slave exposes, as a constant list of
 * address, word count, key, scale hint and type. The 22 entries are contiguous from address 0, and
 * the last one, at 30 with two words, ends at 31, so together they fill exactly REGISTER_COUNT
 * words. TELEMETRY_KEYS takes its keys from the same list in list order.
 */
package pl.lorlevik.logger.modbus.slave;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mapa rejestrów Modbus TCP slave (odczyt funkcjami 3/4).
 */
public final class ModbusSlaveRegisterMap {

    /**
     * Equals the end of the last entry (30 + 2), and the server passes it as the size to its bank
     * supplier on every read. An entry placed past address 31 needs this raised as well.
     */
    public static final int REGISTER_COUNT = 32;

    /**
     * address and words are in 16-bit register units. scaleHint is descriptive text such as "0.01
     * kWh" or a code legend; this class does not parse it.
     */
    public record RegisterInfo(int address, int words, String key, String scaleHint, String type) {
    }

    /** Układ rejestrów: adres, liczba słów, klucz, skala i typ. */
    public static final List<RegisterInfo> REGISTERS = List.of(
            new RegisterInfo(0, 2, "active_power_total", "W", "int32"),
            new RegisterInfo(2, 2, "reactive_power_total", "var", "int32"),
            new RegisterInfo(4, 1, "power_factor", "0.001", "uint16"),
            new RegisterInfo(5, 1, "frequency", "0.01 Hz", "uint16"),
            new RegisterInfo(6, 2, "energy_produced_today", "0.01 kWh", "uint32"),
            new RegisterInfo(8, 2, "energy_produced_total", "0.01 kWh", "uint32"),
            new RegisterInfo(10, 1, "battery_soc", "0.1 %", "uint16"),
            new RegisterInfo(11, 2, "battery_power", "W", "int32"),
            new RegisterInfo(13, 1, "devices_online", "1", "uint16"),
            new RegisterInfo(14, 1, "devices_total", "1", "uint16"),
            new RegisterInfo(15, 1, "plant_state", "code", "uint16"),
            new RegisterInfo(16, 1, "ntp_synced", "0/1", "uint16"),
            new RegisterInfo(17, 1, "data_quality", "0=ok 1=partial 2=offline", "uint16"),
            new RegisterInfo(18, 1, "voltage_l1", "0.1 V", "uint16"),
            new RegisterInfo(19, 1, "voltage_l2", "0.1 V", "uint16"),
            new RegisterInfo(20, 1, "voltage_l3", "0.1 V", "uint16"),
            new RegisterInfo(21, 2, "timestamp_unix", "s", "uint32"),
            new RegisterInfo(23, 1, "rated_power_kw", "0.1 kWp", "uint16"),
            new RegisterInfo(24, 2, "grid_meter_power", "W", "int32"),
            new RegisterInfo(26, 2, "load_power", "W", "int32"),
            new RegisterInfo(28, 2, "energy_export_today", "0.01 kWh", "uint32"),
            new RegisterInfo(30, 2, "energy_import_today", "0.01 kWh", "uint32"));

    /** Klucze telemetrii z mapy rejestrów, bez znacznika czasu. */
    public static final Set<String> TELEMETRY_KEYS = REGISTERS.stream()
            .map(RegisterInfo::key)
            .filter(key -> !"timestamp_unix".equals(key))
            .collect(Collectors.toCollection(LinkedHashSet::new));

    private ModbusSlaveRegisterMap() {
    }
}
