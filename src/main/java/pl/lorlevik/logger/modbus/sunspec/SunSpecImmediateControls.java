package pl.lorlevik.logger.modbus.sunspec;

/**
 * Model 123 — Immediate Controls: immediate inverter state that bypasses curves. Covers connect/disconnect and the
 * power-output control ({@code WMaxLimPct}, a percent scaled by {@code WMaxLimPct_SF}).
 */
public final class SunSpecImmediateControls {
    /**
     * Every OFF_* offset is relative to the start of this model's block, not an absolute Modbus
     * register address.
     */
    public static final int MODEL_ID = 123;
    public static final int MODEL_LENGTH = 24;

    // Immediate Controls model-relative offsets.
    public static final int OFF_CONN = 2;
    public static final int OFF_WMAX_LIM_PCT = 3;
    public static final int OFF_WMAX_LIM_PCT_ENA = 7;
    public static final int OFF_WMAX_LIM_PCT_SF = 21;

    public static final int CONN_DISCONNECTED = 0;
    public static final int CONN_CONNECTED = 1;
    public static final int ENA_DISABLED = 0;
    public static final int ENA_ENABLED = 1;

    private SunSpecImmediateControls() {
    }

    /** Interprets a raw int16 scale factor as signed (0x8000 meaning {@code N/A} is treated as 0). */
    public static int signedScaleFactor(int raw) {
        // Reinterprets the 16-bit two's-complement value, e.g. 0xFFFE (65534) becomes -2 and
        // 0x0002 stays 2.
        int signed = raw > 0x7FFF ? raw - 0x10000 : raw;
        return signed == -0x8000 ? 0 : signed;
    }

    /** Encodes a percent as a raw uint16 for the given scale factor ({@code pct / 10^sf}, clamped, rounded). */
    public static int encodePercent(double percent, int sf) {
        // Example: 50 % with sf -2 gives 50 / 0.01 = 5000, and with sf 0 gives 50. Results below 0
        // clamp to 0 and results above 0xFFFF clamp to 0xFFFF.
        double raw = percent / Math.pow(10d, sf);
        long rounded = Math.round(raw);
        if (rounded < 0) {
            return 0;
        }
        if (rounded > 0xFFFF) {
            return 0xFFFF;
        }
        return (int) rounded;
    }

    /** Decodes a raw uint16 into a percent for the given scale factor ({@code raw * 10^sf}). */
    public static double decodePercent(int raw, int sf) {
        // Only the low 16 bits are used, so wider input is read as uint16. Example: 5000 with sf
        // -2 decodes to 50.0.
        return (raw & 0xFFFF) * Math.pow(10d, sf);
    }
}
