// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import org.joou.ULong;

/** Milliseconds since the Unix epoch, with a validity mark. */
public final class UtcTimestamp {
    public final ULong value;
    public final boolean isValid;

    private UtcTimestamp(ULong value, boolean isValid) {
        this.value = value;
        this.isValid = isValid;
    }

    public static UtcTimestamp valid(ULong value) {
        return new UtcTimestamp(value, true);
    }
}
