/*
 * Turns one setpoint number into the 16-bit words written to Modbus holding registers. encode
 * divides the value by the register scale and rounds it half-up to an integer. It then
 * range-checks the result for the type named in the type string and splits it into words, high
 * word first; float32 instead stores the scaled value as IEEE-754 bits. The word-order string may
 * then reverse the words through reverseWords, which is public so live reads can undo the same
 * order. No state is kept.
 */
package pl.lorlevik.logger.modbus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Koduje setpoint do rejestrów Modbus holding.
 */
public final class RegisterCodec {

    private RegisterCodec() {}

    /**
     * Types are matched with contains on the lower-cased name, so each unsigned name is tested
     * before its signed form, since uint64 contains int64. Null or unknown types fall back to
     * uint16. For example, value 23.5 with scale "0,1" gives 23.5 / 0.1 = 235, one word 235.
     */
    public static int[] encode(double value, String type, String scale, String wordOrder) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Wartość setpointu musi być skończoną liczbą.");
        }
        String normalized = type == null ? "uint16" : type.toLowerCase(Locale.ROOT);
        if (normalized.contains("string")) {
            throw new IllegalArgumentException("Rejestr tekstowy nie jest setpointem.");
        }
        BigDecimal factor = parseScale(scale);
        if (factor.signum() == 0) {
            throw new IllegalArgumentException("Skala rejestru nie może być 0.");
        }
        // Rounds half away from zero at scale 0, so 0.25 with scale 0.1 gives 2.5 and then 3, and
        // -0.25 gives -3. longValueExact then throws ArithmeticException if the quotient does not
        // fit in a long.
        BigDecimal raw = BigDecimal.valueOf(value).divide(factor, 0, RoundingMode.HALF_UP);
        long rawValue = raw.longValueExact();

        int[] words;
        if (normalized.contains("float32")) {
            words = encodeFloat(value, factor);
        } else if (normalized.contains("uint64") || normalized.contains("acc64")) {
            if (rawValue < 0) throw new IllegalArgumentException("Wartość nie mieści się w uint64.");
            words = encode64(rawValue);
        } else if (normalized.contains("int64")) {
            words = encode64(rawValue);
        } else if (normalized.contains("uint32") || normalized.contains("acc32")) {
            words = encode32(rawValue, 0L, 4294967295L, "uint32");
        } else if (normalized.contains("int32")) {
            words = encode32(rawValue, Integer.MIN_VALUE, Integer.MAX_VALUE, "int32");
        } else if (normalized.contains("uint16")) {
            words = new int[]{encode16(rawValue, 0L, 65535L, "uint16")};
        } else if (normalized.contains("int16")) {
            words = new int[]{encode16(rawValue, Short.MIN_VALUE, Short.MAX_VALUE, "int16")};
        } else {
            words = new int[]{encode16(rawValue, 0L, 65535L, "uint16")};
        }
        // Little word order puts the low word first: a 64-bit value goes from ABCD to DCBA, a
        // 32-bit one from AB to BA, and a single word is left unchanged.
        if (wordOrder != null && wordOrder.toLowerCase(Locale.ROOT).startsWith("little")) {
            return reverseWords(words);
        }
        return words;
    }

    /**
     * Divides with eight decimal places before narrowing to float, so the scale applies to float
     * registers too. For example, 23.5 with scale 1 has bits 0x41BC0000 and becomes the words
     * 0x41BC, 0x0000.
     */
    private static int[] encodeFloat(double value, BigDecimal factor) {
        float scaled = BigDecimal.valueOf(value).divide(factor, 8, RoundingMode.HALF_UP).floatValue();
        int bits = Float.floatToIntBits(scaled);
        return new int[]{(bits >>> 16) & 0xffff, bits & 0xffff};
    }

    /**
     * Negative values come out in two's complement, so -1 gives four words of 0xFFFF.
     */
    private static int[] encode64(long raw) {
        return new int[]{
                (int) ((raw >>> 48) & 0xffff),
                (int) ((raw >>> 32) & 0xffff),
                (int) ((raw >>> 16) & 0xffff),
                (int) (raw & 0xffff)
        };
    }

    /**
     * The range is checked on the signed long before masking, so int32 -2 passes and becomes
     * 0xFFFF, 0xFFFE, while uint32 -2 is rejected.
     */
    private static int[] encode32(long raw, long min, long max, String type) {
        if (raw < min || raw > max) {
            throw new IllegalArgumentException("Wartość nie mieści się w " + type + ".");
        }
        return new int[]{(int) ((raw >>> 16) & 0xffff), (int) (raw & 0xffff)};
    }

    private static int encode16(long raw, long min, long max, String type) {
        if (raw < min || raw > max) {
            throw new IllegalArgumentException("Wartość nie mieści się w " + type + ".");
        }
        return (int) (raw & 0xffff);
    }

    /**
     * Little word order, on write and on live read: four registers a, b, c, d become d, c, b, a,
     * two become b, a, and one stays as it is. The input array is not modified.
     */
    public static int[] reverseWords(int[] regs) {
        int[] swapped = regs.clone();
        for (int i = 0; i < swapped.length / 2; i++) {
            int tmp = swapped[i];
            swapped[i] = swapped[swapped.length - 1 - i];
            swapped[swapped.length - 1 - i] = tmp;
        }
        return swapped;
    }

    /**
     * A null or blank scale means 1. A comma decimal separator is accepted, so "0,01" equals 0.01;
     * unparseable text becomes IllegalArgumentException.
     */
    private static BigDecimal parseScale(String scale) {
        if (scale == null || scale.isBlank()) {
            return BigDecimal.ONE;
        }
        try {
            return new BigDecimal(scale.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Niepoprawna skala rejestru: " + scale);
        }
    }
}
