/*
 * Reads and writes Modbus registers over TCP, keeping one persistent socket per host:port that all
 * client instances share through a static map of gates. Each public read or write locks the
 * endpoint's gate, opens or reuses its socket, sends one request frame per block and parses the
 * reply in place. If a reused socket fails, it is closed and the call is retried once on a fresh
 * connection. With metrics enabled, operations are recorded and a fresh connection's failure
 * starts a growing backoff that blocks reads until it expires. Device identification, the port
 * probe and SunSpec detection build on these paths.
 */
package pl.lorlevik.logger.modbus;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusTcpClient {
    private static final Logger log = LoggerFactory.getLogger(ModbusTcpClient.class);

    /** Bramka na endpoint Modbus — ten sam host:port w kilku instancjach klienta = jedno TCP. */
    private static final ConcurrentHashMap<String, EndpointGate> GATES = new ConcurrentHashMap<>();

    /** Backoff: 2→4→8→16→30 s, max 30 s. */
    private static final long BACKOFF_BASE_MS = 2_000L;
    private static final long BACKOFF_MAX_MS = 30_000L;

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Shared by every call on this instance and masked to 16 bits per frame, so after 65535 it
     * wraps to 0; exchanges on one gate run under its lock, so only one reply is awaited at a
     * time.
     */
    private final AtomicInteger nextTransactionId = new AtomicInteger();
    private final boolean recordMetrics;

    /** Bez metryk, bez backoffu. */
    public ModbusTcpClient(int connectTimeoutMs, int readTimeoutMs) {
        this(connectTimeoutMs, readTimeoutMs, false);
    }

    /** Z rejestrem operacji i backoffem endpointu, gdy recordMetrics. */
    public ModbusTcpClient(int connectTimeoutMs, int readTimeoutMs, boolean recordMetrics) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.recordMetrics = recordMetrics;
    }

    /**
     * Does nothing unless metrics are on; a failed operation is always reported with zero received
     * bytes, whatever bytesRx was passed.
     */
    private void recordTcp(ModbusMetrics.Op op, String host, int port, int unitId, long startNanos,
                           IOException error, int bytesTx, int bytesRx) {
        if (!recordMetrics) {
            return;
        }
        ModbusMetrics.record("tcp", endpointKey(host, port), unitId, op,
                error == null ? ModbusMetrics.Result.OK : ModbusMetrics.classify(error),
                System.nanoTime() - startNanos, bytesTx, error == null ? bytesRx : 0);
    }

    /**
     * A gate whose socket is still locally open counts as reachable with no network traffic;
     * otherwise a throwaway socket is connected and closed at once, leaving the shared gate
     * untouched.
     */
    public boolean isTcpOpen(String host, int port) {
        // Żywe połączenie do endpointu = port odpowiada
        EndpointGate gate = GATES.get(endpointKey(host, port));
        if (gate != null) {
            // Taking the gate lock waits for any exchange in progress, so the socket state read
            // here is not half-replaced by a reconnect.
            synchronized (gate.lock) {
                if (isSocketOpen(gate)) {
                    return true;
                }
            }
        }
        // Fallback: sam test połączenia
        try (Socket socket = new Socket()) {
            // Any IOException, including a connect timeout after connectTimeoutMs, yields false
            // rather than an exception.
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Defaults to applying the holding-register offset.
     */
    public int[] readHoldingRegisters(String host, int port, int unitId, int address, int count) throws IOException {
        return readHoldingRegisters(host, port, unitId, address, count, true);
    }

    public int[] readHoldingRegisters(String host, int port, int unitId, int address, int count, boolean applyHoldingRegisterOffset) throws IOException {
        // Function code 0x03 is the Modbus Read Holding Registers request.
        return readRegisters(host, port, unitId, address, count, applyHoldingRegisterOffset, 0x03);
    }

    public int[] readInputRegisters(String host, int port, int unitId, int address, int count, boolean applyRegisterOffset) throws IOException {
        // Function code 0x04 is the Modbus Read Input Registers request.
        return readRegisters(host, port, unitId, address, count, applyRegisterOffset, 0x04);
    }

    public int[][] readRegisterBlocks(String host, int port, int unitId, int[] addresses, int[] counts,
                                      boolean applyRegisterOffset, int functionCode) throws IOException {
        // Only addresses is checked here because its length sizes the code array; a null or
        // mismatched counts is rejected by the overload below.
        if (addresses == null) {
            throw new IllegalArgumentException("Bloki Modbus: addresses i counts muszą mieć tę samą długość");
        }

        // Every block gets the same function code, so the overload below handles the mixed and
        // uniform cases alike.
        int[] functionCodes = new int[addresses.length];
        Arrays.fill(functionCodes, functionCode);
        return readRegisterBlocks(host, port, unitId, addresses, counts, applyRegisterOffset, functionCodes);
    }

    /**
     * Odczyt seryjny bloków — JEDNO połączenie do endpointu (bramka + keep-alive),
     * stale otwarte między wywołaniami, reconnect gdy TCP padło.
     */
    public int[][] readRegisterBlocks(String host, int port, int unitId, int[] addresses, int[] counts,
                                      boolean applyRegisterOffset, int[] functionCodes) throws IOException {
        // All three arrays must line up index by index: block i reads counts[i] registers from
        // addresses[i] with functionCodes[i].
        if (addresses == null || counts == null || functionCodes == null
                || addresses.length != counts.length || addresses.length != functionCodes.length) {
            throw new IllegalArgumentException("Bloki Modbus: addresses, counts i functionCodes muszą mieć tę samą długość");
        }
        // An empty request returns an empty result without taking the lock or touching the
        // network.
        if (addresses.length == 0) {
            return new int[0][];
        }

        // The gate is created on first use and never removed, so later calls for the same trimmed
        // host:port find the same lock and socket.
        EndpointGate gate = gateFor(host, port);
        synchronized (gate.lock) {
            // Runs inside the lock, so a call waiting behind a failing one sees the backoff that
            // call has just set.
            checkBackoff(gate, host, port);
            // Captured before the attempt, because the retry below is only allowed when an
            // already-open socket failed, one that may have died between polls.
            boolean reused = isSocketOpen(gate);
            try {
                int[][] blocks = readRegisterBlocksOnGate(gate, host, port, unitId,
                        addresses, counts, applyRegisterOffset, functionCodes);
                resetBackoff(gate);
                return blocks;
            } catch (ModbusExceptionResponse answered) {
                // Modbus Exception Code = urządzenie ŻYWE, tylko odmówiło rejestru.
                // Nie zrywamy połączenia, nie naliczamy backoffu.
                resetBackoff(gate);
                throw answered;
            } catch (IOException first) {
                // Połączenie z poprzedniego cyklu mogło paść między pollami — jeden
                // transparentny reconnect. Dopiero błąd ŚWIEŻEGO połączenia obciąża backoff.
                closeGate(gate);
                // A freshly opened socket that fails is treated as a real endpoint failure: it
                // adds to the backoff series and is not retried.
                if (!reused) {
                    noteFailure(gate, host, port, first);
                    throw first;
                }
                // closeGate above cleared the socket, so this second attempt always connects anew
                // and re-reads every block from the start.
                try {
                    int[][] blocks = readRegisterBlocksOnGate(gate, host, port, unitId,
                            addresses, counts, applyRegisterOffset, functionCodes);
                    resetBackoff(gate);
                    return blocks;
                } catch (ModbusExceptionResponse answered) {
                    resetBackoff(gate);
                    throw answered;
                } catch (IOException second) {
                    // Whatever the second attempt failed with, the socket is dropped so leftover
                    // bytes of a half-read reply cannot reach the next request.
                    closeGate(gate);
                    noteFailure(gate, host, port, second);
                    throw second;
                }
            }
        }
    }

    /** Backoff endpointu — działa tylko przy włączonych metrykach. */
    private void checkBackoff(EndpointGate gate, String host, int port) throws IOException {
        // Without metrics, or after a success reset failures to 0, calls pass straight through.
        if (!recordMetrics || gate.failures == 0) {
            return;
        }
        // Nanosecond difference turned into milliseconds; the message rounds up to whole seconds,
        // so 1500 ms remaining is shown as 2 s.
        long remainingMs = (gate.retryAtNanos - System.nanoTime()) / 1_000_000L;
        if (remainingMs > 0) {
            throw new IOException("Modbus backoff: " + host.trim() + ":" + port
                    + " nie odpowiada, kolejna próba za " + ((remainingMs + 999) / 1000) + " s");
        }
    }

    private void noteFailure(EndpointGate gate, String host, int port, IOException error) {
        if (!recordMetrics) {
            return;
        }
        gate.failures++;
        // The shift is capped at 4: failures 1..4 give 2000, 4000, 8000 and 16000 ms, and failure
        // 5 gives 32000, clamped to 30000, as do all later ones.
        long delayMs = Math.min(BACKOFF_MAX_MS, BACKOFF_BASE_MS << Math.min(gate.failures - 1, 4));
        gate.retryAtNanos = System.nanoTime() + delayMs * 1_000_000L;
        log.warn("Modbus {}:{} — błąd ({}), następna próba za {} s (seria błędów: {})",
                host.trim(), port, error.getMessage(), delayMs / 1000, gate.failures);
    }

    /**
     * Only the counter is cleared; the stale retryAtNanos is harmless because checkBackoff ignores
     * it while failures is 0.
     */
    private static void resetBackoff(EndpointGate gate) {
        gate.failures = 0;
    }

    /**
     * Odpowiedź Modbus z kodem wyjątku (urządzenie dostępne, rejestr odrzucony).
     * Celowo NIE zrywamy połączenia i NIE nakładamy backoffu.
     */
    private static final class ModbusExceptionResponse extends IOException {
        /**
         * Extends IOException, so every catch of IOException also catches it; callers catch it
         * first to tell a refused request from a broken connection.
         */
        ModbusExceptionResponse(String message) {
            super(message);
        }
    }

    /**
     * If any block fails, the blocks already read are discarded and the exception goes up to the
     * caller's reconnect logic.
     */
    private int[][] readRegisterBlocksOnGate(EndpointGate gate, String host, int port, int unitId,
                                             int[] addresses, int[] counts, boolean applyRegisterOffset,
                                             int[] functionCodes) throws IOException {
        // Connect failures are recorded inside connectRecorded, so the per-block records below
        // cover only request and reply exchanges.
        connectRecorded(gate, host, port, unitId, ModbusMetrics.Op.READ);
        try {
            int[][] blocks = new int[addresses.length][];
            for (int i = 0; i < addresses.length; i++) {
                long started = System.nanoTime();
                try {
                    // Requests go out strictly one after another on the same streams; each reply
                    // is fully consumed before the next request is written.
                    blocks[i] = exchangeRead(gate.out, gate.in, unitId, addresses[i], counts[i], applyRegisterOffset, functionCodes[i]);
                } catch (IOException e) {
                    // Records the failure, including a Modbus exception reply, then rethrows the
                    // original exception type so the caller can still tell them apart.
                    recordTcp(ModbusMetrics.Op.READ, host, port, unitId, started, e, 12, 0);
                    throw e;
                }
                // A read request frame is 12 bytes (7-byte header, function, address, count); a
                // reply is 9 header and byte-count bytes plus 2 per register, e.g. 29 bytes for 10
                // registers.
                recordTcp(ModbusMetrics.Op.READ, host, port, unitId, started, null,
                        12, 9 + counts[i] * 2);
            }
            return blocks;
        } catch (SocketTimeoutException e) {
            // A read timeout becomes a plain IOException, which the caller handles like any other
            // connection failure.
            throw new IOException("Timeout odczytu Modbus", e);
        }
    }

    /**
     * On any connect failure the half-built socket is closed before the exception leaves, so no
     * descriptor is left open.
     */
    private Socket openSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            // The options are set only after a successful connect; a read timeout surfaces later
            // as SocketTimeoutException from the streams.
            socket.setSoTimeout(readTimeoutMs);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            return socket;
        } catch (SocketTimeoutException e) {
            closeQuietly(socket);
            throw new IOException("Timeout połączenia TCP " + host + ":" + port, e);
        } catch (ConnectException e) {
            closeQuietly(socket);
            throw new IOException("Połączenie odrzucone " + host + ":" + port, e);
        } catch (NoRouteToHostException e) {
            closeQuietly(socket);
            throw new IOException("Brak trasy do " + host, e);
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
    }

    /**
     * Only the host is trimmed, so hosts that differ just by surrounding spaces share one gate and
     * one backoff.
     */
    private static String endpointKey(String host, int port) {
        return host.trim() + ":" + port;
    }

    private static EndpointGate gateFor(String host, int port) {
        return GATES.computeIfAbsent(endpointKey(host, port), k -> new EndpointGate());
    }

    /** Połączenie zapisywane w metrykach sesji (tylko świeże połączenie). */
    private void connectRecorded(EndpointGate gate, String host, int port, int unitId, ModbusMetrics.Op op)
            throws IOException {
        // Checked before connecting so that a connect event is recorded only when a new socket was
        // really opened, not when one was reused.
        boolean wasOpen = isSocketOpen(gate);
        long started = System.nanoTime();
        try {
            ensureConnected(gate, host, port);
        } catch (IOException e) {
            recordTcp(op, host, port, unitId, started, e, 0, 0);
            throw e;
        }
        if (recordMetrics && !wasOpen) {
            ModbusMetrics.recordConnect("tcp", endpointKey(host, port), unitId);
        }
    }

    /**
     * Zapewnia żywe połączenie do endpointu; przebudowuje strumienie. Połączenia NIE
     * zamykamy po cyklu.
     */
    private void ensureConnected(EndpointGate gate, String host, int port) throws IOException {
        // This checks local socket state only; a peer that dropped the connection is noticed only
        // when the next exchange fails.
        if (isSocketOpen(gate)) {
            // przywróć read-timeout tej instancji
            gate.socket.setSoTimeout(readTimeoutMs);
            return;
        }
        // Clears any dead socket and its streams before opening a replacement, so the gate never
        // holds streams of a closed socket.
        closeGate(gate);
        Socket socket = openSocket(host, port);
        gate.socket = socket;
        gate.out = bufferedOut(socket);
        gate.in = new DataInputStream(socket.getInputStream());
    }

    /** Bufor ramki (64 B) — ramka wysyłana w całości przy flush. */
    private static DataOutputStream bufferedOut(Socket socket) throws IOException {
        // A 12-byte read request fits in the buffer, so nothing is sent before flush.
        return new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 64));
    }

    private static boolean isSocketOpen(EndpointGate gate) {
        // False for a gate that was never connected or was cleared by closeGate.
        return gate.socket != null && gate.socket.isConnected() && !gate.socket.isClosed();
    }

    private static void closeGate(EndpointGate gate) {
        if (gate.socket != null) {
            closeQuietly(gate.socket);
        }
        // Fields are nulled even when the socket was already null, leaving the gate in the same
        // state as a new one.
        gate.socket = null;
        gate.out = null;
        gate.in = null;
    }

    /** Zamyka wszystkie połączenia Modbus. */
    public void closeSessions() {
        // Because GATES is static, this closes the sockets of every instance; gates stay in the
        // map with their backoff state and reconnect on the next call.
        for (EndpointGate gate : GATES.values()) {
            synchronized (gate.lock) {
                closeGate(gate);
            }
        }
    }

    /**
     * Bramka + stan endpointu (żywe połączenie, strumienie, backoff): wywołania do tego
     * samego endpointu czekają na siebie i dzielą JEDNO trwałe połączenie.
     */
    private static final class EndpointGate {
        /**
         * Every field below is read and written only while holding this lock.
         */
        private final Object lock = new Object();
        /**
         * Length of the current run of failures; raised only when metrics are on and cleared by
         * any success or Modbus exception reply.
         */
        private int failures;
        private long retryAtNanos;
        private Socket socket;
        private DataOutputStream out;
        private DataInputStream in;
    }

    /**
     * Close errors are ignored because the socket is being abandoned anyway.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * A single read is a one-block batch, so it shares the gate, retry and backoff handling of the
     * batch path.
     */
    private int[] readRegisters(String host, int port, int unitId, int address, int count, boolean applyRegisterOffset, int functionCode) throws IOException {
        return readRegisterBlocks(host, port, unitId,
                new int[] {address}, new int[] {count}, applyRegisterOffset, functionCode)[0];
    }

    private int[] exchangeRead(DataOutputStream out, DataInputStream in, int unitId, int address, int count, boolean applyRegisterOffset, int functionCode) throws IOException {
        // Without the offset, the address is masked to 16 bits, e.g. 70000 becomes 4464.
        int modbusAddress = applyRegisterOffset
                ? ModbusProtocolSupport.normalizeRegisterAddress(address)
                : (address & 0xFFFF);
        // The same id is expected back in the reply; a mismatch means the reply is not for this
        // request.
        int transactionId = nextTransactionId.incrementAndGet() & 0xFFFF;
        out.writeShort(transactionId);
        out.writeShort(0);
        // MBAP length counts the bytes after it: unit id, function code, address and count, six in
        // all.
        out.writeShort(6);
        out.writeByte(unitId);
        out.writeByte(functionCode);
        out.writeShort(modbusAddress);
        out.writeShort(count);
        out.flush();

        // The protocol identifier is read and ignored; the length field is used only for the
        // sanity check below.
        int responseTransactionId = in.readUnsignedShort();
        in.readUnsignedShort();
        int length = in.readUnsignedShort();
        int responseUnitId = in.readUnsignedByte();
        int function = in.readUnsignedByte();

        // Throwing here leaves the rest of the reply unread; the caller's closeGate drops the
        // socket so those bytes cannot be mistaken for the next reply.
        if (responseTransactionId != transactionId || responseUnitId != unitId) {
            throw new IOException("Nieprawidłowa odpowiedź Modbus");
        }

        // A set high bit marks an exception reply, e.g. 0x83 for a rejected 0x03 request; its
        // single code byte is read so the persistent stream stays aligned.
        if ((function & 0x80) != 0) {
            int exceptionCode = in.readUnsignedByte();
            throw new ModbusExceptionResponse(ModbusProtocolSupport.modbusExceptionMessage(exceptionCode));
        }

        // The length must at least cover unit id, function and byte count.
        if (function != functionCode || length < 3) {
            throw new IOException("Nieprawidłowa funkcja Modbus");
        }

        int byteCount = in.readUnsignedByte();
        // Fewer data bytes than requested is rejected; extra bytes are allowed and skipped below.
        if (byteCount < count * 2) {
            throw new IOException("Niepełna odpowiedź Modbus");
        }

        int[] registers = new int[count];
        for (int index = 0; index < count; index++) {
            registers[index] = in.readUnsignedShort();
        }

        // Skipping surplus data keeps the shared stream positioned at the start of the next reply,
        // e.g. a byte count of 6 for 2 registers leaves 2 bytes to skip.
        int extra = byteCount - count * 2;
        if (extra > 0) {
            in.skipNBytes(extra);
        }

        return registers;
    }

    /**
     * Zapis rejestrów funkcją 0x10 (Write Multiple Registers) na trwałym połączeniu
     * endpointu. Reconnect transparentny; Modbus Exception Code podnosi się bez
     * zrywania połączenia ani backoffu.
     */
    public void writeHoldingRegisters(String host, int port, int unitId, int address, int[] values,
                                      boolean applyHoldingRegisterOffset) throws IOException {
        // Both checks run before the lock is taken, so invalid input never touches the connection.
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Brak wartości do zapisu Modbus");
        }
        // 123 registers is the Modbus limit for one 0x10 request: 246 data bytes, so the byte
        // count fits in a single byte.
        if (values.length > 123) {
            throw new IllegalArgumentException("Zbyt wiele rejestrów do zapisu Modbus (max 123)");
        }
        int modbusAddress = applyHoldingRegisterOffset
                ? ModbusProtocolSupport.normalizeRegisterAddress(address)
                : (address & 0xFFFF);
        int count = values.length;
        int byteCount = count * 2;

        // Unlike reads, no backoff check runs before writing, so a write is tried even while reads
        // are held back; its failures still add to the series.
        EndpointGate gate = gateFor(host, port);
        synchronized (gate.lock) {
            // Same one-retry rule as reads: only a write on a reused socket that fails is repeated
            // on a fresh connection.
            boolean reused = isSocketOpen(gate);
            try {
                writeHoldingOnGate(gate, host, port, unitId, modbusAddress, values, count, byteCount);
                resetBackoff(gate);
            } catch (ModbusExceptionResponse answered) {
                // Modbus Exception Code = urządzenie żywe, rejestr/zapis odrzucony —
                // bez zrywania połączenia i bez backoffu.
                resetBackoff(gate);
                throw answered;
            } catch (IOException first) {
                closeGate(gate);
                if (!reused) {
                    noteFailure(gate, host, port, first);
                    throw first;
                }
                try {
                    writeHoldingOnGate(gate, host, port, unitId, modbusAddress, values, count, byteCount);
                    resetBackoff(gate);
                } catch (ModbusExceptionResponse answered) {
                    resetBackoff(gate);
                    throw answered;
                } catch (IOException second) {
                    closeGate(gate);
                    noteFailure(gate, host, port, second);
                    throw second;
                }
            }
        }
    }

    /**
     * A Modbus exception reply is recorded as a failure by the catch below and rethrown with its
     * own type, so the caller still skips reconnect and backoff for it.
     */
    private void writeHoldingOnGate(EndpointGate gate, String host, int port, int unitId,
                                    int modbusAddress, int[] values, int count, int byteCount) throws IOException {
        connectRecorded(gate, host, port, unitId, ModbusMetrics.Op.WRITE);
        long writeStarted = System.nanoTime();
        try {
            DataOutputStream out = gate.out;
            DataInputStream in = gate.in;

            // A fresh transaction id per attempt, so a retried write never matches a reply meant
            // for an earlier frame.
            int transactionId = nextTransactionId.incrementAndGet() & 0xFFFF;
            out.writeShort(transactionId);
            out.writeShort(0);
            // Unit, function, address, count and byte-count fields make 7 bytes, followed by the
            // register data, e.g. 11 for two registers.
            out.writeShort(7 + byteCount);
            out.writeByte(unitId);
            out.writeByte(0x10);
            out.writeShort(modbusAddress);
            out.writeShort(count);
            out.writeByte(byteCount);
            for (int value : values) {
                // Only the low 16 bits are sent, so -1 goes out as 0xFFFF.
                out.writeShort(value & 0xFFFF);
            }
            out.flush();

            int responseTransactionId = in.readUnsignedShort();
            in.readUnsignedShort();
            int length = in.readUnsignedShort();
            int responseUnitId = in.readUnsignedByte();
            int function = in.readUnsignedByte();

            if (responseTransactionId != transactionId || responseUnitId != unitId) {
                throw new IOException("Nieprawidłowa odpowiedź Modbus (zapis)");
            }

            if ((function & 0x80) != 0) {
                int exceptionCode = in.readUnsignedByte();
                throw new ModbusExceptionResponse(ModbusProtocolSupport.modbusExceptionMessage(exceptionCode));
            }

            // A 0x10 reply carries unit id, function, start address and quantity, so its length
            // must be at least 6.
            if (function != 0x10 || length < 6) {
                throw new IOException("Nieprawidłowa funkcja Modbus (zapis)");
            }

            // The echoed start address is consumed to keep the stream aligned but not compared.
            in.readUnsignedShort(); // start address (echo)
            int written = in.readUnsignedShort();
            if (written != count) {
                throw new IOException("Niepełny zapis Modbus (" + written + "/" + count + ")");
            }
            // 13 + byteCount bytes were sent (7-byte header, function, address, count, byte count,
            // data); the reply is 12 bytes.
            recordTcp(ModbusMetrics.Op.WRITE, host, port, unitId, writeStarted, null,
                    13 + byteCount, 12);
        } catch (SocketTimeoutException e) {
            // A timed-out write is recorded, then rethrown as a plain IOException, which the
            // caller handles as a connection failure.
            recordTcp(ModbusMetrics.Op.WRITE, host, port, unitId, writeStarted, e, 13 + byteCount, 0);
            throw new IOException("Timeout Modbus (zapis)", e);
        } catch (IOException e) {
            recordTcp(ModbusMetrics.Op.WRITE, host, port, unitId, writeStarted, e, 13 + byteCount, 0);
            throw e;
        }
    }

    public Optional<ModbusProtocolSupport.DeviceIdentificationInfo> readDeviceIdentification(String host, int port, int unitId) {
        // Uses its own short-lived socket, not the shared gate, so it takes no lock and bypasses
        // backoff and metrics.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            socket.setSoTimeout(readTimeoutMs);
            DataOutputStream out = bufferedOut(socket);
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // The transaction id comes from the low 16 bits of the clock instead of the shared
            // counter.
            int transactionId = (int) (System.nanoTime() & 0xFFFF);
            out.writeShort(transactionId);
            out.writeShort(0);
            // Five bytes follow: unit id, function 0x2B, MEI type 0x0E, read code 0x01 and
            // starting object id 0x00.
            out.writeShort(5);
            out.writeByte(unitId);
            out.writeByte(0x2B);
            out.writeByte(0x0E);
            out.writeByte(0x01);
            out.writeByte(0x00);
            out.flush();

            int responseTransactionId = in.readUnsignedShort();
            in.readUnsignedShort();
            int length = in.readUnsignedShort();
            int responseUnitId = in.readUnsignedByte();
            // The length includes the unit id just read, so at least 3 means function, MEI type
            // and a further byte.
            if (responseTransactionId != transactionId || responseUnitId != unitId || length < 3) {
                throw new IOException("Nieprawidłowa odpowiedź Modbus Device Identification");
            }

            // Reads the rest of the frame; readNBytes returns fewer bytes only when the stream
            // ends early, which the check below rejects.
            byte[] protocolDataUnit = in.readNBytes(length - 1);
            if (protocolDataUnit.length < length - 1) {
                throw new IOException("Niepełna odpowiedź Modbus Device Identification");
            }

            // Any failure, including a malformed reply, is logged at debug level and turned into
            // an empty result instead of an exception.
            return ModbusProtocolSupport.parseDeviceIdentification(protocolDataUnit, 0, protocolDataUnit.length);
        } catch (SocketTimeoutException e) {
            log.debug("Timeout Modbus Device Identification na {} unit {}", host, unitId);
            return Optional.empty();
        } catch (IOException e) {
            log.debug("Brak Modbus Device Identification na {} unit {}", host, unitId);
            return Optional.empty();
        }
    }

    public Optional<ModbusProtocolSupport.SunSpecInfo> detectSunSpec(String host, int port, int unitId) {
        // Bases are tried in order and the first one with a matching marker wins; an exception at
        // one base is only logged before the next is tried.
        for (int base : ModbusProtocolSupport.SUNSPEC_BASES) {
            try {
                // Raw addresses are used without the register offset; while the endpoint is in
                // backoff every base fails fast, and the result is empty.
                int[] signature = readHoldingRegisters(host, port, unitId, base, 4, false);
                if (signature.length < 4 || signature[0] != 0x5375 || signature[1] != 0x6E53) {
                    continue;
                }

                int modelId = signature[2];
                int modelLength = signature[3];
                // Any model other than 1, or a non-positive length, yields info with only the base
                // and length filled in.
                if (modelId != 1 || modelLength <= 0) {
                    return Optional.of(new ModbusProtocolSupport.SunSpecInfo(base, modelLength, null, null, null));
                }

                // At most 66 registers are read, e.g. a declared length of 66 reads 66; the
                // strings are then taken from register offsets 0, 16 and 48, each 16 registers
                // long.
                int readLength = Math.min(modelLength, 66);
                int[] common = readHoldingRegisters(host, port, unitId, base + 4, readLength, false);
                return Optional.of(new ModbusProtocolSupport.SunSpecInfo(
                        base,
                        modelLength,
                        ModbusProtocolSupport.readString(common, 0, 16),
                        ModbusProtocolSupport.readString(common, 16, 16),
                        ModbusProtocolSupport.readString(common, 48, 16)
                ));
            } catch (IOException e) {
                log.debug("Brak SunSpec na {} unit {} base {}", host, unitId, base);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns true at the first address that reads; a Modbus exception reply is an IOException, so
     * a refused register moves on to the next address.
     */
    public boolean canReadHoldingRegister(String host, int port, int unitId) {
        for (int address : ModbusProtocolSupport.GENERIC_REGISTER_ADDRESSES) {
            try {
                readHoldingRegisters(host, port, unitId, address, 1);
                return true;
            } catch (IOException e) {
                log.debug("Brak odpowiedzi Modbus {} unit {} address {}", host, unitId, address);
            }
        }
        return false;
    }
}
