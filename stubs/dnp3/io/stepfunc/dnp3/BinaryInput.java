// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import org.joou.UShort;

public final class BinaryInput {
    public final UShort index;
    public final boolean value;

    public BinaryInput(UShort index, boolean value) {
        this.index = index;
        this.value = value;
    }
}
