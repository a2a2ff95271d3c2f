// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import org.joou.UByte;

/** Notified about the tasks run on an association. */
public interface AssociationInformation {
    void taskStart(TaskType taskType, FunctionCode functionCode, UByte seq);

    void taskSuccess(TaskType taskType, FunctionCode functionCode, UByte seq);

    void taskFail(TaskType taskType, TaskError error);

    void unsolicitedResponse(boolean isDuplicate, UByte seq);
}
