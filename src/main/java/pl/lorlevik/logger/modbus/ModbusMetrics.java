package pl.lorlevik.logger.modbus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rejestr operacji Modbus per endpoint (transport, endpoint, unit): wyniki, histogram
 * opóźnień, bajty, połączenia i seria błędów. Stan statyczny, bezpieczny wątkowo.
 */
public final class ModbusMetrics {

    public enum Op { READ, WRITE }

    public enum Result { OK, EXCEPTION, TIMEOUT, CONNECT_ERROR, IO_ERROR }

    /** Upper bounds (seconds) of the latency histogram buckets, ascending. */
    public static final double[] LATENCY_BUCKETS_S = {0.005, 0.01, 0.025, 0.05, 0.1, 0.25, 0.5, 1, 2.5, 5, 10};

    private static final ConcurrentHashMap<Key, Stats> STATS = new ConcurrentHashMap<>();

    private ModbusMetrics() {}

    /**
     * Point-in-time copy of one endpoint. results is indexed [op][result]; bucketsCumulative[i]
     * counts requests that took at most LATENCY_BUCKETS_S[i].
     */
    public record EndpointSnapshot(String transport, String endpoint, int unit,
                                   long[][] results, long[] bucketsCumulative, long requests,
                                   double durationSecondsSum, long bytesTx, long bytesRx, long connects,
                                   long consecutiveFailures, long lastSuccessEpochMs) {}

    private record Key(String transport, String endpoint, int unit) {}

    /** Mutable counters, guarded by the instance's own lock. */
    private static final class Stats {
        final long[][] results = new long[Op.values().length][Result.values().length];
        final long[] buckets = new long[LATENCY_BUCKETS_S.length];
        long requests;
        double durationSecondsSum;
        long bytesTx;
        long bytesRx;
        long connects;
        long consecutiveFailures;
        long lastSuccessEpochMs;
    }

    /** Błąd I/O → kategoria wyniku; odpowiedź z kodem wyjątku Modbus = EXCEPTION. */
    public static Result classify(IOException error) {
        String message = error.getMessage();
        if (message != null && message.startsWith(ModbusProtocolSupport.EXCEPTION_PREFIX)) {
            return Result.EXCEPTION;
        }
        // Clients wrap the original cause, e.g. "Połączenie odrzucone" around a ConnectException,
        // so the whole cause chain is checked.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) {
                return Result.TIMEOUT;
            }
            if (t instanceof ConnectException || t instanceof NoRouteToHostException
                    || t instanceof UnknownHostException) {
                return Result.CONNECT_ERROR;
            }
        }
        // RTU reports a silent line only through the message ("Timeout Modbus RTU").
        if (message != null && message.toLowerCase(Locale.ROOT).contains("timeout")) {
            return Result.TIMEOUT;
        }
        return Result.IO_ERROR;
    }

    public static void record(String transport, String endpoint, int unit, Op op, Result result,
                              long durationNanos, int bytesTx, int bytesRx) {
        Stats stats = stats(transport, endpoint, unit);
        double seconds = Math.max(0, durationNanos) / 1e9;
        synchronized (stats) {
            stats.results[op.ordinal()][result.ordinal()]++;
            stats.requests++;
            stats.durationSecondsSum += seconds;
            for (int i = 0; i < LATENCY_BUCKETS_S.length; i++) {
                if (seconds <= LATENCY_BUCKETS_S[i]) {
                    stats.buckets[i]++;
                }
            }
            stats.bytesTx += Math.max(0, bytesTx);
            stats.bytesRx += Math.max(0, bytesRx);
            // An exception reply proves the device answered, so like OK it ends a failure series,
            // but only OK counts as a success.
            if (result == Result.OK) {
                stats.consecutiveFailures = 0;
                stats.lastSuccessEpochMs = System.currentTimeMillis();
            } else if (result == Result.EXCEPTION) {
                stats.consecutiveFailures = 0;
            } else {
                stats.consecutiveFailures++;
            }
        }
    }

    /** Nowe połączenie (świeże gniazdo) do endpointu. */
    public static void recordConnect(String transport, String endpoint, int unit) {
        Stats stats = stats(transport, endpoint, unit);
        synchronized (stats) {
            stats.connects++;
        }
    }

    /** Copies of all endpoints, ordered by transport, endpoint and unit. */
    public static List<EndpointSnapshot> snapshot() {
        List<EndpointSnapshot> out = new ArrayList<>(STATS.size());
        STATS.forEach((key, stats) -> {
            synchronized (stats) {
                long[][] results = new long[stats.results.length][];
                for (int i = 0; i < results.length; i++) {
                    results[i] = stats.results[i].clone();
                }
                out.add(new EndpointSnapshot(key.transport(), key.endpoint(), key.unit(), results,
                        stats.buckets.clone(), stats.requests, stats.durationSecondsSum, stats.bytesTx,
                        stats.bytesRx, stats.connects, stats.consecutiveFailures, stats.lastSuccessEpochMs));
            }
        });
        out.sort(Comparator.comparing(EndpointSnapshot::transport)
                .thenComparing(EndpointSnapshot::endpoint)
                .thenComparingInt(EndpointSnapshot::unit));
        return out;
    }

    private static Stats stats(String transport, String endpoint, int unit) {
        return STATS.computeIfAbsent(new Key(String.valueOf(transport), String.valueOf(endpoint), unit),
                k -> new Stats());
    }
}
