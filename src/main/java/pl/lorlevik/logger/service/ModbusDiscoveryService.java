/*
 * Finds Modbus devices and reads and writes their registers, both over TCP and over an RS485
 * serial line (RTU), and walks SunSpec model chains on either transport. TCP discovery expands a
 * target into hosts and probes each one on its own virtual thread, while RTU discovery probes unit
 * ids one after another on a single port. Single-host read, write and scan methods pass the host
 * through CidrHostExpander.assertAllowedModbusHost, and serial methods resolve the path through
 * SerialPortEnumerator.resolveAllowedPortPath. The RTU methods share configuredRtuKey, so the
 * serial port is reconfigured only when its path, baud rate, parity or stop bits change, and the
 * port must be configured before any transport read.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.CidrHostExpander;
import pl.lorlevik.logger.modbus.ModbusProtocolSupport;
import pl.lorlevik.logger.modbus.ModbusRtuTransport;
import pl.lorlevik.logger.modbus.ModbusTcpClient;
import pl.lorlevik.logger.modbus.SerialPortEnumerator;

@Service
public class ModbusDiscoveryService {
    /**
     * Used whenever a request gives a port of zero or less.
     */
    private static final int DEFAULT_PORT = 502;
    /**
     * Fallback used when the configured connect timeout is zero or negative; it equals the
     * property default.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 350;
    /**
     * Fallback for a non-positive read timeout; the same resolved value goes to both the TCP
     * client and the RTU transport.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 700;

    /**
     * A single client instance serves every TCP call, including all concurrent tasks started by
     * discover.
     */
    private final ModbusTcpClient tcpClient;
    private final ModbusRtuTransport rtuTransport;
    /**
     * Holds "path|baud|parity|stopBits" for the settings last applied through ensureRtuPort; null
     * forces the next ensureRtuPort call to reconfigure. It is volatile because discoverRtu clears
     * it outside the ensureRtuPort lock.
     */
    private volatile String configuredRtuKey;

    /**
     * Property values of zero or less fall back to the constants, so a setting of 0 never reaches
     * the clients as a zero timeout; the connect timeout only applies to TCP.
     */
    public ModbusDiscoveryService(CommandRunner commandRunner,
                                  @Value("${modbus.discovery.connect-timeout-ms:350}") int connectTimeoutMs,
                                  @Value("${modbus.discovery.read-timeout-ms:700}") int readTimeoutMs) {
        int resolvedConnectTimeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT_MS;
        int resolvedReadTimeoutMs = readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_READ_TIMEOUT_MS;
        this.tcpClient = new ModbusTcpClient(resolvedConnectTimeoutMs, resolvedReadTimeoutMs);
        this.rtuTransport = new ModbusRtuTransport(commandRunner, resolvedReadTimeoutMs);
    }

    /**
     * The first entry of this list becomes the default discovery target in normalizeTarget.
     */
    public List<String> localSubnets() {
        return CidrHostExpander.localSubnets();
    }

    /**
     * Defaults are port 502 and units 1..10, and only a negative unit value counts as unset, so 0
     * is kept. Start is clamped to 0..247 and end is raised to at least start, so unitStart 5 with
     * unitEnd 2 scans only unit 5, and unitEnd 300 becomes 247. A null request takes all defaults.
     */
    public DiscoveryResult discover(DiscoveryRequest request) {
        String target = normalizeTarget(request != null ? request.target() : null);
        int port = request != null && request.port() > 0 ? request.port() : DEFAULT_PORT;
        int unitStart = request != null && request.unitStart() >= 0 ? request.unitStart() : 1;
        int unitEnd = request != null && request.unitEnd() >= 0 ? request.unitEnd() : 10;
        int finalUnitStart = Math.max(0, Math.min(247, unitStart));
        int finalUnitEnd = Math.max(finalUnitStart, Math.min(247, unitEnd));
        // Timing starts after expansion, so durationMs covers only the probing.
        List<String> hosts = CidrHostExpander.expandTarget(target);
        long started = System.currentTimeMillis();
        // Closing the executor at the end of try-with-resources waits for all tasks; each host
        // gets its own virtual thread, and this code sets no limit on how many run at once.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<CompletableFuture<Optional<DiscoveredDevice>>> futures = hosts.stream()
                    .map(host -> CompletableFuture.supplyAsync(() -> scanHost(host, port, finalUnitStart, finalUnitEnd), executor))
                    .toList();
            List<DiscoveredDevice> devices = futures.stream()
                    .map(CompletableFuture::join)
                    .flatMap(Optional::stream)
                    .sorted(Comparator.comparing(DiscoveredDevice::host).thenComparingInt(DiscoveredDevice::unitId))
                    .toList();
            // scannedHosts is the number of expanded hosts, not the number that answered.
            return new DiscoveryResult(target, port, hosts.size(), System.currentTimeMillis() - started, devices);
        }
    }

    /**
     * Reads input registers when functionCode is 4 and holding registers for any other value; a
     * null or non-positive code becomes 3. Unit is clamped to 0..247, address to 0..65535 and
     * count to 1..125, so count 0 reads one register and count 200 reads 125.
     */
    public RegisterReadResult readHoldingRegistersTcp(RegisterReadRequest request) throws IOException {
        if (request == null || request.host() == null || request.host().isBlank()) {
            throw new IllegalArgumentException("Podaj host urządzenia Modbus TCP");
        }
        String host = request.host().trim();
        CidrHostExpander.assertAllowedModbusHost(host);
        int port = request.port() > 0 ? request.port() : DEFAULT_PORT;
        int unitId = Math.clamp(request.unitId(), 0, 247);
        int address = Math.clamp(request.address(), 0, 65535);
        int count = Math.clamp(request.count() > 0 ? request.count() : 1, 1, 125);
        int functionCode = request.functionCode() != null && request.functionCode() > 0 ? request.functionCode() : 3;
        // rawAddress true turns the client's address offset off; what that offset changes is
        // decided inside ModbusTcpClient.
        boolean applyOffset = !request.rawAddress();
        int[] registers = functionCode == 4
                ? tcpClient.readInputRegisters(host, port, unitId, address, count, applyOffset)
                : tcpClient.readHoldingRegisters(host, port, unitId, address, count, applyOffset);
        // count in the result is the clamped request, while registers is whatever array the client
        // returned.
        return new RegisterReadResult(host, port, unitId, address, count, registers);
    }

    /** Odczyt rejestrów Modbus TCP (3 = holding, 4 = input) — bez skanowania SunSpec. */
    public int[] readRegistersTcp(String host, int port, int unitId, int address, int count,
                                boolean rawAddress, int functionCode) throws IOException {
        // Wrapping the arguments in a request applies the same host check, defaults and clamping
        // as readHoldingRegistersTcp.
        return readHoldingRegistersTcp(new RegisterReadRequest(
                host, port, unitId, address, count, rawAddress, functionCode)).registers();
    }

    /** Pełny skan SunSpec przez Modbus TCP. */
    public SunSpecScanResult scanSunSpecTcp(String host, int port, int unitId, boolean rawAddress) throws IOException {
        // The host must be non-blank and allowed; the port defaults to 502 and the unit is clamped
        // to 0..247.
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Podaj host urządzenia Modbus TCP");
        }
        String resolvedHost = host.trim();
        CidrHostExpander.assertAllowedModbusHost(resolvedHost);
        int resolvedPort = port > 0 ? port : DEFAULT_PORT;
        int resolvedUnitId = Math.clamp(unitId, 0, 247);
        // SunSpec addresses are used as absolute register numbers, so the offset stays off for the
        // probe and for every model read.
        boolean applyOffset = false;

        // A null result means no candidate base returned the SunSpec marker, which ends the scan
        // with an IOException.
        Integer sunSpecBase = findSunSpecBase(resolvedHost, resolvedPort, resolvedUnitId, applyOffset);
        if (sunSpecBase == null) {
            throw new IOException("Nie znaleziono nagłówka SunSpec (SunS) na urządzeniu");
        }

        List<SunSpecModelRaw> models = new ArrayList<>();
        // Each model is a two-register header (id, length) followed by length data registers, and
        // the chain begins right after the two marker registers. With base 40000, model 1 of
        // length 66 has its header at 40002 and data at 40004..40069, and the next header is at
        // 40070.
        int cursor = sunSpecBase + 2;
        // The counter caps the walk at 64 models; reaching the cap returns the models collected so
        // far without error.
        for (int guard = 0; guard < 64; guard++) {
            int[] header = tcpClient.readHoldingRegisters(
                    resolvedHost, resolvedPort, resolvedUnitId, cursor, 2, applyOffset);
            if (header.length < 2) {
                throw new IOException("Niepełny nagłówek modelu SunSpec @ " + cursor);
            }
            int modelId = header[0];
            int length = header[1];
            // Model id 0xFFFF ends the chain, and its length value is not checked.
            if (modelId == 0xFFFF) {
                break;
            }
            // Lengths above 8192 abort the whole scan; a length of 0 adds a model with an empty
            // register array.
            if (length < 0 || length > 8192) {
                throw new IOException("Nieprawidłowa długość modelu SunSpec " + modelId + ": " + length);
            }
            int[] registers = length == 0
                    ? new int[0]
                    : readRegisterBlock(resolvedHost, resolvedPort, resolvedUnitId, cursor + 2, length, applyOffset);
            models.add(new SunSpecModelRaw(modelId, cursor, length, registers));
            cursor += 2 + length;
        }
        return new SunSpecScanResult(resolvedHost, resolvedPort, resolvedUnitId, sunSpecBase, models);
    }

    /**
     * Static pass-through so callers can decode strings from scanned registers without reaching
     * ModbusProtocolSupport directly.
     */
    public static String readString(int[] registers, int offset, int length) {
        return ModbusProtocolSupport.readString(registers, offset, length);
    }

    /**
     * Baud rate defaults to 9600, stop bits are 2 only when exactly 2 is given, and unlike the
     * other RTU methods the unit is clamped to 1..247. The port is configured before the marker
     * probe because every transport read depends on it.
     */
    public SunSpecScanResult scanSunSpecRtu(String portPath, int baudRate, String parity, int stopBits, int unitId) throws IOException {
        if (portPath == null || portPath.isBlank()) {
            throw new IllegalArgumentException("Wybierz port RS485");
        }
        String resolvedPath = SerialPortEnumerator.resolveAllowedPortPath(portPath)
                .orElseThrow(() -> new IllegalArgumentException("Port RS485 spoza dozwolonej listy urządzeń szeregowych"));
        int resolvedBaud = baudRate > 0 ? baudRate : 9600;
        String resolvedParity = normalizeParity(parity);
        int resolvedStopBits = stopBits == 2 ? 2 : 1;
        int resolvedUnitId = Math.clamp(unitId, 1, 247);
        ensureRtuPort(resolvedPath, resolvedBaud, resolvedParity, resolvedStopBits);

        Integer sunSpecBase = findSunSpecBaseRtu(resolvedPath, resolvedUnitId);
        if (sunSpecBase == null) {
            throw new IOException("Nie znaleziono nagłówka SunSpec (SunS) na urządzeniu RTU");
        }

        List<SunSpecModelRaw> models = new ArrayList<>();
        int cursor = sunSpecBase + 2;
        for (int guard = 0; guard < 64; guard++) {
            // The walk follows the same header, end-marker and length rules as scanSunSpecTcp,
            // with the offset always off.
            int[] header = rtuTransport.readRtuHoldingRegisters(resolvedPath, resolvedUnitId, cursor, 2, false);
            if (header.length < 2) {
                throw new IOException("Niepełny nagłówek modelu SunSpec @ " + cursor);
            }
            int modelId = header[0];
            int length = header[1];
            if (modelId == 0xFFFF) {
                break;
            }
            if (length < 0 || length > 8192) {
                throw new IOException("Nieprawidłowa długość modelu SunSpec " + modelId + ": " + length);
            }
            int[] registers = length == 0
                    ? new int[0]
                    : readRegisterBlockRtu(resolvedPath, resolvedUnitId, cursor + 2, length);
            models.add(new SunSpecModelRaw(modelId, cursor, length, registers));
            cursor += 2 + length;
        }
        // For serial results the host field carries the port path and the port is 0.
        return new SunSpecScanResult(resolvedPath, 0, resolvedUnitId, sunSpecBase, models);
    }

    /**
     * Function 3 with rawAddress false, so the transport's address offset is applied.
     */
    public int[] readHoldingRegistersRtu(String portPath, int baudRate, String parity, int stopBits,
                                         int unitId, int address, int count) throws IOException {
        return readRegistersRtu(portPath, baudRate, parity, stopBits, unitId, address, count, false, 3);
    }

    /**
     * Count is clamped to 1..125 and the unit to 0..247, while address is passed on as given; the
     * port is configured first if its settings changed.
     */
    public int[] readRegistersRtu(String portPath, int baudRate, String parity, int stopBits,
                                  int unitId, int address, int count, boolean rawAddress, int functionCode) throws IOException {
        String resolvedPath = SerialPortEnumerator.resolveAllowedPortPath(portPath)
                .orElseThrow(() -> new IllegalArgumentException("Port RS485 spoza dozwolonej listy urządzeń szeregowych"));
        int resolvedBaud = baudRate > 0 ? baudRate : 9600;
        String resolvedParity = normalizeParity(parity);
        int resolvedStopBits = stopBits == 2 ? 2 : 1;
        int resolvedUnitId = Math.clamp(unitId, 0, 247);
        int resolvedCount = Math.clamp(count > 0 ? count : 1, 1, 125);
        ensureRtuPort(resolvedPath, resolvedBaud, resolvedParity, resolvedStopBits);
        boolean applyOffset = !rawAddress;
        // Code 4 reads input registers, and any other value reads holding registers.
        if (functionCode == 4) {
            return rtuTransport.readRtuInputRegisters(resolvedPath, resolvedUnitId, address, resolvedCount, applyOffset);
        }
        return rtuTransport.readRtuHoldingRegisters(resolvedPath, resolvedUnitId, address, resolvedCount, applyOffset);
    }

    /**
     * For example "/dev/ttyUSB0|9600|none|1" is skipped when it equals the cached key. The key is
     * stored only after configureSerialPort returns, so a throwing configuration leaves the old
     * key and the next call retries. Synchronized so two callers cannot apply different settings
     * at the same time, and a path that fails to resolve is used as given.
     */
    public synchronized void ensureRtuPort(String portPath, int baudRate, String parity, int stopBits) {
        String resolvedPath = SerialPortEnumerator.resolveAllowedPortPath(portPath)
                .orElse(portPath);
        String key = resolvedPath + "|" + baudRate + "|" + parity + "|" + stopBits;
        if (key.equals(configuredRtuKey)) {
            return;
        }
        rtuTransport.configureSerialPort(resolvedPath, baudRate, parity, stopBits);
        configuredRtuKey = key;
    }

    /**
     * Does not configure the port, so ensureRtuPort or another configuring RTU method must have
     * run with the right settings. Count is not clamped: 0 returns an empty array and a negative
     * count makes the array allocation throw.
     */
    public int[] readRtuHoldingBlock(String portPath, int unitId, int address, int count) throws IOException {
        String resolvedPath = SerialPortEnumerator.resolveAllowedPortPath(portPath)
                .orElseThrow(() -> new IllegalArgumentException("Port RS485 spoza dozwolonej listy urządzeń szeregowych"));
        return readRegisterBlockRtu(resolvedPath, unitId, address, count);
    }

    /**
     * Host and port are used exactly as given, with no trimming and no 502 default, and rawAddress
     * true turns the offset off.
     */
    public int[] readTcpHoldingBlock(String host, int port, int unitId, int address, int count, boolean rawAddress) throws IOException {
        CidrHostExpander.assertAllowedModbusHost(host);
        return readRegisterBlock(host, port, unitId, address, count, !rawAddress);
    }

    /**
     * Only the host is trimmed and checked, the port defaulted and the unit clamped; address and
     * values go to the client unchanged.
     */
    public void writeHoldingRegistersTcp(String host, int port, int unitId, int address, int[] values, boolean rawAddress) throws IOException {
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Podaj host urządzenia Modbus TCP");
        }
        String resolvedHost = host.trim();
        CidrHostExpander.assertAllowedModbusHost(resolvedHost);
        int resolvedPort = port > 0 ? port : DEFAULT_PORT;
        int resolvedUnitId = Math.clamp(unitId, 0, 247);
        tcpClient.writeHoldingRegisters(resolvedHost, resolvedPort, resolvedUnitId, address, values, !rawAddress);
    }

    /**
     * Writes with rawAddress false, so the transport's offset is applied.
     */
    public void writeHoldingRegistersRtu(String portPath, int baudRate, String parity, int stopBits,
            int unitId, int address, int[] values) throws IOException {
        writeHoldingRegistersRtu(portPath, baudRate, parity, stopBits, unitId, address, values, false);
    }

    /**
     * Resolves the path and settings the same way the RTU read methods do, and configures the port
     * before writing.
     */
    public void writeHoldingRegistersRtu(String portPath, int baudRate, String parity, int stopBits,
            int unitId, int address, int[] values, boolean rawAddress) throws IOException {
        String resolvedPath = SerialPortEnumerator.resolveAllowedPortPath(portPath)
                .orElseThrow(() -> new IllegalArgumentException("Port RS485 spoza dozwolonej listy urządzeń szeregowych"));
        int resolvedBaud = baudRate > 0 ? baudRate : 9600;
        String resolvedParity = normalizeParity(parity);
        int resolvedStopBits = stopBits == 2 ? 2 : 1;
        int resolvedUnitId = Math.clamp(unitId, 0, 247);
        ensureRtuPort(resolvedPath, resolvedBaud, resolvedParity, resolvedStopBits);
        rtuTransport.writeRtuHoldingRegisters(resolvedPath, resolvedUnitId, address, values, !rawAddress);
    }

    /**
     * Tries the bases in SUNSPEC_BASES order and returns the first one whose two registers match
     * the marker. An IOException at one base just moves on to the next, so this method never
     * throws and returns null when nothing matches.
     */
    private Integer findSunSpecBase(String host, int port, int unitId, boolean applyOffset) {
        for (int base : ModbusProtocolSupport.SUNSPEC_BASES) {
            try {
                int[] signature = tcpClient.readHoldingRegisters(host, port, unitId, base, 2, applyOffset);
                if (signature.length >= 2 && signature[0] == 0x5375 && signature[1] == 0x6E53) {
                    return base;
                }
            } catch (IOException ignored) {
                // Brak odpowiedzi pod tym adresem bazowym — sprawdzamy kolejny.
            }
        }
        return null;
    }

    /**
     * RTU version of the base search, with no offset; it relies on the port having been configured
     * by the caller.
     */
    private Integer findSunSpecBaseRtu(String portPath, int unitId) {
        for (int base : ModbusProtocolSupport.SUNSPEC_BASES) {
            try {
                int[] signature = rtuTransport.readRtuHoldingRegisters(portPath, unitId, base, 2, false);
                if (signature.length >= 2 && signature[0] == 0x5375 && signature[1] == 0x6E53) {
                    return base;
                }
            } catch (IOException ignored) {
                // Brak odpowiedzi pod tym adresem bazowym — sprawdzamy kolejny.
            }
        }
        return null;
    }

    /**
     * Splits the read into requests of at most 125 registers, so count 300 gives reads of 125, 125
     * and 50. The offset advances by the length actually returned, so a short reply makes the next
     * request continue from where it stopped.
     */
    private int[] readRegisterBlock(String host, int port, int unitId, int address, int count, boolean applyOffset) throws IOException {
        int[] registers = new int[count];
        int offset = 0;
        while (offset < count) {
            int chunk = Math.min(125, count - offset);
            int[] part = tcpClient.readHoldingRegisters(host, port, unitId, address + offset, chunk, applyOffset);
            System.arraycopy(part, 0, registers, offset, part.length);
            offset += part.length;
        }
        return registers;
    }

    /**
     * Same chunking over RTU; it always reads holding registers with the offset off.
     */
    private int[] readRegisterBlockRtu(String portPath, int unitId, int address, int count) throws IOException {
        int[] registers = new int[count];
        int offset = 0;
        while (offset < count) {
            int chunk = Math.min(125, count - offset);
            int[] part = rtuTransport.readRtuHoldingRegisters(portPath, unitId, address + offset, chunk, false);
            System.arraycopy(part, 0, registers, offset, part.length);
            offset += part.length;
        }
        return registers;
    }

    /**
     * Copies each enumerated port into the public record type returned by this service.
     */
    public List<SerialPortInfo> serialPorts() {
        return SerialPortEnumerator.serialPorts().stream()
                .map(port -> new SerialPortInfo(port.path(), port.systemPath(), port.label(), port.source(), port.stable()))
                .toList();
    }

    /**
     * Unlike TCP discovery, the default unit range is 1..247, and units are probed one after
     * another because they share one serial line. For example, unitStart 0 with unitEnd -1 scans
     * units 0..247, so the result reports 248.
     */
    public DiscoveryResult discoverRtu(RtuDiscoveryRequest request) {
        if (request == null || request.portPath() == null || request.portPath().isBlank()) {
            throw new IllegalArgumentException("Wybierz port RS485");
        }
        String portPath = SerialPortEnumerator.resolveAllowedPortPath(request.portPath())
                .orElseThrow(() -> new IllegalArgumentException("Port RS485 spoza dozwolonej listy urządzeń szeregowych"));
        int baudRate = request.baudRate() > 0 ? request.baudRate() : 9600;
        String parity = normalizeParity(request.parity());
        int stopBits = request.stopBits() == 2 ? 2 : 1;
        int unitStart = request.unitStart() >= 0 ? request.unitStart() : 1;
        int unitEnd = request.unitEnd() >= 0 ? request.unitEnd() : 247;
        int finalUnitStart = Math.max(0, Math.min(247, unitStart));
        int finalUnitEnd = Math.max(finalUnitStart, Math.min(247, unitEnd));
        long started = System.currentTimeMillis();

        // The port is configured even when the settings match the cached key.
        rtuTransport.configureSerialPort(portPath, baudRate, parity, stopBits);
        // Port skonfigurowany z pominięciem ensureRtuPort — kolejny odczyt musi go skonfigurować ponownie.
        configuredRtuKey = null;
        List<DiscoveredDevice> devices = new ArrayList<>();
        for (int unitId = finalUnitStart; unitId <= finalUnitEnd; unitId++) {
            // Each unit may take up to three probes, so scan time grows with the width of the
            // range.
            Optional<DiscoveredDevice> device = scanRtuUnit(portPath, baudRate, parity, stopBits, unitId);
            device.ifPresent(devices::add);
        }
        return new DiscoveryResult(portPath, 0, finalUnitEnd - finalUnitStart + 1, System.currentTimeMillis() - started, devices);
    }

    /**
     * Unit 0 tries units 0 and then 1, and the first that answers SunSpec wins; any other unit
     * tries only itself. Nothing found returns empty rather than throwing.
     */
    public Optional<DiscoveredDevice> detectSunSpecTcp(String host, int port, int unitId) {
        String resolvedHost = host == null ? "" : host.trim();
        if (resolvedHost.isEmpty()) {
            throw new IllegalArgumentException("Podaj adres IP / host");
        }
        CidrHostExpander.assertAllowedModbusHost(resolvedHost);
        int resolvedPort = port > 0 ? port : DEFAULT_PORT;
        int resolvedUnitId = Math.clamp(unitId, 0, 247);
        int[] candidates = resolvedUnitId == 0 ? new int[]{0, 1} : new int[]{resolvedUnitId};
        for (int candidate : candidates) {
            Optional<ModbusProtocolSupport.SunSpecInfo> sunSpec =
                    tcpClient.detectSunSpec(resolvedHost, resolvedPort, candidate);
            if (sunSpec.isPresent()) {
                return Optional.of(new DiscoveredDevice(
                        resolvedHost,
                        resolvedPort,
                        candidate,
                        "SUNSPEC",
                        sunSpec.get().manufacturer(),
                        sunSpec.get().model(),
                        sunSpec.get().serialNumber(),
                        "SunSpec common model length " + sunSpec.get().commonModelLength()
                                + " @ " + sunSpec.get().baseAddress(),
                        true));
            }
        }
        return Optional.empty();
    }

    private Optional<DiscoveredDevice> scanHost(String host, int port, int unitStart, int unitEnd) {
        // A host with a closed port produces no entry at all, so it never appears in the results.
        if (!tcpClient.isTcpOpen(host, port)) {
            return Optional.empty();
        }
        // Units are tried in order and the first that answers ends the scan. For each unit, a
        // SunSpec answer beats device identification, which beats a plain holding-register answer.
        for (int unitId = unitStart; unitId <= unitEnd; unitId++) {
            Optional<ModbusProtocolSupport.DeviceIdentificationInfo> deviceIdentification =
                    tcpClient.readDeviceIdentification(host, port, unitId);
            Optional<ModbusProtocolSupport.SunSpecInfo> sunSpec = tcpClient.detectSunSpec(host, port, unitId);
            if (sunSpec.isPresent()) {
                ModbusProtocolSupport.SunSpecInfo info = sunSpec.get();
                return Optional.of(new DiscoveredDevice(
                        host,
                        port,
                        unitId,
                        "SUNSPEC",
                        ModbusProtocolSupport.firstNonBlank(info.manufacturer(), deviceIdentification.map(ModbusProtocolSupport.DeviceIdentificationInfo::vendorName).orElse(null)),
                        ModbusProtocolSupport.firstNonBlank(info.model(), deviceIdentification.map(ModbusProtocolSupport.DeviceIdentificationInfo::productCode).orElse(null)),
                        info.serialNumber(),
                        "SunSpec common model length " + info.commonModelLength() + " @ " + info.baseAddress(),
                        true));
            }
            if (deviceIdentification.isPresent()) {
                ModbusProtocolSupport.DeviceIdentificationInfo info = deviceIdentification.get();
                return Optional.of(new DiscoveredDevice(
                        host,
                        port,
                        unitId,
                        "MODBUS_TCP",
                        info.vendorName(),
                        info.productCode(),
                        null,
                        ModbusProtocolSupport.deviceIdentificationDescription(info),
                        true));
            }
            // Last check for a unit: it answers a holding-register read but gives no identity.
            if (tcpClient.canReadHoldingRegister(host, port, unitId)) {
                return Optional.of(new DiscoveredDevice(
                        host,
                        port,
                        unitId,
                        "MODBUS_TCP",
                        null,
                        null,
                        null,
                        "Odpowiada na Modbus TCP holding registers",
                        true));
            }
        }
        // The port is open but no unit in the range answered, so the device is reported with unit
        // 0 and modbusConfirmed false.
        return Optional.of(new DiscoveredDevice(host, port, 0, "TCP_502_OPEN", null, null, null, "Port Modbus TCP otwarty, brak potwierdzonego unit id", false));
    }

    /**
     * Uses the same precedence as scanHost, but returns empty when the unit does not answer. The
     * description ends with baud, upper-case parity and stop bits, for example "SunSpec RTU 9600
     * EVEN1".
     */
    private Optional<DiscoveredDevice> scanRtuUnit(String portPath, int baudRate, String parity, int stopBits, int unitId) {
        Optional<ModbusProtocolSupport.DeviceIdentificationInfo> deviceIdentification = rtuTransport.readDeviceIdentificationRtu(portPath, unitId);
        Optional<ModbusProtocolSupport.SunSpecInfo> sunSpec = rtuTransport.detectSunSpecRtu(portPath, unitId);
        if (sunSpec.isPresent()) {
            ModbusProtocolSupport.SunSpecInfo info = sunSpec.get();
            return Optional.of(new DiscoveredDevice(
                    portPath,
                    0,
                    unitId,
                    "SUNSPEC_RTU",
                    ModbusProtocolSupport.firstNonBlank(info.manufacturer(), deviceIdentification.map(ModbusProtocolSupport.DeviceIdentificationInfo::vendorName).orElse(null)),
                    ModbusProtocolSupport.firstNonBlank(info.model(), deviceIdentification.map(ModbusProtocolSupport.DeviceIdentificationInfo::productCode).orElse(null)),
                    info.serialNumber(),
                    "SunSpec RTU " + baudRate + " " + parity.toUpperCase(Locale.ROOT) + stopBits,
                    true));
        }
        if (deviceIdentification.isPresent()) {
            ModbusProtocolSupport.DeviceIdentificationInfo info = deviceIdentification.get();
            return Optional.of(new DiscoveredDevice(
                    portPath,
                    0,
                    unitId,
                    "MODBUS_RTU",
                    info.vendorName(),
                    info.productCode(),
                    null,
                    ModbusProtocolSupport.deviceIdentificationDescription(info)
                            + " · " + baudRate + " " + parity.toUpperCase(Locale.ROOT) + stopBits,
                    true));
        }
        if (rtuTransport.canReadHoldingRegisterRtu(portPath, unitId)) {
            return Optional.of(new DiscoveredDevice(
                    portPath,
                    0,
                    unitId,
                    "MODBUS_RTU",
                    null,
                    null,
                    null,
                    "Odpowiada na Modbus RTU " + baudRate + " " + parity.toUpperCase(Locale.ROOT) + stopBits,
                    true));
        }
        return Optional.empty();
    }

    /**
     * A blank target falls back to the first local subnet, or to a fixed /24 when none is found.
     */
    private String normalizeTarget(String target) {
        if (target == null || target.isBlank()) {
            return localSubnets().stream().findFirst().orElse("192.168.1.0/24");
        }
        return target.trim();
    }

    /**
     * Matches case-insensitively after trimming, so "EVEN " becomes "even"; any value other than
     * even or odd, including null, becomes "none".
     */
    private static String normalizeParity(String parity) {
        String value = parity != null ? parity.trim().toLowerCase(Locale.ROOT) : "none";
        if (!"even".equals(value) && !"odd".equals(value)) {
            return "none";
        }
        return value;
    }

    /**
     * A port of zero or less and negative unit bounds mean "use the default" in discover.
     */
    public record DiscoveryRequest(String target, int port, int unitStart, int unitEnd) {
    }

    /**
     * The same convention applies here: a non-positive baud rate becomes 9600, stop bits other
     * than 2 become 1, and negative unit bounds take the defaults.
     */
    public record RtuDiscoveryRequest(String portPath, int baudRate, String parity, int stopBits, int unitStart, int unitEnd) {
    }

    /**
     * functionCode is nullable, and null or non-positive is read as function 3.
     */
    public record RegisterReadRequest(String host, int port, int unitId, int address, int count, boolean rawAddress,
                                      Integer functionCode) {
        /**
         * The six-argument form always requests holding registers.
         */
        public RegisterReadRequest(String host, int port, int unitId, int address, int count, boolean rawAddress) {
            this(host, port, unitId, address, count, rawAddress, 3);
        }
    }

    /**
     * Echoes the resolved host, port, unit, address and clamped count next to the values that were
     * read.
     */
    public record RegisterReadResult(String host,
                                     int port,
                                     int unitId,
                                     int address,
                                     int count,
                                     int[] registers) {
    }

    /**
     * Mirrors the fields of an enumerated serial port one-to-one.
     */
    public record SerialPortInfo(String path, String systemPath, String label, String source, boolean stable) {
    }

    /**
     * For RTU results, target is the serial path, port is 0 and scannedHosts counts unit ids
     * instead of hosts.
     */
    public record DiscoveryResult(String target,
                                  int port,
                                  int scannedHosts,
                                  long durationMs,
                                  List<DiscoveredDevice> devices) {
    }

    /**
     * RTU entries put the serial path in host and 0 in port. modbusConfirmed is false only for the
     * open-port fallback from scanHost.
     */
    public record DiscoveredDevice(String host,
                                   int port,
                                   int unitId,
                                   String protocol,
                                   String manufacturer,
                                   String model,
                                   String serialNumber,
                                   String description,
                                   boolean modbusConfirmed) {
    }

    /**
     * baseAddress is the address of the model's two-register header; registers holds only the data
     * that follows it.
     */
    public record SunSpecModelRaw(int modelId,
                                  int baseAddress,
                                  int length,
                                  int[] registers) {
    }

    /**
     * sunSpecBase is where the marker was found, and models are in chain order, starting two
     * registers after it.
     */
    public record SunSpecScanResult(String host,
                                    int port,
                                    int unitId,
                                    int sunSpecBase,
                                    List<SunSpecModelRaw> models) {
    }
}
