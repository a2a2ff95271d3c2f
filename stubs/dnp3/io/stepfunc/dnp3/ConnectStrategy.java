// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import java.time.Duration;

/** Retry timing: the wait after a failure starts at minConnectDelay and doubles up to maxConnectDelay. */
public final class ConnectStrategy {
    public Duration minConnectDelay = Duration.ofSeconds(1);
    public Duration maxConnectDelay = Duration.ofSeconds(10);
    public Duration reconnectDelay = Duration.ofSeconds(1);

    public ConnectStrategy() {
    }
}
