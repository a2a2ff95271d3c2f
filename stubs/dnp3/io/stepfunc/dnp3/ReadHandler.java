// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

import java.util.List;

/** Receives measured values read from the outstation. */
public interface ReadHandler {
    void handleBinaryInput(HeaderInfo info, List<BinaryInput> values);

    void handleDoubleBitBinaryInput(HeaderInfo info, List<DoubleBitBinaryInput> values);

    void handleBinaryOutputStatus(HeaderInfo info, List<BinaryOutputStatus> values);

    void handleAnalogInput(HeaderInfo info, List<AnalogInput> values);

    void handleCounter(HeaderInfo info, List<Counter> values);
}
