// Plain stand-in of the io.stepfunc.dnp3 library type, which the package registry does not serve,
// written only so the program's DNP3 master can compile and run here.
package io.stepfunc.dnp3;

/** The outstation endpoint as "host:port". */
public final class EndpointList {
    public final String mainEndpoint;

    public EndpointList(String mainEndpoint) {
        this.mainEndpoint = mainEndpoint;
    }
}
