// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** Per-outstation settings: unsolicited enable/disable, startup integrity scan, auto event scan. */
public final class AssociationConfig {
    public final EventClasses disableUnsolClasses;
    public final EventClasses enableUnsolClasses;
    public final Classes startupIntegrityClasses;
    public final EventClasses eventScanOnEventsAvailable;

    public AssociationConfig(EventClasses disableUnsolClasses, EventClasses enableUnsolClasses,
            Classes startupIntegrityClasses, EventClasses eventScanOnEventsAvailable) {
        this.disableUnsolClasses = disableUnsolClasses;
        this.enableUnsolClasses = enableUnsolClasses;
        this.startupIntegrityClasses = startupIntegrityClasses;
        this.eventScanOnEventsAvailable = eventScanOnEventsAvailable;
    }
}
