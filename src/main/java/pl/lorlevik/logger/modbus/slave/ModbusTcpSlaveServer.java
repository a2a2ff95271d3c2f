/*
 * Serves read-only Modbus TCP on one port. start opens the listening socket and runs acceptLoop on
 * a single daemon thread, which hands each connection to a cached pool where handleClient reads
 * MBAP frames in a loop. Each frame goes through processPdu, which answers functions 3 and 4 from
 * a register bank fetched per request, or builds an exception response. The unit id is read from
 * its supplier for each frame. The running flag is shared by all threads; stop clears it and
 * closes the socket.
 */
package pl.lorlevik.logger.modbus.slave;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus TCP slave (server) — rejestry tylko do odczytu (funkcje 3 i 4).
 */
public final class ModbusTcpSlaveServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ModbusTcpSlaveServer.class);

    /**
     * These Modbus exception codes follow the function byte, which gets its high bit set.
     */
    private static final int EX_ILLEGAL_FUNCTION = 0x01;
    private static final int EX_ILLEGAL_ADDRESS = 0x02;
    private static final int EX_ILLEGAL_VALUE = 0x03;
    /**
     * A read of 125 registers gives 250 data bytes, which still fits the one-byte byte count.
     */
    private static final int MAX_QUANTITY = 125;

    private final int port;
    private final Supplier<Integer> unitIdSupplier;
    /**
     * Called on every read with REGISTER_COUNT. A null result, or one shorter than address plus
     * quantity, is answered with illegal address.
     */
    private final IntFunction<int[]> registerBankSupplier;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicInteger activeClients = new AtomicInteger(0);

    private ServerSocket serverSocket;
    private ExecutorService acceptExecutor;
    private ExecutorService clientExecutor;

    public ModbusTcpSlaveServer(int port,
                                Supplier<Integer> unitIdSupplier,
                                IntFunction<int[]> registerBankSupplier) {
        this.port = port;
        this.unitIdSupplier = unitIdSupplier;
        this.registerBankSupplier = registerBankSupplier;
    }

    /**
     * Does nothing when already running. running is set before acceptLoop is submitted, so the
     * loop does not exit at once.
     */
    public synchronized void start() throws IOException {
        if (running.get()) {
            return;
        }
        serverSocket = new ServerSocket(port);
        serverSocket.setReuseAddress(true);
        acceptExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "modbus-slave-accept");
            t.setDaemon(true);
            return t;
        });
        clientExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "modbus-slave-client");
            t.setDaemon(true);
            return t;
        });
        running.set(true);
        acceptExecutor.submit(this::acceptLoop);
        log.info("Modbus TCP slave nasłuchuje na porcie {}", port);
    }

    public synchronized void stop() {
        // running goes false before the socket is closed, so the SocketException that accept then
        // throws ends the loop without being logged.
        running.set(false);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        if (acceptExecutor != null) {
            acceptExecutor.shutdownNow();
            acceptExecutor = null;
        }
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        activeClients.set(0);
        log.info("Modbus TCP slave zatrzymany (port {})", port);
    }

    public boolean isRunning() {
        return running.get() && serverSocket != null && !serverSocket.isClosed();
    }

    public int port() {
        return port;
    }

    public int activeClients() {
        return activeClients.get();
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket client = serverSocket.accept();
                clientExecutor.submit(() -> handleClient(client));
            } catch (SocketException e) {
                if (running.get()) {
                    log.debug("Modbus slave accept: {}", e.toString());
                }
                break;
            } catch (IOException e) {
                if (running.get()) {
                    log.debug("Modbus slave accept error: {}", e.toString());
                }
            }
        }
    }

    private void handleClient(Socket socket) {
        activeClients.incrementAndGet();
        try (socket) {
            socket.setTcpNoDelay(true);
            // Reads wait at most two minutes. A timeout before a new frame only re-checks running
            // and waits again, but a timeout later in a frame ends the connection through the
            // IOException handler.
            socket.setSoTimeout(120_000);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            while (running.get() && !socket.isClosed()) {
                int transactionId;
                try {
                    transactionId = in.readUnsignedShort();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                int protocolId = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                // The MBAP length counts the unit id plus the PDU, so 2 (unit and function) is the
                // least and 260 the most accepted. A nonzero protocol id or an out-of-range length
                // closes the connection.
                if (protocolId != 0 || length < 2 || length > 260) {
                    break;
                }
                byte[] pdu = in.readNBytes(length);
                // A short read means the peer closed the connection in the middle of a frame.
                if (pdu.length < length) {
                    break;
                }
                int unitId = pdu[0] & 0xFF;
                int expectedUnit = unitIdSupplier.get() & 0xFF;
                // A frame for another unit id is read in full and dropped without a reply.
                if (unitId != expectedUnit) {
                    continue;
                }
                byte[] responsePdu = processPdu(pdu);
                // The reply echoes the transaction id and protocol 0, with a length equal to the
                // response PDU including its unit id byte.
                out.writeShort(transactionId);
                out.writeShort(0);
                out.writeShort(responsePdu.length);
                out.write(responsePdu);
                out.flush();
            }
        } catch (IOException e) {
            log.debug("Modbus slave klient rozłączony: {}", e.toString());
        } finally {
            activeClients.decrementAndGet();
        }
    }

    /**
     * request starts with the unit id byte. For example, [unit, 3, 0, 4, 0, 2] reads registers 4
     * and 5 and returns the seven bytes [unit, 3, 4, hi, lo, hi, lo]. Function 6 gets [unit, 0x86,
     * 1].
     */
    private byte[] processPdu(byte[] request) {
        int unitId = request[0] & 0xFF;
        if (request.length < 2) {
            return exception(unitId, 0, EX_ILLEGAL_FUNCTION);
        }
        int function = request[1] & 0xFF;
        if (function != 3 && function != 4) {
            return exception(unitId, function, EX_ILLEGAL_FUNCTION);
        }
        if (request.length < 6) {
            return exception(unitId, function, EX_ILLEGAL_VALUE);
        }
        int address = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
        int quantity = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
        if (quantity < 1 || quantity > MAX_QUANTITY) {
            return exception(unitId, function, EX_ILLEGAL_VALUE);
        }
        int[] bank = registerBankSupplier.apply(ModbusSlaveRegisterMap.REGISTER_COUNT);
        // Address and quantity are each built from two unsigned bytes, so the address is never
        // negative. Address 30 with quantity 4 needs 34 words and exceeds a 32-word bank.
        if (bank == null || address < 0 || address + quantity > bank.length) {
            return exception(unitId, function, EX_ILLEGAL_ADDRESS);
        }
        byte[] response = new byte[3 + quantity * 2];
        response[0] = (byte) unitId;
        response[1] = (byte) function;
        response[2] = (byte) (quantity * 2);
        for (int i = 0; i < quantity; i++) {
            // Each value is masked to 16 bits and written high byte first.
            int value = bank[address + i] & 0xFFFF;
            response[3 + i * 2] = (byte) ((value >> 8) & 0xFF);
            response[4 + i * 2] = (byte) (value & 0xFF);
        }
        return response;
    }

    private static byte[] exception(int unitId, int function, int code) {
        return new byte[]{(byte) unitId, (byte) ((function & 0xFF) | 0x80), (byte) code};
    }

    @Override
    public void close() {
        stop();
    }
}
