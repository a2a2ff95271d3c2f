package pl.lorlevik.logger.monitoring;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lock-free counters for the telemetry-poller scheduler: cumulative cycle and
 * failure counts plus the facts of the last cycle. {@code LongAdder} keeps the
 * counts, and one {@code AtomicReference} holds the last-cycle fields so they
 * are read consistently.
 */
public final class PollerMetrics {

    private PollerMetrics() {}

    /** Last completed cycle: when (epoch ms), how long (s), and its device counts. */
    record CycleState(long lastCycleEpochMs, double lastDurationSeconds, int online, int total) {}

    /**
     * Static state, so there is one set of counters per class loader, shared by every caller.
     */
    private static final LongAdder CYCLES = new LongAdder();
    private static final LongAdder FAILURES = new LongAdder();
    private static final AtomicReference<CycleState> LAST =
            new AtomicReference<>(new CycleState(0, 0, 0, 0));

    /** Records a completed (non-throwing) poll cycle and its online/total device counts. */
    public static void recordCycle(long durationNanos, int online, int total) {
        CYCLES.increment();
        // The whole record is replaced in one set, so readers never see fields from two different
        // cycles.
        LAST.set(new CycleState(System.currentTimeMillis(), durationNanos / 1e9, online, total));
    }

    /** Records a cycle that threw — both a cycle and a failure; device counts carry over from the last cycle. */
    public static void recordFailure(long durationNanos) {
        CYCLES.increment();
        FAILURES.increment();
        // Device counts come from whichever record is current at this read.
        CycleState prev = LAST.get();
        LAST.set(new CycleState(System.currentTimeMillis(), durationNanos / 1e9,
                prev.online(), prev.total()));
    }

    /**
     * cycles() and failures() are read separately, so under concurrent updates the two may not
     * belong to the same moment.
     */
    static long cycles() { return CYCLES.sum(); }
    static long failures() { return FAILURES.sum(); }
    static CycleState last() { return LAST.get(); }

    /** Resets to a pristine state. */
    static void reset() {
        CYCLES.reset();
        FAILURES.reset();
        LAST.set(new CycleState(0, 0, 0, 0));
    }
}
