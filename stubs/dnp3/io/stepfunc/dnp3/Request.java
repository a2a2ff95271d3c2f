// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** A read request; here only a class scan. */
public final class Request {
    public final boolean class0;
    public final boolean class1;
    public final boolean class2;
    public final boolean class3;

    private Request(boolean class0, boolean class1, boolean class2, boolean class3) {
        this.class0 = class0;
        this.class1 = class1;
        this.class2 = class2;
        this.class3 = class3;
    }

    public static Request classRequest(boolean class0, boolean class1, boolean class2, boolean class3) {
        return new Request(class0, class1, class2, class3);
    }
}
