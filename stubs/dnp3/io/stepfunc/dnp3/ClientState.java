// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** State of the master's TCP client connection. */
public enum ClientState {
    CONNECTING,
    CONNECTED,
    WAIT_AFTER_FAILED_CONNECT,
    WAIT_AFTER_DISCONNECT,
    SHUTDOWN
}
