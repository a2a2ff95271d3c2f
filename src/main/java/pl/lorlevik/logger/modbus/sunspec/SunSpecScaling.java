package pl.lorlevik.logger.modbus.sunspec;

/**
 * Matematyka skalowania i stałe protokołu SunSPEC / Modbus TCP.
 */
public final class SunSpecScaling {

    /** Maksymalna liczba rejestrów 16-bitowych w pojedynczym odczycie. */
    public static final int MAX_READ_REGISTERS = 123;

    /** Liczba rejestrów 16-bitowych w jednym bloku modelu. */
    public static final int MODEL_BLOCK_WORDS = 24;

    /** Rozmiar pola adresu modelu w słowach Modbus. */
    public static final int ADDRESS_WORDS = 2;

    /** Rozmiar pola licznika danych modelu w słowach Modbus. */
    public static final int COUNT_WORDS = 3;

    /** Rozmiar nagłówka modelu SunSPEC w słowach. */
    public static final int HEADER_WORDS = 7;

    /** Rozmiar payloadu modelu w słowach. */
    public static final int PAYLOAD_WORDS = 21;

    public static final int ZERO_VALUE = 0;

    public static final int ONE_VALUE = 1;

    public static final int NO_SCALE_OFFSET = 0;

    public static final int UNIT_SCALE = 1;

    private SunSpecScaling() {
    }

    /**
     * Interpretuje rejestr 16-bitowy jako signed; wartość -32768 (0x8000) daje 0.
     */
    public static int toSignedInt16(int raw) {
        // Expects raw in 0..65535. For example 65535 becomes -1. Negative input is returned
        // unchanged.
        int signed = raw > Short.MAX_VALUE
                ? raw - 65536
                : raw;
        if (signed == -32768) {
            return 0;
        }
        return signed;
    }

    /**
     * Przelicza procent (np. SOC) na wartość raw z zadanym scale factor, przyciętą do zakresu uint16.
     */
    public static int scaleToRegister(double percent, int scaleFactor) {
        // Example: 55.5 % with scale factor -1 gives round(55.5 / 0.1) = 555. The result is
        // clamped to 0..65535.
        double scaler = Math.pow(10, scaleFactor);
        long raw = Math.round(percent / scaler);
        if (raw < 0L) {
            return 0;
        }
        if (raw > 65535L) {
            return 65535;
        }
        return (int) raw;
    }

    /**
     * Przelicza wartość raw z scale factor na wartość fizyczną (np. %).
     */
    public static double scaleFromRegister(int raw, int scaleFactor) {
        // The mask treats raw as unsigned. Example: 555 with scale factor -1 gives 55.5, subject
        // to floating-point rounding.
        return (raw & 0xFFFF) * Math.pow(10, scaleFactor);
    }
}
