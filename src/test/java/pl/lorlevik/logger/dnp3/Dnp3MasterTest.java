/*
 * Checks the DNP3 master's lifecycle from outside. The first test starts the whole application
 * against a local socket that plays the outstation, then watches that TCP link. The second test
 * builds only the DNP3 beans with equal master and outstation addresses. It checks that the
 * context still starts while the service holds no data. Both tests read the captured console
 * output for the logged outcome.
 */
package pl.lorlevik.logger.dnp3;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import pl.lorlevik.logger.LoggerApplication;

@ExtendWith(OutputCaptureExtension.class)
class Dnp3MasterTest {

    @Test
    void masterConnectsToOutstationAndStopsAtShutdown(CapturedOutput output) throws Exception {
        // Port 0 on loopback with a backlog of one picks a free port, so the master's port
        // property below is read back from the socket. The 15 s accept timeout makes the test fail
        // instead of hang if the master never connects.
        try (ServerSocket outstation = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            outstation.setSoTimeout(15000);
            // The full application runs with a random web port and MQTT off, so the master's
            // connection is the one the socket accepts.
            ConfigurableApplicationContext context = new SpringApplicationBuilder(LoggerApplication.class)
                    .profiles("test")
                    .run("--server.port=0", "--lorlevik.dnp3.enabled=true", "--lorlevik.dnp3.host=127.0.0.1",
                            "--lorlevik.dnp3.port=" + outstation.getLocalPort(), "--mqtt.enabled=false");
            try (Socket link = outstation.accept()) {
                link.setSoTimeout(15000);
                // Only host and port are passed, so the logged link addresses 1 and 1024 come from
                // the DNP3 settings' defaults.
                assertThat(output).contains("DNP3 master 127.0.0.1:" + outstation.getLocalPort() + " adres 1 -> outstation 1024");
                context.close();
                // A read of -1 is end of stream: closing the context must close the master's
                // socket, and the 15 s read timeout turns a missing close into a failure.
                assertThat(link.getInputStream().read()).isEqualTo(-1);
            }
        }
    }

    @Test
    void invalidSettingLeavesTheProgramRunningWithoutDnp3(CapturedOutput output) {
        // Only Dnp3Config and the service are built, so the refusal of equal addresses must show
        // as a log line and an empty latest(), not as a failed context start.
        new ApplicationContextRunner()
                .withUserConfiguration(Dnp3Config.class, Dnp3MasterService.class)
                .withPropertyValues("lorlevik.dnp3.enabled=true", "lorlevik.dnp3.host=127.0.0.1",
                        "lorlevik.dnp3.master-address=7", "lorlevik.dnp3.outstation-address=7")
                .run(ctx -> assertThat(ctx.getBean(Dnp3MasterService.class).latest()).isEmpty());
        assertThat(output).contains("DNP3: nie startuję (adres mastera i outstationa musi się różnić)");
    }
}
