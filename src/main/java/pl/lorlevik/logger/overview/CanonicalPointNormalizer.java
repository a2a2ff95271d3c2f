/*
 * Maps raw live Modbus points onto canonical keys, numeric values and base units, and classifies
 * device profiles into roles. normalizePoint does the work for each point: it looks up
 * SunSpec-style names case-insensitively, parses the value and rescales Wh energy or kW power.
 * normalize and normalizeAll run it over a whole reading; only normalize filters to tracked,
 * device-signal or status keys. The static deviceRole is also used by E2TangoEventService to pick
 * protection relays.
 */
package pl.lorlevik.logger.overview;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

import pl.lorlevik.logger.service.ModbusLiveService;

@Component
public class CanonicalPointNormalizer {

    public static final String PLANT_DEVICE_ID = "_plant";

    /**
     * Keys are upper-case because lookup uses the upper-cased raw key; a raw key with no entry is
     * kept as written (trimmed), so "battery_soc" passes through unchanged.
     */
    private static final Map<String, String> SUNSPEC_TO_CANONICAL = Map.ofEntries(
            Map.entry("W", "active_power_total"),
            Map.entry("VAR", "reactive_power_total"),
            Map.entry("VA", "apparent_power_total"),
            Map.entry("PF", "power_factor"),
            Map.entry("HZ", "frequency"),
            Map.entry("WH", "energy_produced_total"),
            Map.entry("APHA", "current_l1"),
            Map.entry("APHB", "current_l2"),
            Map.entry("APHC", "current_l3"),
            Map.entry("A", "current_total"),
            Map.entry("PHVPHA", "voltage_l1"),
            Map.entry("PHVPHB", "voltage_l2"),
            Map.entry("PHVPHC", "voltage_l3"),
            Map.entry("PPVPHAB", "voltage_l1_l2"),
            Map.entry("PPVPHBC", "voltage_l2_l3"),
            Map.entry("PPVPHCA", "voltage_l3_l1"),
            Map.entry("DCA", "dc_current"),
            Map.entry("DCV", "dc_voltage"),
            Map.entry("DCW", "dc_power"),
            Map.entry("TMPCAB", "temperature_cabinet"),
            Map.entry("ST", "operating_state"),
            Map.entry("WMAXLIMPCT", "active_power_limit_ratio"),
            Map.entry("MN", "manufacturer"),
            Map.entry("MD", "model"),
            Map.entry("SN", "serial_number")
    );

    /**
     * Together with DEVICE_SIGNAL_KEYS this is the whitelist applied by normalize; keys such as
     * load_power are not produced by the SunSpec table and arrive only when the device already
     * reports them under that name.
     */
    public static final Set<String> TRACKED_KEYS = Set.of(
            "active_power_total",
            "reactive_power_total",
            "apparent_power_total",
            "power_factor",
            "frequency",
            "voltage_l1",
            "voltage_l2",
            "voltage_l3",
            "voltage_l1_l2",
            "voltage_l2_l3",
            "voltage_l3_l1",
            "current_l1",
            "current_l2",
            "current_l3",
            "energy_produced_today",
            "energy_produced_total",
            "energy_export_total",
            "energy_import_total",
            "energy_export_today",
            "energy_import_today",
            "load_power",
            "grid_meter_power",
            "pv_active_power",
            "battery_soc",
            "battery_power",
            "battery_energy_charged_today",
            "battery_energy_discharged_today",
            "active_power_limit_ratio",
            "plant_rated_power",
            "dc_power",
            "pv_reactive_power",
            "irradiance_ghi",
            "temperature_ambient",
            "temperature_module",
            "operating_state"
    );

    public static final Set<String> DEVICE_SIGNAL_KEYS = Set.of("switch_q1_state");

    public static boolean exportedOnDevice(String key) {
        return TRACKED_KEYS.contains(key) || DEVICE_SIGNAL_KEYS.contains(key);
    }

    /**
     * Returns an empty map, never null, when the reading or its point list is null; the
     * LinkedHashMap keeps the order in which points appear in the reading.
     */
    public Map<String, NormalizedPoint> normalize(ModbusLiveService.LiveDeviceReading reading) {
        Map<String, NormalizedPoint> result = new LinkedHashMap<>();
        if (reading == null || reading.points() == null) {
            return result;
        }
        for (ModbusLiveService.LivePoint point : reading.points()) {
            if (point == null || point.key() == null || point.key().isBlank()) {
                continue;
            }
            Optional<NormalizedPoint> normalized = normalizePoint(point);
            if (normalized.isEmpty()) {
                continue;
            }
            NormalizedPoint np = normalized.get();
            // Tylko klucze eksportowane z urządzenia oraz klucze statusowe.
            if (exportedOnDevice(np.key()) || isStatusKey(np.key())) {
                // putIfAbsent keeps the first point per canonical key, so if both "W" and
                // "active_power_total" appear, the earlier one wins.
                result.putIfAbsent(np.key(), np);
            }
        }
        return result;
    }

    /** Wszystkie punkty snapshotu, bez filtra TRACKED_KEYS. */
    public Map<String, NormalizedPoint> normalizeAll(ModbusLiveService.LiveDeviceReading reading) {
        Map<String, NormalizedPoint> result = new LinkedHashMap<>();
        if (reading == null || reading.points() == null) {
            return result;
        }
        for (ModbusLiveService.LivePoint point : reading.points()) {
            if (point == null || point.key() == null || point.key().isBlank()) {
                continue;
            }
            // Same guard and first-wins rule as normalize, but every point that normalizePoint
            // accepts is kept.
            normalizePoint(point).ifPresent(np -> result.putIfAbsent(np.key(), np));
        }
        return result;
    }

    /**
     * Requires a non-null key, which both callers check first. A non-status point whose value is
     * not a number yields empty; a status point is kept with value NaN and its text in
     * NormalizedPoint.text.
     */
    public Optional<NormalizedPoint> normalizePoint(ModbusLiveService.LivePoint point) {
        String rawKey = point.key().trim();
        String upper = rawKey.toUpperCase(Locale.ROOT);
        String canonical = SUNSPEC_TO_CANONICAL.getOrDefault(upper, rawKey);

        if ("VAr".equals(rawKey) || "VAR".equals(upper)) {
            canonical = "reactive_power_total";
        }

        Optional<Double> numeric = parseNumber(point.value());
        if (numeric.isEmpty() && !isStatusKey(canonical)) {
            return Optional.empty();
        }

        double value = numeric.orElse(Double.NaN);
        String unit = point.unit() != null ? point.unit() : "";

        // Example: "WH" = 12345 with unit "Wh" becomes energy_produced_total = 12.345 "kWh"; other
        // energy keys and units are left as reported.
        if ("energy_produced_total".equals(canonical) && "Wh".equalsIgnoreCase(unit)) {
            value = value / 1000.0;
            unit = "kWh";
        } else if (("active_power_total".equals(canonical) || "reactive_power_total".equals(canonical)
                || "load_power".equals(canonical) || "grid_meter_power".equals(canonical)
                || "battery_power".equals(canonical) || "dc_power".equals(canonical)
                || "pv_active_power".equals(canonical))
                && unit.toLowerCase(Locale.ROOT).contains("kw")
                && !unit.equalsIgnoreCase("kWh")) {
            // Power keys in kW are scaled to W, so 2.5 "kW" becomes 2500. The unit test is a
            // case-insensitive substring match on "kw", with exactly "kWh" excluded.
            value = value * 1000.0;
            // Every scaled key except reactive_power_total ends up in "W"; reactive power ends up
            // in "var".
            unit = "active_power_total".equals(canonical) || "dc_power".equals(canonical)
                    || "load_power".equals(canonical) || "grid_meter_power".equals(canonical)
                    || "battery_power".equals(canonical) || "pv_active_power".equals(canonical)
                    ? "W" : "var";
            if ("reactive_power_total".equals(canonical)) {
                unit = "var";
            }
        }

        String statusText = null;
        // Only status keys carry text: the trimmed value string, or null when it is empty or an em
        // dash.
        if (isStatusKey(canonical)) {
            statusText = textOrNull(point.value());
        }

        return Optional.of(new NormalizedPoint(canonical, value, unit, statusText, point.label()));
    }

    /**
     * Passes a null mode, so only the profile id decides and the sunspec override in deviceRole
     * never applies.
     */
    public static boolean isPlantLoggerProfile(String profileId) {
        return "plant_logger".equals(deviceRole(profileId, null));
    }

    /** Rola urządzenia wyznaczona z identyfikatora i trybu profilu. */
    public static String deviceRole(String profileId, String profileMode) {
        // A sunspec mode wins over any id. After that the checks run in order and the first match
        // decides, so an id containing both "e2tango" and "meter" is protection.
        if (profileMode != null && "sunspec".equalsIgnoreCase(profileMode.trim())) {
            return "inverter";
        }
        if (profileId == null || profileId.isBlank()) {
            return "other";
        }
        String id = profileId.toLowerCase(Locale.ROOT);
        if (id.contains("e2tango") || id.contains("protection")) {
            return "protection";
        }
        if (id.contains("meter") || id.contains("sdm")) {
            return "meter";
        }
        // Substring tests come before the logger test: "premium-logger" contains "emi" and is
        // classed emi.
        if (id.contains("-env") || id.contains("emi")) {
            return "emi";
        }
        if (id.contains("inverter")) {
            return "inverter";
        }
        // Ids containing "meter" have already returned above, so here any remaining id containing
        // "logger" becomes plant_logger, e.g. "sungrow-logger-2".
        if (id.equals("huawei-smartlogger")
                || id.contains("sungrow-logger")
                || (id.contains("smartlogger") && !id.contains("meter"))
                || id.endsWith("-logger")
                || (id.contains("logger") && !id.contains("meter"))) {
            return "plant_logger";
        }
        return "other";
    }

    /**
     * Compared with the canonical key in exact case, so "Conn" and "WMaxLimPct_Ena" count as
     * status keys only in that spelling; a raw "conn" does not.
     */
    private static boolean isStatusKey(String key) {
        return "operating_state".equals(key)
                || "device_status".equals(key)
                || "manufacturer".equals(key)
                || "model".equals(key)
                || "serial_number".equals(key)
                || "Conn".equals(key)
                || "WMaxLimPct_Ena".equals(key);
    }

    /**
     * A decimal comma is accepted, so "12,5" parses as 12.5, while "1,234.5" becomes "1.234.5" and
     * is rejected. Blank, "-" and the em dash mean no value.
     */
    private static Optional<Double> parseNumber(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String trimmed = value.trim().replace(',', '.');
        if (trimmed.isEmpty() || "—".equals(trimmed) || "-".equals(trimmed)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Double.parseDouble(trimmed));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static String textOrNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() || "—".equals(trimmed) ? null : trimmed;
    }

    /**
     * value is NaN for status points with no numeric reading; text is set only for status keys;
     * label is copied from the live point.
     */
    public record NormalizedPoint(String key, double value, String unit, String text, String label) {
    }
}
