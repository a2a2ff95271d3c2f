// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns the background threads the channels run on. */
public final class Runtime {
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "dnp3-runtime");
        thread.setDaemon(true);
        return thread;
    });

    public Runtime(RuntimeConfig config) {
    }

    void execute(Runnable task) {
        executor.execute(task);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
