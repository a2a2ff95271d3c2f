// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import org.joou.UShort;

/** Channel settings: the master's own link address. */
public final class MasterChannelConfig {
    public final UShort address;

    public MasterChannelConfig(UShort address) {
        this.address = address;
    }
}
