/*
 * Runs a DNP3 master over TCP, but only when lorlevik.dnp3.enabled is "true". On startup it
 * validates the properties, and bad settings only log a warning and leave the service idle.
 * Otherwise it creates the library runtime and a TCP channel, adds one association to the
 * outstation and a periodic poll, then enables the channel. Values in read responses pass through
 * StoringReadHandler into a shared Dnp3PointStore, which latest() exposes as a sorted snapshot. On
 * shutdown the channel is closed before the runtime.
 */
package pl.lorlevik.logger.dnp3;

import io.stepfunc.dnp3.AnalogInput;
import io.stepfunc.dnp3.AssociationConfig;
import io.stepfunc.dnp3.AssociationId;
import io.stepfunc.dnp3.AssociationInformation;
import io.stepfunc.dnp3.BinaryInput;
import io.stepfunc.dnp3.BinaryOutputStatus;
import io.stepfunc.dnp3.Classes;
import io.stepfunc.dnp3.ClientState;
import io.stepfunc.dnp3.ClientStateListener;
import io.stepfunc.dnp3.ConnectStrategy;
import io.stepfunc.dnp3.Counter;
import io.stepfunc.dnp3.DoubleBitBinaryInput;
import io.stepfunc.dnp3.EndpointList;
import io.stepfunc.dnp3.EventClasses;
import io.stepfunc.dnp3.FunctionCode;
import io.stepfunc.dnp3.HeaderInfo;
import io.stepfunc.dnp3.LinkErrorMode;
import io.stepfunc.dnp3.MasterChannel;
import io.stepfunc.dnp3.MasterChannelConfig;
import io.stepfunc.dnp3.ReadHandler;
import io.stepfunc.dnp3.Request;
import io.stepfunc.dnp3.RuntimeConfig;
import io.stepfunc.dnp3.TaskError;
import io.stepfunc.dnp3.TaskType;
import io.stepfunc.dnp3.UtcTimestamp;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;

import org.joou.UByte;
import org.joou.ULong;
import org.joou.UShort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * DNP3 master po TCP: cyklicznie odpytuje outstation i trzyma ostatnie wartości punktów.
 */
@Service
@ConditionalOnProperty(prefix = "lorlevik.dnp3", name = "enabled", havingValue = "true")
public class Dnp3MasterService {

    private static final Logger log = LoggerFactory.getLogger(Dnp3MasterService.class);

    private final Dnp3Properties properties;
    /**
     * Created here, not injected; StoringReadHandler writes to it and latest() reads from it.
     */
    private final Dnp3PointStore store = new Dnp3PointStore();

    /**
     * Both stay null when start() returns early, and stop() checks for that before shutting
     * anything down.
     */
    private io.stepfunc.dnp3.Runtime runtime;
    private MasterChannel channel;

    public Dnp3MasterService(Dnp3Properties properties) {
        this.properties = properties;
    }

    @PostConstruct
    void start() {
        try {
            Dnp3Settings.check(properties);
        } catch (IllegalArgumentException e) {
            // Błędna konfiguracja tylko wyłącza DNP3, nie przerywa startu aplikacji
            log.warn("DNP3: nie startuję ({})", e.getMessage());
            // Leaves runtime and channel null, so stop() does nothing and latest() returns an
            // empty list.
            return;
        }
        // The host is trimmed, so host " plc " with port 20000 gives "plc:20000"; check() has
        // already ruled out a null or blank host.
        String endpoint = Dnp3Settings.endpoint(properties);
        runtime = new io.stepfunc.dnp3.Runtime(new RuntimeConfig());
        // masterAddress has already passed the 0..65534 check, so UShort.valueOf receives an
        // in-range value.
        channel = MasterChannel.createTcpChannel(
                runtime,
                LinkErrorMode.CLOSE,
                new MasterChannelConfig(UShort.valueOf(properties.getMasterAddress())),
                new EndpointList(endpoint),
                new ConnectStrategy(),
                new LoggingClientState());
        // Shuts down the runtime just created so it is not left running, then nulls it so stop()
        // skips it.
        if (channel == null) {
            log.warn("DNP3: biblioteka nie otworzyła kanału do {}", endpoint);
            runtime.shutdown();
            runtime = null;
            return;
        }
        // The outstation address was checked in check() to differ from the master address.
        // currentTime supplies the master's clock to the association.
        AssociationId association = channel.addAssociation(
                UShort.valueOf(properties.getOutstationAddress()),
                new AssociationConfig(
                        EventClasses.all(),
                        EventClasses.all(),
                        Classes.all(),
                        EventClasses.none()),
                new StoringReadHandler(store),
                Dnp3MasterService::currentTime,
                new LoggingAssociation());
        // Requests with only the first class flag set, repeated every pollIntervalMs, which
        // check() keeps at 1000 ms or more.
        channel.addPoll(
                association,
                Request.classRequest(true, false, false, false),
                Duration.ofMillis(properties.getPollIntervalMs()));
        // Called last, after the association and poll are registered.
        channel.enable();

        log.info("DNP3 master {} adres {} -> outstation {}",
                endpoint, properties.getMasterAddress(), properties.getOutstationAddress());
    }

    @PreDestroy
    void stop() {
        // The channel is shut down before the runtime it was created on.
        if (channel != null) {
            channel.shutdown();
            channel = null;
        }
        if (runtime != null) {
            runtime.shutdown();
            runtime = null;
        }
    }

    public List<Dnp3Point> latest() {
        // Stays empty until the first read response is handled.
        return store.snapshot();
    }

    private static UtcTimestamp currentTime() {
        // Uses system-clock epoch milliseconds and always marks them as valid.
        return UtcTimestamp.valid(ULong.valueOf(System.currentTimeMillis()));
    }

    private static final class LoggingClientState implements ClientStateListener {
        @Override
        public void onChange(ClientState state) {
            log.info("DNP3 połączenie: {}", state);
        }
    }

    private static final class LoggingAssociation implements AssociationInformation {
        @Override
        public void taskStart(TaskType taskType, FunctionCode functionCode, UByte seq) {
            log.debug("DNP3 zadanie start {} {}", taskType, functionCode);
        }

        @Override
        public void taskSuccess(TaskType taskType, FunctionCode functionCode, UByte seq) {
            log.debug("DNP3 zadanie ok {} {}", taskType, functionCode);
        }

        @Override
        public void taskFail(TaskType taskType, TaskError error) {
            log.warn("DNP3 zadanie nieudane {} ({})", taskType, error);
        }

        @Override
        public void unsolicitedResponse(boolean isDuplicate, UByte seq) {
            log.debug("DNP3 unsolicited duplicate={}", isDuplicate);
        }
    }

    /**
     * Keeps only each point's kind, index and value as text. A later value for the same kind and
     * index replaces the earlier one in the store.
     */
    private static final class StoringReadHandler implements ReadHandler {
        private final Dnp3PointStore store;

        private StoringReadHandler(Dnp3PointStore store) {
            this.store = store;
        }

        @Override
        public void handleBinaryInput(HeaderInfo info, List<BinaryInput> values) {
            for (BinaryInput point : values) {
                store.put(new Dnp3Point("binary", point.index.intValue(), Boolean.toString(point.value)));
            }
        }

        @Override
        public void handleDoubleBitBinaryInput(HeaderInfo info, List<DoubleBitBinaryInput> values) {
            for (DoubleBitBinaryInput point : values) {
                // The double-bit state is stored as its String.valueOf form.
                store.put(new Dnp3Point("double-bit", point.index.intValue(), String.valueOf(point.value)));
            }
        }

        @Override
        public void handleBinaryOutputStatus(HeaderInfo info, List<BinaryOutputStatus> values) {
            for (BinaryOutputStatus point : values) {
                store.put(new Dnp3Point("binary-output", point.index.intValue(), Boolean.toString(point.value)));
            }
        }

        @Override
        public void handleAnalogInput(HeaderInfo info, List<AnalogInput> values) {
            for (AnalogInput point : values) {
                // Uses Double.toString, so 12.5 becomes "12.5".
                store.put(new Dnp3Point("analog", point.index.intValue(), Double.toString(point.value)));
            }
        }

        @Override
        public void handleCounter(HeaderInfo info, List<Counter> values) {
            for (Counter point : values) {
                store.put(new Dnp3Point("counter", point.index.intValue(), String.valueOf(point.value)));
            }
        }
    }
}
