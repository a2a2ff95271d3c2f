package pl.lorlevik.logger.modbus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Wspólne elementy protokołu Modbus dla TCP i RTU: adresy, kody wyjątków, CRC,
 * Device Identification (FC 0x2B/0x0E) i SunSpec.
 */
public final class ModbusProtocolSupport {

    /** SunSpec base addresses, 0-based and sent without the register offset, in probe order. */
    public static final int[] SUNSPEC_BASES = {40000, 50000, 0};

    /** Candidates for a plain holding-register probe; read with the register offset applied. */
    public static final int[] GENERIC_REGISTER_ADDRESSES = {0, 1, 30000, 40000};

    /** Every message built by modbusExceptionMessage starts with this prefix. */
    static final String EXCEPTION_PREFIX = "Wyjątek Modbus ";

    private ModbusProtocolSupport() {}

    public record DeviceIdentificationInfo(String vendorName, String productCode, String revision) {}

    public record SunSpecInfo(int baseAddress, int commonModelLength, String manufacturer, String model,
                              String serialNumber) {}

    /** Adres w notacji 4xxxx/3xxxx (1-based, np. 40001) → offset protokołu (0-based); inne adresy bez zmian. */
    public static int normalizeRegisterAddress(int address) {
        // 40001 → 0, 40100 → 99, 30001 → 0. Anything else, e.g. 100 or 40000, is already an
        // offset and is only wrapped to 16 bits like a raw address.
        if (address >= 40001 && address <= 49999) {
            return address - 40001;
        }
        if (address >= 30001 && address <= 39999) {
            return address - 30001;
        }
        return address & 0xFFFF;
    }

    public static String modbusExceptionMessage(int code) {
        String name = switch (code) {
            case 1 -> "Illegal Function (nieobsługiwana funkcja)";
            case 2 -> "Illegal Data Address (niedozwolony adres rejestru)";
            case 3 -> "Illegal Data Value (niedozwolona wartość)";
            case 4 -> "Server Device Failure (błąd urządzenia)";
            case 5 -> "Acknowledge (żądanie przyjęte, trwa przetwarzanie)";
            case 6 -> "Server Device Busy (urządzenie zajęte)";
            case 8 -> "Memory Parity Error (błąd parzystości pamięci)";
            case 10 -> "Gateway Path Unavailable (ścieżka bramki niedostępna)";
            case 11 -> "Gateway Target Device Failed to Respond (urządzenie za bramką nie odpowiada)";
            default -> "nieznany kod wyjątku";
        };
        return EXCEPTION_PREFIX + code + ": " + name;
    }

    /**
     * Parses a Read Device Identification reply. offset points at the function code and length
     * covers the PDU only: function, MEI type, id code, conformity, more follows, next object id,
     * object count, then objects as id, length and value. Empty for an exception reply, a short
     * frame or when no object carries text.
     */
    public static Optional<DeviceIdentificationInfo> parseDeviceIdentification(byte[] data, int offset, int length) {
        int end = Math.min(data.length, offset + length);
        if (offset < 0 || end - offset < 7
                || (data[offset] & 0xFF) != 0x2B || (data[offset + 1] & 0xFF) != 0x0E) {
            return Optional.empty();
        }
        int objectCount = data[offset + 6] & 0xFF;
        String[] values = new String[3];
        int position = offset + 7;
        for (int index = 0; index < objectCount && position + 2 <= end; index++) {
            int objectId = data[position] & 0xFF;
            int objectLength = data[position + 1] & 0xFF;
            if (position + 2 + objectLength > end) {
                break;
            }
            // Only the basic objects are kept: 0 vendor name, 1 product code, 2 revision.
            if (objectId < values.length) {
                String value = new String(data, position + 2, objectLength, StandardCharsets.US_ASCII).trim();
                values[objectId] = value.isEmpty() ? null : value;
            }
            position += 2 + objectLength;
        }
        if (values[0] == null && values[1] == null && values[2] == null) {
            return Optional.empty();
        }
        return Optional.of(new DeviceIdentificationInfo(values[0], values[1], values[2]));
    }

    public static String deviceIdentificationDescription(DeviceIdentificationInfo info) {
        List<String> parts = new ArrayList<>();
        if (info.vendorName() != null) {
            parts.add(info.vendorName());
        }
        if (info.productCode() != null) {
            parts.add(info.productCode());
        }
        if (info.revision() != null) {
            parts.add("rev " + info.revision());
        }
        return "Modbus Device Identification: " + String.join(" ", parts);
    }

    /**
     * Two ASCII characters per register, high byte first: 0x5375 gives "Su". The range is clipped
     * to the array. The text ends at the first NUL and is trimmed; a blank result gives null.
     */
    public static String readString(int[] regs, int offset, int count) {
        if (regs == null || offset < 0 || offset >= regs.length || count <= 0) {
            return null;
        }
        int end = Math.min(regs.length, offset + count);
        byte[] bytes = new byte[(end - offset) * 2];
        for (int index = offset; index < end; index++) {
            bytes[(index - offset) * 2] = (byte) (regs[index] >> 8);
            bytes[(index - offset) * 2 + 1] = (byte) regs[index];
        }
        // trim() also strips NULs, so leading padding does not hide the text.
        String text = new String(bytes, StandardCharsets.US_ASCII).trim();
        int nul = text.indexOf(0);
        if (nul >= 0) {
            text = text.substring(0, nul).trim();
        }
        return text.isEmpty() ? null : text;
    }

    /** Modbus CRC-16 (poly 0xA001, init 0xFFFF); the low byte of the result goes on the wire first. */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int index = offset; index < offset + length; index++) {
            crc ^= data[index] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** First of the two values that is not null or blank; null if neither is. */
    public static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second != null && !second.isBlank() ? second : null;
    }
}
