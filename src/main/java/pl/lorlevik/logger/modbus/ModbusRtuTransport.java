/*
 * Builds, sends and checks Modbus RTU frames over a serial device file, and reads registers,
 * writes registers and probes devices on top of that exchange. configureSerialPort sets the line
 * options through stty via CommandRunner. sendRtuRequest wraps each exchange in metrics recording,
 * while sendRtuRequestUnrecorded adds the unit id and CRC, drains stale input, writes the frame,
 * then reads byte by byte until a function-specific end of frame or a deadline, and checks CRC,
 * unit id and the exception bit. sendRtuRequest and the register methods are synchronized, so one
 * exchange runs at a time per instance, and lastResponseBytes carries the received count from the
 * inner exchange to the metrics on failure.
 */
package pl.lorlevik.logger.modbus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.lorlevik.logger.service.CommandRunner;

/**
 * Modbus RTU (szeregowy / RS485) — CRC-16, framing, detekcja, odczyt/zapis
 * rejestrów. Konfiguruje port przez `stty`.
 *
 * <p>Diagnostyka: `lastResponseBytes` przechowuje liczbę bajtów odebranych
 * w ostatnim żądaniu (na potrzeby metryk w {@code sendRtuRequest}).
 */
public class ModbusRtuTransport {
    private static final Logger log = LoggerFactory.getLogger(ModbusRtuTransport.class);

    private final CommandRunner commandRunner;
    private final int readTimeoutMs;
    /**
     * Reset to 0 at the start of each sendRtuRequest and set once the read loop ends, so a failure
     * reports a partial byte count; if opening the port throws, it stays 0.
     */
    private int lastResponseBytes;

    public ModbusRtuTransport(CommandRunner commandRunner, int readTimeoutMs) {
        this.commandRunner = commandRunner;
        this.readTimeoutMs = readTimeoutMs;
    }

    public void configureSerialPort(String portPath, int baudRate, String parity, int stopBits) {
        // stty counts time in tenths of a second, and with min 0 a read gives up after that much
        // silence; e.g. readTimeoutMs 250 gives ceil(2.5) = 3, and 0 still gives 1.
        List<String> command = new ArrayList<>(List.of(
                "/usr/bin/stty", "-F", portPath, String.valueOf(baudRate), "raw", "-echo", "-echoe", "-echok",
                "-echoctl", "-echoke", "-icanon", "-isig", "-ixon", "-ixoff", "-crtscts", "cs8",
                "min", "0", "time", String.valueOf(Math.max(1, (int) Math.ceil(readTimeoutMs / 100.0)))
        ));
        // Any other parity value, null included, turns parity off.
        if ("even".equals(parity)) {
            command.add("parenb");
            command.add("-parodd");
        } else if ("odd".equals(parity)) {
            command.add("parenb");
            command.add("parodd");
        } else {
            command.add("-parenb");
        }
        // Any stop-bit value other than 2 means one stop bit.
        command.add(stopBits == 2 ? "cstopb" : "-cstopb");
        // Bez komend hosta (stty) konfiguracji portu nie da się wykonać —
        // tylko informacyjny log zamiast błędu.
        if (!commandRunner.hostCommandsEnabled()) {
            log.info("Pomijam stty dla {} — komendy hosta niedostępne na tej platformie", portPath);
            return;
        }
        try {
            // A non-zero exit code, or a failure to start or finish the command, becomes an
            // IllegalArgumentException naming the port.
            CommandRunner.CommandResult result = commandRunner.run(command, "modbus-rtu", 1L);
            if (result.exitCode() != 0) {
                throw new IllegalArgumentException("Nie udało się skonfigurować portu RS485: " + portPath);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Nie można uruchomić stty dla portu RS485: " + portPath, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException("Przerwano konfigurację portu RS485: " + portPath, e);
        }
    }

    public synchronized byte[] sendRtuRequest(String portPath, int unitId, byte[] protocolDataUnit, int maxResponseLength) throws IOException {
        long started = System.nanoTime();
        // The function code is the first PDU byte; an empty PDU yields 0 and is counted as a read.
        int function = protocolDataUnit.length > 0 ? protocolDataUnit[0] & 0xff : 0;
        ModbusMetrics.Op op = (function == 0x10 || function == 0x06) ? ModbusMetrics.Op.WRITE : ModbusMetrics.Op.READ;
        // Unit id + PDU + 2 CRC bytes, the same length as the frame built in
        // sendRtuRequestUnrecorded.
        int bytesTx = protocolDataUnit.length + 3;
        lastResponseBytes = 0;
        try {
            byte[] response = sendRtuRequestUnrecorded(portPath, unitId, protocolDataUnit, maxResponseLength);
            ModbusMetrics.record("rtu", portPath, unitId, op, ModbusMetrics.Result.OK, System.nanoTime() - started, bytesTx, response.length);
            return response;
        } catch (IOException e) {
            // The failure is recorded with the bytes received before it, then rethrown unchanged.
            ModbusMetrics.record("rtu", portPath, unitId, op, ModbusMetrics.classify(e), System.nanoTime() - started, bytesTx, lastResponseBytes);
            throw e;
        }
    }

    private byte[] sendRtuRequestUnrecorded(String portPath, int unitId, byte[] protocolDataUnit, int maxResponseLength) throws IOException {
        byte[] request = new byte[protocolDataUnit.length + 3];
        request[0] = (byte) unitId;
        System.arraycopy(protocolDataUnit, 0, request, 1, protocolDataUnit.length);
        // The CRC covers the unit id and PDU and goes out low byte first, e.g. 0x1234 is sent as
        // 0x34 then 0x12.
        int requestCrc = ModbusProtocolSupport.crc16(request, 0, protocolDataUnit.length + 1);
        request[request.length - 2] = (byte) (requestCrc & 0xff);
        request[request.length - 1] = (byte) ((requestCrc >>> 8) & 0xff);

        // At least 5 bytes, so an exception reply (unit, function, code, 2 CRC bytes) always fits.
        byte[] response = new byte[Math.max(maxResponseLength, 5)];
        int read = 0;
        // The overall deadline is never shorter than 300 ms, whatever readTimeoutMs is.
        long deadline = System.currentTimeMillis() + Math.max(300, readTimeoutMs);
        try (RandomAccessFile raf = new RandomAccessFile(portPath, "rw")) {
            // Both streams share the descriptor of raf, which try-with-resources closes.
            FileInputStream in = new FileInputStream(raf.getFD());
            FileOutputStream out = new FileOutputStream(raf.getFD());
            // Drops bytes left from an earlier exchange so a late reply is not taken as this one.
            drainSerialInput(in);
            out.write(request);
            out.flush();

            // Ends when the buffer is full, the deadline passes or one of the end-of-frame checks
            // below breaks out; a read with no data just loops.
            while (read < response.length && System.currentTimeMillis() < deadline) {
                int next = in.read();
                if (next >= 0) {
                    response[read++] = (byte) next;
                    // An exception reply has the high bit set in the function code and is 5 bytes
                    // long.
                    if (read >= 2 && (response[1] & 0x80) != 0 && read >= 5) {
                        break;
                    }
                    // A 0x03 reply is 5 + byte count long, e.g. 2 registers give byte count 4 and
                    // a 9-byte frame; other read codes such as 0x04 end when the caller-sized
                    // buffer fills.
                    if (read >= 3 && response[1] == 0x03) {
                        int byteCount = response[2] & 0xff;
                        int fullLength = 5 + byteCount;
                        if (fullLength <= response.length && read >= fullLength) {
                            break;
                        }
                    }
                    int function = response[1] & 0xff;
                    // Replies to 0x06 and 0x10 are fixed at 8 bytes.
                    if (read >= 8 && (function == 0x10 || function == 0x06)) {
                        break;
                    }
                    // Device identification replies carry the object count in byte 7 and objects
                    // from byte 8 as id, length, value; each object must be fully present plus 2
                    // CRC bytes after it, e.g. one object of length 3 needs 15 bytes.
                    if (read >= 8 && (response[1] & 0xff) == 0x2B && (response[2] & 0xff) == 0x0E) {
                        int objectCount = response[7] & 0xff;
                        int offset = 8;
                        boolean complete = true;
                        for (int index = 0; index < objectCount; index++) {
                            if (read < offset + 2) {
                                complete = false;
                                break;
                            }
                            int length = response[offset + 1] & 0xff;
                            offset += 2 + length;
                            if (read < offset + 2) {
                                complete = false;
                                break;
                            }
                        }
                        if (complete) {
                            break;
                        }
                    }
                }
            }
        }
        lastResponseBytes = read;

        // No reply, or fewer than 5 bytes, counts as a timeout.
        if (read < 5) {
            throw new IOException("Timeout Modbus RTU");
        }
        // The last two received bytes are taken as the little-endian CRC, so a frame cut off by
        // the deadline normally fails here.
        int receivedCrc = (response[read - 2] & 0xff) | ((response[read - 1] & 0xff) << 8);
        int calculatedCrc = ModbusProtocolSupport.crc16(response, 0, read - 2);
        if (receivedCrc != calculatedCrc) {
            throw new IOException("Nieprawidłowy CRC Modbus RTU");
        }
        if ((response[0] & 0xff) != unitId) {
            throw new IOException("Nieprawidłowy unit id Modbus RTU");
        }
        int function = response[1] & 0xff;
        // Only checked after CRC and unit id pass, so the exception code comes from a valid frame.
        if ((function & 0x80) != 0) {
            throw new IOException(ModbusProtocolSupport.modbusExceptionMessage(response[2] & 0xff));
        }
        // Trimmed to the bytes actually read; callers rely on response.length.
        byte[] actualResponse = new byte[read];
        System.arraycopy(response, 0, actualResponse, 0, read);
        return actualResponse;
    }

    /**
     * This overload always applies the register offset.
     */
    public synchronized int[] readRtuHoldingRegisters(String portPath, int unitId, int address, int count) throws IOException {
        return readRtuRegisters(portPath, unitId, address, count, true, 0x03);
    }

    public synchronized int[] readRtuInputRegisters(String portPath, int unitId, int address, int count, boolean applyRegisterOffset) throws IOException {
        return readRtuRegisters(portPath, unitId, address, count, applyRegisterOffset, 0x04);
    }

    public synchronized int[] readRtuHoldingRegisters(String portPath, int unitId, int address, int count, boolean applyRegisterOffset) throws IOException {
        return readRtuRegisters(portPath, unitId, address, count, applyRegisterOffset, 0x03);
    }

    private int[] readRtuRegisters(String portPath, int unitId, int address, int count, boolean applyRegisterOffset, int functionCode) throws IOException {
        // With the offset off, the address is only masked to 16 bits, e.g. 65541 becomes 5.
        int modbusAddress = applyRegisterOffset ? ModbusProtocolSupport.normalizeRegisterAddress(address) : (address & 0xffff);
        // The expected length is 5 + 2 × count, e.g. 10 registers give 25 bytes.
        byte[] response = sendRtuRequest(portPath, unitId, new byte[]{
                (byte) functionCode,
                (byte) ((modbusAddress >>> 8) & 0xff),
                (byte) (modbusAddress & 0xff),
                (byte) ((count >>> 8) & 0xff),
                (byte) (count & 0xff)
        }, Math.max(5 + count * 2, 5));
        int function = response[1] & 0xff;
        if (function != functionCode) {
            throw new IOException("Nieprawidłowa funkcja Modbus RTU");
        }
        int byteCount = response[2] & 0xff;
        // The byte count must cover all requested registers and the frame must really contain
        // them.
        if (byteCount < count * 2 || response.length < 5 + byteCount) {
            throw new IOException("Niepełna odpowiedź Modbus RTU");
        }
        int[] registers = new int[count];
        // Registers are big-endian pairs starting right after the byte-count field at offset 3.
        for (int index = 0; index < count; index++) {
            int offset = 3 + index * 2;
            registers[index] = ((response[offset] & 0xff) << 8) | (response[offset + 1] & 0xff);
        }
        return registers;
    }

    public synchronized void writeRtuHoldingRegisters(String portPath, int unitId, int address, int[] values, boolean applyRegisterOffset) throws IOException {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Brak wartości do zapisu Modbus RTU");
        }
        // 123 registers give 246 data bytes, which fits the one-byte count at pdu[5].
        if (values.length > 123) {
            throw new IllegalArgumentException("Zbyt wiele rejestrów do zapisu Modbus RTU (max 123)");
        }
        int modbusAddress = applyRegisterOffset ? ModbusProtocolSupport.normalizeRegisterAddress(address) : (address & 0xffff);
        int count = values.length;
        int byteCount = count * 2;
        byte[] pdu = new byte[6 + byteCount];
        pdu[0] = 0x10; // FC 16 Write Multiple Registers
        pdu[1] = (byte) ((modbusAddress >>> 8) & 0xff);
        pdu[2] = (byte) (modbusAddress & 0xff);
        pdu[3] = (byte) ((count >>> 8) & 0xff);
        pdu[4] = (byte) (count & 0xff);
        pdu[5] = (byte) byteCount;
        for (int index = 0; index < count; index++) {
            // Values are masked to 16 bits, so -1 is sent as 0xFFFF.
            int value = values[index] & 0xffff;
            pdu[6 + index * 2] = (byte) ((value >>> 8) & 0xff);
            pdu[7 + index * 2] = (byte) (value & 0xff);
        }
        // A write reply echoes address and quantity in 8 bytes, which ends the read loop early.
        byte[] response = sendRtuRequest(portPath, unitId, pdu, 8);
        int function = response[1] & 0xff;
        if (function != 0x10) {
            throw new IOException("Nieprawidłowa funkcja Modbus RTU (zapis)");
        }
        if (response.length < 8) {
            throw new IOException("Niepełna odpowiedź Modbus RTU (zapis)");
        }
        // The quantity the device reports as written sits in bytes 4–5 of the echo.
        int written = ((response[4] & 0xff) << 8) | (response[5] & 0xff);
        if (written != count) {
            throw new IOException("Niepełny zapis Modbus RTU (" + written + "/" + count + ")");
        }
    }

    public Optional<ModbusProtocolSupport.DeviceIdentificationInfo> readDeviceIdentificationRtu(String portPath, int unitId) {
        try {
            // Asks for basic identification starting from object 0; parsing skips the unit id and
            // the 2 CRC bytes.
            byte[] response = sendRtuRequest(portPath, unitId, new byte[]{0x2B, 0x0E, 0x01, 0x00}, 256);
            return ModbusProtocolSupport.parseDeviceIdentification(response, 1, response.length - 3);
        } catch (IOException e) {
            log.debug("Brak Modbus Device Identification RTU na {} unit {}", portPath, unitId);
            return Optional.empty();
        }
    }

    public Optional<ModbusProtocolSupport.SunSpecInfo> detectSunSpecRtu(String portPath, int unitId) {
        // Bases are tried in order; an I/O error moves on to the next, and the first matching
        // signature wins.
        for (int base : ModbusProtocolSupport.SUNSPEC_BASES) {
            try {
                int[] signature = readRtuHoldingRegisters(portPath, unitId, base, 4, false);
                if (signature.length >= 4 && signature[0] == 0x5375 && signature[1] == 0x6e53) {
                    int modelId = signature[2];
                    int modelLength = signature[3];
                    // For a model other than 1, or a zero length, only base and length are
                    // reported and the strings stay null.
                    if (modelId != 1 || modelLength <= 0) {
                        return Optional.of(new ModbusProtocolSupport.SunSpecInfo(base, modelLength, null, null, null));
                    }
                    // At most 66 registers are read; the three strings are 16 registers each at
                    // offsets 0, 16 and 48 of that block.
                    int readLength = Math.min(modelLength, 66);
                    int[] common = readRtuHoldingRegisters(portPath, unitId, base + 4, readLength, false);
                    return Optional.of(new ModbusProtocolSupport.SunSpecInfo(
                            base,
                            modelLength,
                            ModbusProtocolSupport.readString(common, 0, 16),
                            ModbusProtocolSupport.readString(common, 16, 16),
                            ModbusProtocolSupport.readString(common, 48, 16)
                    ));
                }
            } catch (IOException e) {
                log.debug("Brak SunSpec RTU na {} unit {} base {}", portPath, unitId, base);
            }
        }
        return Optional.empty();
    }

    public boolean canReadHoldingRegisterRtu(String portPath, int unitId) {
        // The first address that answers without error gives true; the value read is ignored.
        for (int address : ModbusProtocolSupport.GENERIC_REGISTER_ADDRESSES) {
            try {
                readRtuHoldingRegisters(portPath, unitId, address, 1);
                return true;
            } catch (IOException e) {
                log.debug("Brak odpowiedzi Modbus RTU {} unit {} address {}", portPath, unitId, address);
            }
        }
        return false;
    }

    /**
     * Reads in chunks of up to 256 bytes until available() reports nothing, without waiting for
     * bytes still arriving.
     */
    static void drainSerialInput(FileInputStream in) throws IOException {
        while (in.available() > 0) {
            in.readNBytes(Math.min(in.available(), 256));
        }
    }
}
