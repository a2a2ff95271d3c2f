// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** Selection of event classes 1..3. */
public final class EventClasses {
    public final boolean class1;
    public final boolean class2;
    public final boolean class3;

    private EventClasses(boolean class1, boolean class2, boolean class3) {
        this.class1 = class1;
        this.class2 = class2;
        this.class3 = class3;
    }

    public static EventClasses all() {
        return new EventClasses(true, true, true);
    }

    public static EventClasses none() {
        return new EventClasses(false, false, false);
    }
}
