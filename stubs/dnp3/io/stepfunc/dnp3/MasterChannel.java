// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import org.joou.UShort;

/**
 * A master channel over TCP. It speaks no DNP3: once enabled it only keeps a TCP connection to the
 * endpoint open (retrying after failures per the ConnectStrategy) and reports each state change to
 * the listener. Polls are accepted but nothing is ever delivered to the ReadHandler.
 */
public final class MasterChannel {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Runtime runtime;
    private final String host;
    private final int port;
    private final ConnectStrategy strategy;
    private final ClientStateListener listener;
    private boolean enabled;
    private boolean shutDown;
    private Socket socket;

    private MasterChannel(Runtime runtime, String endpoint, ConnectStrategy strategy, ClientStateListener listener) {
        int colon = endpoint.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("endpoint is not host:port: " + endpoint);
        }
        this.runtime = runtime;
        this.host = endpoint.substring(0, colon);
        this.port = Integer.parseInt(endpoint.substring(colon + 1));
        this.strategy = strategy;
        this.listener = listener;
    }

    public static MasterChannel createTcpChannel(Runtime runtime, LinkErrorMode linkErrorMode,
            MasterChannelConfig config, EndpointList endpoints, ConnectStrategy connectStrategy,
            ClientStateListener listener) {
        return new MasterChannel(runtime, endpoints.mainEndpoint, connectStrategy, listener);
    }

    public AssociationId addAssociation(UShort address, AssociationConfig config, ReadHandler readHandler,
            AssociationHandler associationHandler, AssociationInformation associationInformation) {
        return new AssociationId(address);
    }

    public void addPoll(AssociationId association, Request request, Duration period) {
        // Accepted only: without a protocol no request is sent and no value is read.
    }

    public synchronized void enable() {
        if (enabled || shutDown) {
            return;
        }
        enabled = true;
        runtime.execute(this::run);
    }

    public void shutdown() {
        synchronized (this) {
            if (shutDown) {
                return;
            }
            shutDown = true;
            enabled = false;
            closeSocket();
            notifyAll();
            listener.onChange(ClientState.SHUTDOWN);
        }
    }

    /** Connect, hold the connection until it drops, wait, and repeat until shut down. */
    private void run() {
        Duration failDelay = strategy.minConnectDelay;
        while (report(ClientState.CONNECTING)) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                closeQuietly(s);
                if (!report(ClientState.WAIT_AFTER_FAILED_CONNECT)) {
                    return;
                }
                pause(failDelay);
                failDelay = min(failDelay.multipliedBy(2), strategy.maxConnectDelay);
                continue;
            }
            synchronized (this) {
                if (!report(ClientState.CONNECTED)) {
                    closeQuietly(s);
                    return;
                }
                socket = s;
            }
            failDelay = strategy.minConnectDelay;
            drainUntilClosed(s);
            synchronized (this) {
                closeSocket();
            }
            if (!report(ClientState.WAIT_AFTER_DISCONNECT)) {
                return;
            }
            pause(strategy.reconnectDelay);
        }
    }

    /** Reads and discards whatever arrives until the peer or shutdown() closes the socket. */
    private static void drainUntilClosed(Socket s) {
        byte[] buffer = new byte[1024];
        try (InputStream in = s.getInputStream()) {
            while (in.read(buffer) >= 0) {
                // no protocol: bytes are dropped
            }
        } catch (IOException e) {
            // connection lost or closed
        }
    }

    /** Tells the listener about a new state, unless the channel was shut down or its runtime stopped. */
    private synchronized boolean report(ClientState state) {
        if (!enabled || Thread.currentThread().isInterrupted()) {
            return false;
        }
        listener.onChange(state);
        return true;
    }

    private synchronized void pause(Duration delay) {
        long end = System.currentTimeMillis() + delay.toMillis();
        try {
            for (long left = delay.toMillis(); enabled && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeSocket() {
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    private static Duration min(Duration a, Duration b) {
        return a.compareTo(b) <= 0 ? a : b;
    }
}
