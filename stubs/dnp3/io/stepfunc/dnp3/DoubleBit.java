// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** State of a double-bit binary input. */
public enum DoubleBit {
    INTERMEDIATE, DETERMINED_OFF, DETERMINED_ON, INDETERMINATE
}
