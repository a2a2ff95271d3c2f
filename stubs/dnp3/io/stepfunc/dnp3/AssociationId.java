// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import org.joou.UShort;

/** Handle of an association added to a channel. */
public final class AssociationId {
    public final UShort address;

    AssociationId(UShort address) {
        this.address = address;
    }
}
