/*
 * Reads SunSpec models from a device over Modbus TCP through ModbusDiscoveryService and turns each
 * model's register array into labelled, formatted points. decodeModel picks a decoder by model id:
 * common, the three inverter variants sharing one decoder, and immediate controls. Any other
 * model, or a block too short for the inverter or controls decoder, becomes a hex dump.
 * Descriptions come from MessageSource in the current locale, with English defaults. Helpers turn
 * 16-bit registers into signed values, join two registers into 32 bits, apply power-of-ten scale
 * factors and show sentinel values as a dash.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.sunspec.SunSpecImmediateControls;

@Service
public class ModbusPreviewService {

    private final ModbusDiscoveryService modbusDiscoveryService;
    private final MessageSource messageSource;

    public record SunSpecPoint(String name, String description, String value, String unit) {}

    public record SunSpecModelResult(int modelId, String modelName, int baseAddress, int length, List<SunSpecPoint> points) {}

    public record SunSpecReadResult(String host, int port, int unitId, int sunSpecBase, List<SunSpecModelResult> models) {}

    public ModbusPreviewService(ModbusDiscoveryService modbusDiscoveryService, MessageSource messageSource) {
        this.modbusDiscoveryService = modbusDiscoveryService;
        this.messageSource = messageSource;
    }

    /**
     * rawAddress is passed unchanged to the scan, and an IOException from the scan propagates to
     * the caller.
     */
    public SunSpecReadResult readSunSpec(String host, int port, int unitId, boolean rawAddress) throws IOException {
        return decodeScan(modbusDiscoveryService.scanSunSpecTcp(host, port, unitId, rawAddress));
    }

    public SunSpecReadResult decodeScan(ModbusDiscoveryService.SunSpecScanResult scan) {
        // Models keep the order in which the scan returned them.
        List<SunSpecModelResult> models = new ArrayList<>(scan.models().size());
        for (ModbusDiscoveryService.SunSpecModelRaw raw : scan.models()) {
            models.add(decodeModel(raw));
        }
        return new SunSpecReadResult(scan.host(), scan.port(), scan.unitId(), scan.sunSpecBase(), models);
    }

    public SunSpecModelResult decodeModel(ModbusDiscoveryService.SunSpecModelRaw raw) {
        // Models 102 and 103 differ from 101 only in name. Unknown ids get a "Model N" label that
        // is not localized.
        return switch (raw.modelId()) {
            case 1 -> new SunSpecModelResult(1, msg("sunspec.model.common", "Common"), raw.baseAddress(), raw.length(), decodeCommonModel(raw.registers()));
            case 101 -> new SunSpecModelResult(101, msg("sunspec.model.inverter1", "Inverter (single phase)"), raw.baseAddress(), raw.length(), decodeInverterModel(raw.registers()));
            case 102 -> new SunSpecModelResult(102, msg("sunspec.model.inverter2", "Inverter (split-phase)"), raw.baseAddress(), raw.length(), decodeInverterModel(raw.registers()));
            case 103 -> new SunSpecModelResult(103, msg("sunspec.model.inverter3", "Inverter (three phase)"), raw.baseAddress(), raw.length(), decodeInverterModel(raw.registers()));
            case 123 ->
                new SunSpecModelResult(123, msg("sunspec.model.controls", "Immediate Controls"), raw.baseAddress(), raw.length(), decodeImmediateControls(raw.registers()));
            default -> new SunSpecModelResult(raw.modelId(), "Model " + raw.modelId(), raw.baseAddress(), raw.length(), decodeRaw(raw.registers()));
        };
    }

    /**
     * Strings take 16, 16, 8, 8 and 16 registers from offset 0. DA is added only when a 65th
     * register exists, for example when the block has 65 registers.
     */
    private List<SunSpecPoint> decodeCommonModel(int[] r) {
        List<SunSpecPoint> p = new ArrayList<>();
        p.add(new SunSpecPoint("Mn", msg("sunspec.Mn", "Manufacturer"), str(r, 0, 16), null));
        p.add(new SunSpecPoint("Md", msg("sunspec.Md", "Model"), str(r, 16, 16), null));
        p.add(new SunSpecPoint("Opt", msg("sunspec.Opt", "Options"), str(r, 32, 8), null));
        p.add(new SunSpecPoint("Vr", msg("sunspec.Vr", "Version"), str(r, 40, 8), null));
        p.add(new SunSpecPoint("SN", msg("sunspec.SN", "Serial number"), str(r, 48, 16), null));
        if (r.length > 64) {
            p.add(new SunSpecPoint("DA", msg("sunspec.DA", "Device address (Modbus unit id)"), String.valueOf(r[64]), null));
        }
        return p;
    }

    private List<SunSpecPoint> decodeInverterModel(int[] r) {
        List<SunSpecPoint> p = new ArrayList<>();
        // Fewer than 50 registers falls back to a raw dump. Past this check, the highest index
        // read is 41.
        if (r.length < 50) {
            p.addAll(decodeRaw(r));
            return p;
        }
        // Some scale factors are shared: r[4] scales the four currents, r[11] the six voltages and
        // r[35] the four temperatures.
        int aSf = int16(r[4]);
        p.add(scaledUnsigned("A", msg("sunspec.A", "AC current (total)"), r[0], aSf, "A"));
        p.add(scaledUnsigned("AphA", msg("sunspec.AphA", "AC current phase A"), r[1], aSf, "A"));
        p.add(scaledUnsigned("AphB", msg("sunspec.AphB", "AC current phase B"), r[2], aSf, "A"));
        p.add(scaledUnsigned("AphC", msg("sunspec.AphC", "AC current phase C"), r[3], aSf, "A"));
        int vSf = int16(r[11]);
        p.add(scaledUnsigned("PPVphAB", msg("sunspec.PPVphAB", "Voltage A-B"), r[5], vSf, "V"));
        p.add(scaledUnsigned("PPVphBC", msg("sunspec.PPVphBC", "Voltage B-C"), r[6], vSf, "V"));
        p.add(scaledUnsigned("PPVphCA", msg("sunspec.PPVphCA", "Voltage C-A"), r[7], vSf, "V"));
        p.add(scaledUnsigned("PhVphA", msg("sunspec.PhVphA", "Voltage A-N"), r[8], vSf, "V"));
        p.add(scaledUnsigned("PhVphB", msg("sunspec.PhVphB", "Voltage B-N"), r[9], vSf, "V"));
        p.add(scaledUnsigned("PhVphC", msg("sunspec.PhVphC", "Voltage C-N"), r[10], vSf, "V"));
        p.add(scaledSigned("W", msg("sunspec.W", "Active power AC"), r[12], int16(r[13]), "W"));
        p.add(scaledUnsigned("Hz", msg("sunspec.Hz", "Frequency"), r[14], int16(r[15]), "Hz"));
        p.add(scaledSigned("VA", msg("sunspec.VA", "Apparent power"), r[16], int16(r[17]), "VA"));
        p.add(scaledSigned("VAr", msg("sunspec.VAr", "Reactive power"), r[18], int16(r[19]), "var"));
        p.add(scaledSigned("PF", msg("sunspec.PF", "Power factor"), r[20], int16(r[21]), "%"));
        // r[22] is the high word and r[23] the low word. For example, hi=1 and lo=0x86A0 give
        // 100000 Wh at scale 0, which becomes 100 kWh and is formatted "100.00".
        long wh = acc32(r[22], r[23]);
        int whSf = int16(r[24]);
        double energyWh = wh * Math.pow(10, whSf);
        p.add(new SunSpecPoint("WH", msg("sunspec.WH", "AC energy (accumulating)"), formatEnergyKwh(energyWh), "kWh"));
        p.add(scaledUnsigned("DCA", msg("sunspec.DCA", "DC current"), r[25], int16(r[26]), "A"));
        p.add(scaledUnsigned("DCV", msg("sunspec.DCV", "DC voltage"), r[27], int16(r[28]), "V"));
        p.add(scaledSigned("DCW", msg("sunspec.DCW", "DC power"), r[29], int16(r[30]), "W"));
        int tmpSf = int16(r[35]);
        p.add(scaledSigned("TmpCab", msg("sunspec.TmpCab", "Cabinet temperature"), r[31], tmpSf, "°C"));
        p.add(scaledSigned("TmpSnk", msg("sunspec.TmpSnk", "Heat sink temperature"), r[32], tmpSf, "°C"));
        p.add(scaledSigned("TmpTrns", msg("sunspec.TmpTrns", "Transformer temperature"), r[33], tmpSf, "°C"));
        p.add(scaledSigned("TmpOt", msg("sunspec.TmpOt", "Other temperature"), r[34], tmpSf, "°C"));
        p.add(new SunSpecPoint("St", msg("sunspec.St", "Operating state"), operatingState(r[36]), null));
        p.add(new SunSpecPoint("StVnd", msg("sunspec.StVnd", "Vendor operating state"), String.valueOf(r[37]), null));
        // Flags are shown as 32-bit hex without leading zeros, such as 0x0 or 0x1a.
        p.add(new SunSpecPoint("Evt1", msg("sunspec.Evt1", "Event flags 1"), "0x" + Long.toHexString(acc32(r[38], r[39])), null));
        p.add(new SunSpecPoint("Evt2", msg("sunspec.Evt2", "Event flags 2"), "0x" + Long.toHexString(acc32(r[40], r[41])), null));
        return p;
    }

    private List<SunSpecPoint> decodeImmediateControls(int[] r) {
        List<SunSpecPoint> p = new ArrayList<>();
        // A block shorter than the controls model length is dumped raw instead of indexed by the
        // fixed offsets.
        if (r.length < SunSpecImmediateControls.MODEL_LENGTH) {
            p.addAll(decodeRaw(r));
            return p;
        }
        int conn = r[SunSpecImmediateControls.OFF_CONN];
        p.add(new SunSpecPoint(
            "Conn",
            msg("sunspec.Conn", "Grid connection"),
            conn == SunSpecImmediateControls.CONN_CONNECTED ? msg("sunspec.Conn.connected", "CONNECTED")
                : conn == SunSpecImmediateControls.CONN_DISCONNECTED ? msg("sunspec.Conn.disconnected", "DISCONNECTED") : String.valueOf(conn),
            null));
        // A scale factor of -32768 is treated as 0 here, so the limit is shown unscaled; raw 100
        // is shown as "100".
        int pctSf = int16(r[SunSpecImmediateControls.OFF_WMAX_LIM_PCT_SF]);
        if (pctSf == -32768) {
            pctSf = 0;
        }
        p.add(scaledUnsigned("WMaxLimPct", msg("sunspec.WMaxLimPct", "Active power limit"), r[SunSpecImmediateControls.OFF_WMAX_LIM_PCT], pctSf, "%"));
        int ena = r[SunSpecImmediateControls.OFF_WMAX_LIM_PCT_ENA];
        p.add(new SunSpecPoint(
            "WMaxLimPct_Ena",
            msg("sunspec.WMaxLimPct_Ena", "Power limit enable"),
            ena == SunSpecImmediateControls.ENA_ENABLED ? msg("sunspec.enabled", "ENABLED")
                : ena == SunSpecImmediateControls.ENA_DISABLED ? msg("sunspec.disabled", "DISABLED") : String.valueOf(ena),
            null));
        return p;
    }

    private String msg(String key, String defaultMessage) {
        // Because a default message is given, a missing key yields that default instead of an
        // exception.
        return messageSource.getMessage(key, null, defaultMessage, LocaleContextHolder.getLocale());
    }

    private static List<SunSpecPoint> decodeRaw(int[] r) {
        List<SunSpecPoint> p = new ArrayList<>(r.length);
        for (int i = 0; i < r.length; i++) {
            // Each register is shown as four uppercase hex digits, so 255 appears as 0x00FF.
            p.add(new SunSpecPoint("reg[" + i + "]", null, String.format(Locale.ROOT, "0x%04X", r[i]), null));
        }
        return p;
    }

    private static String str(int[] r, int offset, int len) {
        // A null result from readString is shown as a dash.
        String s = ModbusDiscoveryService.readString(r, offset, len);
        return s != null ? s : "—";
    }

    private static int int16(int raw) {
        // Two's complement for a 16-bit register: 0xFFFE (65534) becomes -2, and values up to
        // 0x7FFF are unchanged.
        return raw > 0x7FFF ? raw - 0x10000 : raw;
    }

    private static long acc32(int hi, int lo) {
        // The high word is shifted up and the low word masked to 16 bits, so hi=1 and lo=2 give
        // 65538.
        return ((long) hi << 16) | (lo & 0xFFFFL);
    }

    private static SunSpecPoint scaledUnsigned(String name, String description, int raw, int sf, String unit) {
        // 0xFFFF is shown as a dash. Any other raw value is scaled as an unsigned number.
        if (raw == 0xFFFF) {
            return new SunSpecPoint(name, description, "—", unit);
        }
        return new SunSpecPoint(name, description, formatScaled(raw, sf), unit);
    }

    private static SunSpecPoint scaledSigned(String name, String description, int raw, int sf, String unit) {
        int v = int16(raw);
        // After sign conversion, 0x8000 is -32768 and is shown as a dash.
        if (v == -32768) {
            return new SunSpecPoint(name, description, "—", unit);
        }
        return new SunSpecPoint(name, description, formatScaled(v, sf), unit);
    }

    private static String formatScaled(long raw, int sf) {
        // For a negative scale factor, the number of decimals equals its magnitude, capped at 6,
        // so raw 2305 with sf -1 gives "230.5". Otherwise the value is truncated to a whole
        // number, so 12 with sf 2 gives "1200".
        double value = raw * Math.pow(10, sf);
        if (sf < 0) {
            return String.format(Locale.ROOT, "%." + Math.min(6, -sf) + "f", value);
        }
        return String.valueOf((long) value);
    }

    private static String formatEnergyKwh(double energyWh) {
        double kwh = energyWh / 1000.0;
        // Precision drops as the value grows: one decimal from 1000 kWh, two from 100 kWh,
        // otherwise three. For example, 1234567 Wh gives "1234.6".
        if (kwh >= 1000.0) {
            return String.format(Locale.ROOT, "%.1f", kwh);
        }
        if (kwh >= 100.0) {
            return String.format(Locale.ROOT, "%.2f", kwh);
        }
        return String.format(Locale.ROOT, "%.3f", kwh);
    }

    /**
     * Only state 4 is localized; the others are fixed names, and unlisted values are shown as
     * plain numbers.
     */
    private String operatingState(int st) {
        return switch (st) {
            case 1 -> "OFF";
            case 2 -> "SLEEPING";
            case 3 -> "STARTING";
            case 4 -> msg("sunspec.state.mppt", "MPPT (running)");
            case 5 -> "THROTTLED";
            case 6 -> "SHUTTING_DOWN";
            case 7 -> "FAULT";
            case 8 -> "STANDBY";
            default -> String.valueOf(st);
        };
    }
}
