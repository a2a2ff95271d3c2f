// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** What the link layer does on a framing error. */
public enum LinkErrorMode {
    CLOSE
}
