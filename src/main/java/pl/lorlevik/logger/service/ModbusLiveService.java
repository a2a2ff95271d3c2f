/*
 * Reads current measurements from configured Modbus devices over TCP or serial RTU and returns
 * them as string-valued points. readAll, readById and probe all reach readDevice, which picks one
 * of three paths by profileMode. The SunSpec path scans a device once, caches the model layout and
 * then re-reads only selected model data blocks. The profile path packs a profile's registers into
 * contiguous block reads. The custom path reads each register on its own. Any exception in
 * readDevice becomes a failed reading and evicts the cached layout. The layout cache and the
 * single TCP client are shared by all calls, and the client's sessions are closed when the bean is
 * destroyed.
 */
package pl.lorlevik.logger.service;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.CidrHostExpander;
import pl.lorlevik.logger.modbus.ModbusTcpClient;
import pl.lorlevik.logger.modbus.RegisterCodec;

/**
 * Odpytuje skonfigurowane źródła Modbus TCP/RTU i zwraca bieżące punkty pomiarowe.
 */
@Service
public class ModbusLiveService {

    private static final Logger log = LoggerFactory.getLogger(ModbusLiveService.class);

    /**
     * SunSpec point names kept in live output; extractPoints drops every other decoded point, so
     * adding a name here is enough to publish it.
     */
    private static final Set<String> LIVE_POINT_NAMES = Set.of(
            "Mn", "Md", "SN",
            "W", "Hz", "VA", "VAr", "PF", "WH",
            "A", "AphA", "AphB", "AphC",
            "PhVphA", "PhVphB", "PhVphC",
            "PPVphAB", "PPVphBC", "PPVphCA",
            "DCA", "DCV", "DCW", "TmpCab", "St", "Conn",
            "WMaxLimPct", "WMaxLimPct_Ena");

    /**
     * SunSpec model IDs re-read on every poll. Model 1 is not listed: its values come only from
     * the static points captured when the layout is warmed.
     */
    private static final Set<Integer> LIVE_MODELS = Set.of(101, 102, 103, 123);

    /**
     * Used by tcpPort when the configured port is zero or negative.
     */
    private static final int DEFAULT_TCP_PORT = 502;
    /**
     * These three defaults apply when the matching property resolves to zero or a negative value,
     * not only when it is absent.
     */
    private static final int DEFAULT_LIVE_CONNECT_TIMEOUT_MS = 3000;
    private static final int DEFAULT_LIVE_READ_TIMEOUT_MS = 2000;
    private static final int DEFAULT_MAX_REGISTERS_PER_BLOCK = 32;

    private final ModbusDataSourceService dataSourceService;
    private final ModbusDiscoveryService discoveryService;
    private final ModbusPreviewService previewService;
    private final ModbusProfileService profileService;
    private final ModbusTcpClient liveTcpClient;
    /**
     * Always in 1..125 after the constructor clamp; packRegisterBlocks uses it to cap the span of
     * each profile read.
     */
    private final int maxRegistersPerBlock;

    /**
     * Keyed by cacheKey and filled lazily by readSunSpecFast. readDevice removes the entry
     * whenever a read throws, so the next poll rescans the device instead of reusing a stale
     * layout.
     */
    private final Map<String, CachedSunSpecLayout> sunSpecLayouts = new ConcurrentHashMap<>();

    public ModbusLiveService(ModbusDataSourceService dataSourceService,
                             ModbusDiscoveryService discoveryService,
                             ModbusPreviewService previewService,
                             ModbusProfileService profileService,
                             @Value("${modbus.live.connect-timeout-ms:3000}") int liveConnectTimeoutMs,
                             @Value("${modbus.live.read-timeout-ms:2000}") int liveReadTimeoutMs,
                             @Value("${modbus.live.max-registers-per-block:32}") int maxRegistersPerBlock) {
        this.dataSourceService = dataSourceService;
        this.discoveryService = discoveryService;
        this.previewService = previewService;
        this.profileService = profileService;
        // Non-positive timeouts fall back to the defaults, so 0 ms connect becomes 3000 ms and -5
        // ms read becomes 2000 ms.
        this.liveTcpClient = new ModbusTcpClient(
                liveConnectTimeoutMs > 0 ? liveConnectTimeoutMs : DEFAULT_LIVE_CONNECT_TIMEOUT_MS,
                liveReadTimeoutMs > 0 ? liveReadTimeoutMs : DEFAULT_LIVE_READ_TIMEOUT_MS,
                true);
        int resolvedMax = maxRegistersPerBlock > 0 ? maxRegistersPerBlock : DEFAULT_MAX_REGISTERS_PER_BLOCK;
        // 125 is the most registers a single Modbus read request may carry. For example, a setting
        // of 200 becomes 125, and -1 becomes 32.
        this.maxRegistersPerBlock = Math.min(125, resolvedMax);
    }

    @PreDestroy
    public void closeLiveTcp() {
        // Runs on bean shutdown so sessions kept open by the shared client are released.
        liveTcpClient.closeSessions();
    }

    /**
     * Produces one reading per configured source in list order. A failing device does not stop the
     * loop, because readDevice turns its exception into an ok=false entry.
     */
    public LiveSnapshot readAll() {
        List<LiveDeviceReading> readings = new ArrayList<>();
        for (ModbusDataSourceService.DataSourceConfig config : dataSourceService.list()) {
            readings.add(readDevice(config));
        }
        // The snapshot time is the ISO-8601 text of Instant.toString, taken after all devices have
        // been read.
        return new LiveSnapshot(Instant.now().toString(), readings);
    }

    public LiveDeviceReading readById(String id) {
        // Takes the first config whose id matches. A null id throws NullPointerException from
        // id.equals, and an unknown id throws IllegalArgumentException; neither is caught here.
        ModbusDataSourceService.DataSourceConfig config = dataSourceService.list().stream()
                .filter(item -> id.equals(item.id()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Nie znaleziono skonfigurowanego urządzenia."));
        return readDevice(config);
    }

    /** Jednorazowy odczyt próbny przygotowanej konfiguracji. */
    public LiveDeviceReading probe(ModbusDataSourceService.DataSourceConfig request) {
        // The request goes through dataSourceService.prepare first, and only the prepared config
        // is used below, including for the name and endpoint label.
        ModbusDataSourceService.DataSourceConfig config = dataSourceService.prepare(request);
        String name = deviceName(config);
        String endpoint = endpointLabel(config);
        // Custom probes use probeCustom so one failing register does not fail the whole probe.
        // Every other mode reads exactly as normal polling does, including the SunSpec layout
        // cache.
        if ("custom".equals(config.profileMode())) {
            return probeCustom(config, name, endpoint);
        }
        return readDevice(config);
    }

    private LiveDeviceReading readDevice(ModbusDataSourceService.DataSourceConfig config) {
        String name = deviceName(config);
        String endpoint = endpointLabel(config);
        try {
            // Mode strings are matched exactly. Any other value, including null, is treated as a
            // named profile.
            if ("sunspec".equals(config.profileMode())) {
                return readSunSpecFast(config, name, endpoint);
            }
            if ("custom".equals(config.profileMode())) {
                return readCustom(config, name, endpoint);
            }
            return readProfile(config, name, endpoint);
        } catch (Exception e) {
            // Evicting the layout here means that an exception from the SunSpec scan, the profile
            // lookup or a custom register forces a fresh scan on the next SunSpec poll.
            sunSpecLayouts.remove(cacheKey(config));
            // Failed readings carry no points, and the exception message is the error text, or a
            // generic one when the message is null.
            return new LiveDeviceReading(
                    config.id(),
                    name,
                    endpoint,
                    config.source(),
                    config.profileMode(),
                    config.profileId(),
                    false,
                    e.getMessage() != null ? e.getMessage() : "Błąd odczytu",
                    Instant.now().toString(),
                    List.of());
        }
    }

    private LiveDeviceReading readSunSpecFast(ModbusDataSourceService.DataSourceConfig config,
                                              String name,
                                              String endpoint) throws IOException {
        // On first use this runs the full discovery scan. If warmSunSpecLayout throws,
        // ConcurrentHashMap stores nothing and the exception reaches readDevice.
        CachedSunSpecLayout layout = sunSpecLayouts.computeIfAbsent(cacheKey(config),
                key -> warmSunSpecLayout(config));
        List<ModbusPreviewService.SunSpecModelResult> models = new ArrayList<>();
        // Copies the unmodifiable cached static points into a fresh list, so points added below
        // never leak into the cache.
        List<LivePoint> points = new ArrayList<>(layout.staticPoints());

        for (CachedModel model : layout.models()) {
            if (!LIVE_MODELS.contains(model.modelId())) {
                continue;
            }
            // Reads only the model body, starting two registers after the header and spanning
            // length registers, as one holding-register block per model.
            int[] registers = readBlock(config, model.dataAddress(), model.length());
            // Decoding is given the header address and the freshly read registers, reusing the
            // discovery decoder instead of rescanning.
            ModbusPreviewService.SunSpecModelResult decoded = previewService.decodeModel(
                    new ModbusDiscoveryService.SunSpecModelRaw(
                            model.modelId(), model.headerAddress(), model.length(), registers));
            models.add(decoded);
            points.addAll(extractPoints(decoded.points()));
        }

        if (points.isEmpty() && !models.isEmpty()) {
            points = extractSunSpecLivePoints(models);
        }

        return new LiveDeviceReading(
                config.id(),
                name,
                endpoint,
                config.source(),
                config.profileMode(),
                config.profileId(),
                true,
                null,
                Instant.now().toString(),
                points);
    }

    /**
     * Builds the cached layout from one discovery scan and wraps IOException as
     * IllegalStateException, because computeIfAbsent's mapping function cannot throw checked
     * exceptions.
     */
    private CachedSunSpecLayout warmSunSpecLayout(ModbusDataSourceService.DataSourceConfig config) {
        try {
            ModbusDiscoveryService.SunSpecScanResult scan;
            // For RTU, host holds the serial port path. A missing baud rate, parity or stop bits
            // falls back to 9600, "none" and 1, the same defaults used by readBlock and
            // readRegisters.
            if ("rtu".equals(config.source())) {
                scan = discoveryService.scanSunSpecRtu(
                        config.host(),
                        config.baudRate() != null ? config.baudRate() : 9600,
                        config.parity() != null ? config.parity() : "none",
                        config.stopBits() != null ? config.stopBits() : 1,
                        config.unitId());
            } else {
                scan = discoveryService.scanSunSpecTcp(
                        config.host(),
                        config.port(),
                        config.unitId(),
                        false);
            }
            List<CachedModel> models = new ArrayList<>();
            List<LivePoint> staticPoints = new ArrayList<>();
            for (ModbusDiscoveryService.SunSpecModelRaw raw : scan.models()) {
                // In SunSpec each model starts with an ID register and a length register, so its
                // data begins at base + 2. For example, base 40069 gives data at 40071.
                models.add(new CachedModel(
                        raw.modelId(),
                        raw.baseAddress(),
                        raw.baseAddress() + 2,
                        raw.length()));
                // Model 1 values such as Mn, Md and SN are decoded once from the scan data and
                // reused on every poll without another read.
                if (raw.modelId() == 1) {
                    staticPoints.addAll(extractPoints(previewService.decodeModel(raw).points()));
                }
            }
            return new CachedSunSpecLayout(scan.sunSpecBase(), List.copyOf(models), List.copyOf(staticPoints));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Always reads holding registers for SunSpec data. On RTU the serial port is opened or
     * confirmed with the configured settings before each block read.
     */
    private int[] readBlock(ModbusDataSourceService.DataSourceConfig config, int address, int count) throws IOException {
        if ("rtu".equals(config.source())) {
            String path = config.host();
            discoveryService.ensureRtuPort(
                    path,
                    config.baudRate() != null ? config.baudRate() : 9600,
                    config.parity() != null ? config.parity() : "none",
                    config.stopBits() != null ? config.stopBits() : 1);
            return discoveryService.readRtuHoldingBlock(path, config.unitId(), address, count);
        }
        return liveTcpClient.readHoldingRegisters(
                tcpHost(config),
                tcpPort(config),
                config.unitId(),
                address,
                count,
                false);
    }

    private LiveDeviceReading readProfile(ModbusDataSourceService.DataSourceConfig config,
                                          String name,
                                          String endpoint) throws IOException {
        // An unknown profile id throws, and readDevice reports it as a failed reading.
        ModbusProfileService.ModbusProfile profile = profileService.profiles().stream()
                .filter(item -> item.id().equals(config.profileId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Nieznany profil: " + config.profileId()));

        // Profile-level defaults: big word order, function code 3, and sentinel checks only when
        // invalidSentinels is explicitly TRUE. Each register may override the function code and
        // word order.
        boolean rawAddress = Boolean.TRUE.equals(profile.rawAddress());
        String profileWordOrder = profile.wordOrder() != null ? profile.wordOrder() : "big";
        int profileFunctionCode = profile.functionCode() != null ? profile.functionCode() : 3;
        boolean invalidSentinels = Boolean.TRUE.equals(profile.invalidSentinels());
        String profileId = config.profileId() == null ? "" : config.profileId().toLowerCase(java.util.Locale.ROOT);
        // SmartLogger meter and environment profiles at unit 0 are rejected before any I/O, and a
        // failed reading with guidance text is returned.
        if ((profileId.contains("smartlogger-meter") || profileId.contains("smartlogger-env"))
                && config.unitId() == 0) {
            return new LiveDeviceReading(
                    config.id(),
                    name,
                    endpoint,
                    config.source(),
                    config.profileMode(),
                    config.profileId(),
                    false,
                    "Zły unit ID: licznik/EMI SmartLogger nie używa unit 0. "
                            + "Ustaw adres RS485 licznika albo zmień profil na SmartLogger (plant · unit 0).",
                    Instant.now().toString(),
                    List.of());
        }
        // One slot per profile register, in profile order. Block reads later fill the slots by
        // index, so output order does not depend on read order.
        List<LivePoint> points = new ArrayList<>(profile.registers().size());
        List<PlannedPoint> planned = new ArrayList<>();

        for (int i = 0; i < profile.registers().size(); i++) {
            ModbusProfileService.RegisterDefinition register = profile.registers().get(i);
            int functionCode = register.functionCode() != null ? register.functionCode() : profileFunctionCode;
            String wordOrder = register.wordOrder() != null ? register.wordOrder() : profileWordOrder;
            Optional<Integer> address = parseNumericAddress(register.address());
            // Non-numeric addresses and string types are never read; their slot gets the "—"
            // placeholder straight away.
            if (address.isEmpty()
                    || (register.type() != null && register.type().toLowerCase(java.util.Locale.ROOT).contains("string"))) {
                points.add(new LivePoint(register.key(), register.label(), "—", register.unit(), register.address()));
                continue;
            }
            // A null placeholder reserves slot i. PlannedPoint.index points back to it, and
            // fillBlockPoints or fillBlockErrors replaces it.
            points.add(null);
            planned.add(new PlannedPoint(i, register, address.get(),
                    registerCount(register.type()), functionCode, wordOrder, invalidSentinels));
        }

        List<ReadBlock> blocks = packRegisterBlocks(planned, maxRegistersPerBlock);
        // RTU blocks are read one by one, so a failed block marks only its own points as errors.
        // TCP blocks are sent together through readTcpProfileBlocks.
        if ("rtu".equals(config.source())) {
            for (ReadBlock block : blocks) {
                try {
                    int[] regs = readRegisters(config, block.start, block.count(), rawAddress, block.functionCode);
                    fillBlockPoints(points, block, regs);
                } catch (Exception e) {
                    String message = e.getMessage() != null ? e.getMessage() : "Błąd odczytu";
                    fillBlockErrors(points, block, message);
                }
            }
        } else {
            readTcpProfileBlocks(config, blocks, points, rawAddress);
        }

        // Direction inversion runs after all values are decoded, so it sees final formatted
        // strings and ERR entries.
        if (Boolean.TRUE.equals(config.invertPower())) {
            invertPowerDirection(points);
        }

        // A point counts as good only when its value is neither "—" nor an "ERR:" entry. The first
        // error message is kept without its five-character "ERR: " prefix, so "ERR: Timeout"
        // yields "Timeout".
        int okCount = 0;
        String firstError = null;
        for (LivePoint point : points) {
            if (point == null) {
                continue;
            }
            if (point.value() != null && !"—".equals(point.value()) && !point.value().startsWith("ERR:")) {
                okCount++;
            } else if (firstError == null && point.value() != null && point.value().startsWith("ERR:")) {
                firstError = point.value().substring(5).trim();
            }
        }
        // If every point is "—", for example because all of them are string types or sentinels,
        // there is no error text and the generic no-response message is used.
        boolean ok = okCount > 0;
        return new LiveDeviceReading(
                config.id(),
                name,
                endpoint,
                config.source(),
                config.profileMode(),
                config.profileId(),
                ok,
                ok ? null : (firstError != null ? firstError : "Brak odpowiedzi Modbus"),
                Instant.now().toString(),
                points);
    }

    private LiveDeviceReading readCustom(ModbusDataSourceService.DataSourceConfig config,
                                         String name,
                                         String endpoint) throws IOException {
        // A null or empty register map throws, and readDevice turns that into a failed reading.
        List<ModbusDataSourceService.CustomRegisterDefinition> registers = config.customRegisters();
        if (registers == null || registers.isEmpty()) {
            throw new IllegalArgumentException("Brak własnej mapy rejestrów.");
        }
        int functionCode = config.customFunctionCode() != null ? config.customFunctionCode() : 3;
        boolean rawAddress = Boolean.TRUE.equals(config.customRawAddress());
        List<LivePoint> points = new ArrayList<>();
        // Each register is a separate request with word order fixed to "big". The first
        // IOException aborts the loop, so one bad register fails the whole device.
        for (ModbusDataSourceService.CustomRegisterDefinition register : registers) {
            points.add(readRegisterPoint(config, register.key(), register.label(), register.address(),
                    register.type(), register.scale(), register.unit(), functionCode, "big", rawAddress));
        }
        return new LiveDeviceReading(config.id(), name, endpoint, config.source(), config.profileMode(),
                config.profileId(), true, null, Instant.now().toString(), points);
    }

    /** Jak readCustom, ale błąd pojedynczego rejestru nie przerywa całości. */
    private LiveDeviceReading probeCustom(ModbusDataSourceService.DataSourceConfig config,
                                          String name,
                                          String endpoint) {
        List<ModbusDataSourceService.CustomRegisterDefinition> registers = config.customRegisters();
        if (registers == null || registers.isEmpty()) {
            throw new IllegalArgumentException("Brak własnej mapy rejestrów.");
        }
        // Same setup as readCustom, including the fixed "big" word order. An empty map still
        // throws out of probe instead of producing a reading.
        int functionCode = config.customFunctionCode() != null ? config.customFunctionCode() : 3;
        boolean rawAddress = Boolean.TRUE.equals(config.customRawAddress());
        List<LivePoint> points = new ArrayList<>();
        int okCount = 0;
        for (ModbusDataSourceService.CustomRegisterDefinition register : registers) {
            // Errors are caught per register and recorded as "ERR: " points. okCount also counts
            // points whose value is "—", because readRegisterPoint returns those without reading.
            try {
                LivePoint point = readRegisterPoint(config, register.key(), register.label(), register.address(),
                        register.type(), register.scale(), register.unit(), functionCode, "big", rawAddress);
                points.add(point);
                okCount++;
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : "Błąd odczytu";
                points.add(new LivePoint(register.key(), register.label(), "ERR: " + message,
                        register.unit(), register.address()));
            }
        }
        boolean ok = okCount > 0;
        // Unsaved configs may have no id, so the reading is labelled "probe".
        return new LiveDeviceReading(config.id() != null ? config.id() : "probe", name, endpoint,
                config.source(), config.profileMode(), config.profileId(), ok,
                ok ? null : "Żaden rejestr nie odpowiedział", Instant.now().toString(), points);
    }

    private LivePoint readRegisterPoint(ModbusDataSourceService.DataSourceConfig config,
                                        String key,
                                        String label,
                                        String addressText,
                                        String type,
                                        String scale,
                                        String unit,
                                        int functionCode,
                                        String wordOrder,
                                        boolean rawAddress) throws IOException {
        // Returns "—" for a non-numeric address or a string type without any I/O. Otherwise it
        // reads registerCount(type) registers and formats them.
        Optional<Integer> address = parseNumericAddress(addressText);
        if (address.isEmpty()) {
            return new LivePoint(key, label, "—", unit, addressText);
        }
        if (type != null && type.toLowerCase(java.util.Locale.ROOT).contains("string")) {
            return new LivePoint(key, label, "—", unit, addressText);
        }
        int[] regs = readRegisters(config, address.get(), registerCount(type), rawAddress, functionCode);
        return new LivePoint(key, label, formatRegisterValue(regs, type, scale, wordOrder), unit, addressText);
    }

    private int[] readRegisters(ModbusDataSourceService.DataSourceConfig config,
                                int address,
                                int count,
                                boolean rawAddress,
                                int functionCode) throws IOException {
        // On RTU the raw-address flag and function code are passed through as given. On TCP
        // function code 4 reads input registers and any other code reads holding registers, with
        // the last flag set to the inverse of rawAddress.
        if ("rtu".equals(config.source())) {
            return discoveryService.readRegistersRtu(
                    config.host(),
                    config.baudRate() != null ? config.baudRate() : 9600,
                    config.parity() != null ? config.parity() : "none",
                    config.stopBits() != null ? config.stopBits() : 1,
                    config.unitId(),
                    address,
                    count,
                    rawAddress,
                    functionCode);
        }
        if (functionCode == 4) {
            return liveTcpClient.readInputRegisters(
                    tcpHost(config),
                    tcpPort(config),
                    config.unitId(),
                    address,
                    count,
                    !rawAddress);
        }
        return liveTcpClient.readHoldingRegisters(
                tcpHost(config),
                tcpPort(config),
                config.unitId(),
                address,
                count,
                !rawAddress);
    }

    private void readTcpProfileBlocks(ModbusDataSourceService.DataSourceConfig config,
                                      List<ReadBlock> blocks,
                                      List<LivePoint> points,
                                      boolean rawAddress) {
        // With no blocks, for example when every register is a string or non-numeric, no
        // connection is made.
        if (blocks.isEmpty()) {
            return;
        }
        int[] functionCodes = new int[blocks.size()];
        for (int i = 0; i < blocks.size(); i++) {
            functionCodes[i] = blocks.get(i).functionCode;
        }
        String host = tcpHost(config);
        int port = tcpPort(config);
        // Every block goes in one readRegisterBlocks call, so one failure affects all TCP blocks
        // of this device.
        try {
            applyTcpBlocks(host, port, config.unitId(), blocks, points, rawAddress, functionCodes);
        } catch (Exception e) {
            // If any block used function code 4 and the device reported an illegal function, every
            // block is retried once as function code 3 with the same boundaries.
            if (shouldRetryHoldingRegisters(e, functionCodes)) {
                log.info("Brak odpowiedzi FC04 na {}:{}, ponawiam odczyt FC03", host, port);
                int[] holding = new int[functionCodes.length];
                Arrays.fill(holding, 3);
                try {
                    applyTcpBlocks(host, port, config.unitId(), blocks, points, rawAddress, holding);
                    return;
                } catch (Exception retryError) {
                    // When the retry also fails, its error replaces the first one, so the reported
                    // message comes from the last attempt.
                    e = retryError;
                }
            }
            String message = e.getMessage() != null ? e.getMessage() : "Błąd odczytu";
            // Every block gets the same message, which overwrites any placeholders still present
            // in their slots.
            for (ReadBlock block : blocks) {
                fillBlockErrors(points, block, message);
            }
        }
    }

    private void applyTcpBlocks(String host,
                                int port,
                                int unitId,
                                List<ReadBlock> blocks,
                                List<LivePoint> points,
                                boolean rawAddress,
                                int[] functionCodes) throws IOException {
        int[] addresses = new int[blocks.size()];
        int[] counts = new int[blocks.size()];
        for (int i = 0; i < blocks.size(); i++) {
            ReadBlock block = blocks.get(i);
            addresses[i] = block.start;
            counts[i] = block.count();
        }

        // data[i] holds the registers for blocks.get(i). The arrays built above keep that index
        // pairing.
        int[][] data = liveTcpClient.readRegisterBlocks(
                host,
                port,
                unitId,
                addresses,
                counts,
                !rawAddress,
                functionCodes);
        for (int i = 0; i < blocks.size(); i++) {
            fillBlockPoints(points, blocks.get(i), data[i]);
        }
    }

    /**
     * Only worth retrying when at least one block used function code 4. For example, codes {3, 3}
     * never retry.
     */
    private static boolean shouldRetryHoldingRegisters(Exception error, int[] functionCodes) {
        boolean hasInput = false;
        for (int functionCode : functionCodes) {
            if (functionCode == 4) {
                hasInput = true;
                break;
            }
        }
        if (!hasInput) {
            return false;
        }
        String message = error.getMessage() == null ? "" : error.getMessage();
        // The decision rests on message text: either the standard Modbus exception name or the
        // Polish wording.
        return message.contains("Illegal Function") || message.contains("nieobsługiwana funkcja");
    }

    private static void fillBlockPoints(List<LivePoint> points, ReadBlock block, int[] regs) {
        for (PlannedPoint planned : block.points) {
            ModbusProfileService.RegisterDefinition register = planned.register;
            // The point's position inside the block. For example, a block starting at 100 and a
            // two-register point at 104 take regs[4] and regs[5].
            int offset = planned.address - block.start;
            // A null or short response marks only the points it cannot cover, and earlier points
            // in the block keep their values.
            if (regs == null || offset < 0 || offset + planned.count > regs.length) {
                points.set(planned.index, new LivePoint(
                        register.key(), register.label(), "ERR: Niepełna odpowiedź Modbus",
                        register.unit(), register.address()));
                continue;
            }
            int[] slice = Arrays.copyOfRange(regs, offset, offset + planned.count);
            // Sentinel = brak danych, nie prawdziwy odczyt.
            boolean noData = planned.invalidSentinels
                    && isInvalidSentinel(slice, register.type());
            points.set(planned.index, new LivePoint(
                    register.key(), register.label(),
                    noData ? "—"
                            : formatRegisterValue(slice, register.type(), register.scale(), planned.wordOrder),
                    register.unit(), register.address()));
        }
    }

    private static void fillBlockErrors(List<LivePoint> points, ReadBlock block, String message) {
        for (PlannedPoint planned : block.points) {
            ModbusProfileService.RegisterDefinition register = planned.register;
            points.set(planned.index, new LivePoint(
                    register.key(), register.label(), "ERR: " + message,
                    register.unit(), register.address()));
        }
    }

    /**
     * Sorts a copy by function code, then by address, and merges greedily. A new block starts on a
     * function code change, on a gap (address > end; touching or overlapping points merge), or
     * when the merged span would exceed maxRegisters. For example, with max 32 the points 0(2),
     * 2(1), 10(1) give blocks [0,3) and [10,11), because gaps are never bridged.
     */
    private static List<ReadBlock> packRegisterBlocks(List<PlannedPoint> planned, int maxRegisters) {
        List<ReadBlock> blocks = new ArrayList<>();
        List<PlannedPoint> sorted = new ArrayList<>(planned);
        sorted.sort(Comparator.comparingInt((PlannedPoint item) -> item.functionCode)
                .thenComparingInt(item -> item.address));

        ReadBlock current = null;
        for (PlannedPoint point : sorted) {
            if (current == null
                    || current.functionCode != point.functionCode
                    || point.address > current.end
                    || Math.max(current.end, point.address + point.count) - current.start > maxRegisters) {
                current = new ReadBlock(point.functionCode, point.address, point.address + point.count);
                current.points.add(point);
                blocks.add(current);
            } else {
                // end only grows, so a point wholly inside the current span leaves the block
                // length unchanged.
                current.end = Math.max(current.end, point.address + point.count);
                current.points.add(point);
            }
        }
        return blocks;
    }

    private String tcpHost(ModbusDataSourceService.DataSourceConfig config) {
        // A blank host throws before any connection. The trimmed host is then checked by
        // CidrHostExpander.assertAllowedModbusHost, which may throw as well.
        if (config.host() == null || config.host().isBlank()) {
            throw new IllegalArgumentException("Podaj host urządzenia Modbus TCP");
        }
        String host = config.host().trim();
        CidrHostExpander.assertAllowedModbusHost(host);
        return host;
    }

    private static int tcpPort(ModbusDataSourceService.DataSourceConfig config) {
        return config.port() > 0 ? config.port() : DEFAULT_TCP_PORT;
    }

    private List<LivePoint> extractSunSpecLivePoints(List<ModbusPreviewService.SunSpecModelResult> models) {
        List<LivePoint> points = new ArrayList<>();
        for (ModbusPreviewService.SunSpecModelResult model : models) {
            points.addAll(extractPoints(model.points()));
        }
        return points;
    }

    /**
     * The label falls back to the point name when there is no description. The address stays null
     * because SunSpec points have no profile address.
     */
    private List<LivePoint> extractPoints(List<ModbusPreviewService.SunSpecPoint> source) {
        List<LivePoint> points = new ArrayList<>();
        for (ModbusPreviewService.SunSpecPoint point : source) {
            if (!LIVE_POINT_NAMES.contains(point.name())) {
                continue;
            }
            points.add(new LivePoint(
                    point.name(),
                    point.description() != null ? point.description() : point.name(),
                    point.value(),
                    point.unit(),
                    null));
        }
        return points;
    }

    private static String cacheKey(ModbusDataSourceService.DataSourceConfig config) {
        // Changing the id, source, host, port or unit gives a new key and so a fresh scan. Nulls
        // appear as "null"; for example id inv, tcp, host h, port 502, unit 1 gives
        // "inv|tcp|h|502|1".
        return config.id() + "|" + config.source() + "|" + config.host() + "|" + config.port() + "|" + config.unitId();
    }

    private static String deviceName(ModbusDataSourceService.DataSourceConfig config) {
        // Joins manufacturer and model with a space. When both are blank, a generic label is
        // chosen by source.
        String name = join(" ", config.manufacturer(), config.model());
        return name.isBlank() ? (config.source().equals("rtu") ? "Modbus RTU" : "Modbus TCP") : name;
    }

    private static String endpointLabel(ModbusDataSourceService.DataSourceConfig config) {
        if ("rtu".equals(config.source())) {
            return config.host() + " · unit " + config.unitId();
        }
        // Shows the stored port as is, without the 502 fallback that tcpPort applies.
        return config.host() + ":" + config.port() + " · unit " + config.unitId();
    }

    /**
     * Returns b alone when a is null or blank, and a alone when b is null or blank. It never
     * returns null: with both missing the result is "".
     */
    private static String join(String sep, String a, String b) {
        if (a == null || a.isBlank()) {
            return b == null ? "" : b;
        }
        if (b == null || b.isBlank()) {
            return a;
        }
        return a + sep + b;
    }

    /**
     * Accepts digits only: signs, hex prefixes and separators give empty. An overflowing value
     * such as "99999999999" fails parseInt and also gives empty, so the register is shown as "—".
     */
    private static Optional<Integer> parseNumericAddress(String address) {
        if (address == null || address.isBlank()) {
            return Optional.empty();
        }
        String trimmed = address.trim();
        if (!trimmed.chars().allMatch(Character::isDigit)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Integer.parseInt(trimmed));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Type names are matched by substring, with 64-bit types checked first. For example, "uint32"
     * gives 2, "acc64" gives 4, and null or any unknown type gives 1.
     */
    private static int registerCount(String type) {
        String normalized = type == null ? "" : type.toLowerCase(java.util.Locale.ROOT);
        if (normalized.contains("int64") || normalized.contains("uint64") || normalized.contains("acc64")) {
            return 4;
        }
        if (normalized.contains("float32") || normalized.contains("int32")
                || normalized.contains("uint32") || normalized.contains("acc32")) {
            return 2;
        }
        return 1;
    }

    private static String formatRegisterValue(int[] regs, String type, String scale, String wordOrder) {
        // An empty or null read always formats as "—", whatever the type.
        if (regs == null || regs.length == 0) {
            return "—";
        }
        String normalized = type == null ? "uint16" : type.toLowerCase(java.util.Locale.ROOT);

        // little = odwrócona kolejność słów (rejestry niskie na początku)
        boolean littleWords = wordOrder != null
                && wordOrder.toLowerCase(java.util.Locale.ROOT).startsWith("little");
        // For multi-word values, "little" word order is turned into high-word-first order, so
        // every branch below can treat ordered[0] as the most significant word.
        int[] ordered = littleWords ? RegisterCodec.reverseWords(regs) : regs;

        double raw;
        // The two words are packed big-endian into four bytes and read as an IEEE float.
        if (normalized.contains("float32")) {
            if (ordered.length < 2) {
                return "—";
            }
            raw = java.nio.ByteBuffer.allocate(4)
                    .putShort((short) ordered[0])
                    .putShort((short) ordered[1])
                    .rewind()
                    .getFloat();
        } else if (normalized.contains("int64") && !normalized.contains("uint64")) {
            if (ordered.length < 4) {
                return "—";
            }
            raw = toSignedLong(ordered);
        } else if (normalized.contains("uint64") || normalized.contains("acc64")) {
            if (ordered.length < 4) {
                return "—";
            }
            raw = toUnsignedLongAsDouble(ordered);
        } else if (normalized.contains("int32") && !normalized.contains("uint32")) {
            if (ordered.length < 2) {
                return "—";
            }
            int hi = ordered[0];
            int lo = ordered[1];
            // The cast to int wraps the 32-bit pattern into a signed value. For example, words
            // 0xFFFF, 0xFFFE give -2.
            raw = (int) (((long) hi & 0xFFFF) << 16 | ((long) lo & 0xFFFF));
        } else if (normalized.contains("uint32") || normalized.contains("acc32")) {
            if (ordered.length < 2) {
                return "—";
            }
            raw = ((long) ordered[0] & 0xFFFF) << 16 | ((long) ordered[1] & 0xFFFF);
        } else if (normalized.contains("int16") && !normalized.contains("uint16")) {
            int value = ordered[0];
            // Two's-complement 16-bit sign: 0xFFFF becomes -1 and 0x7FFF stays 32767.
            raw = value > 0x7FFF ? value - 0x10000 : value;
        } else {
            // uint16, acc16 and any unrecognised type are read as the low 16 bits of the first
            // word.
            raw = ordered[0] & 0xFFFF;
        }

        double factor = parseScale(scale);
        double value = raw * factor;
        // With a scale of exactly 1 and a non-float type the value prints as a whole number.
        // Otherwise three decimals are used; for example, raw 2305 with scale "0.1" gives
        // "230.500".
        if (Math.abs(factor - 1.0) < 1e-12 && !normalized.contains("float")) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * Combines four words, high word first, into a signed 64-bit value. Returning it as a double
     * loses exactness above 2^53.
     */
    private static double toSignedLong(int[] regs) {
        long value = 0L;
        for (int i = 0; i < 4; i++) {
            value = (value << 16) | ((long) regs[i] & 0xFFFF);
        }
        return value;
    }

    /**
     * Building the value in a double keeps the top bit unsigned, with the same precision limit as
     * toSignedLong.
     */
    private static double toUnsignedLongAsDouble(int[] regs) {
        double value = 0.0;
        for (int i = 0; i < 4; i++) {
            value = value * 65536.0 + (regs[i] & 0xFFFF);
        }
        return value;
    }

    /**
     * Accepts a decimal comma, so "0,01" gives 0.01. A blank or unparsable scale gives 1.0, which
     * leaves the raw value unchanged.
     */
    private static double parseScale(String scale) {
        if (scale == null || scale.isBlank()) {
            return 1.0;
        }
        try {
            return Double.parseDouble(scale.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 1.0;
        }
    }

    /** Punkt zaplanowany do packowania — indeks w wyniku readProfile + definicja rejestru. */
    private record PlannedPoint(int index,
                                ModbusProfileService.RegisterDefinition register,
                                int address,
                                int count,
                                int functionCode,
                                String wordOrder,
                                boolean invalidSentinels) {}

    public record LiveSnapshot(
            String updatedAt,
            List<LiveDeviceReading> devices) {}

    /**
     * ok is false with an error text when nothing usable was read. points is empty for failures
     * caught in readDevice.
     */
    public record LiveDeviceReading(
            String id,
            String name,
            String endpoint,
            String source,
            String profileMode,
            String profileId,
            boolean ok,
            String error,
            String updatedAt,
            List<LivePoint> points) {}

    /**
     * value is formatted number text, "—" for no value, or "ERR: " followed by a message.
     */
    public record LivePoint(
            String key,
            String label,
            String value,
            String unit,
            String address) {}

    /**
     * Covers the half-open range [start, end) for one function code. end is widened while packing,
     * and count() is the number of registers requested.
     */
    private static final class ReadBlock {
        private final int functionCode;
        private final int start;
        private int end;
        private final List<PlannedPoint> points = new ArrayList<>();

        private ReadBlock(int functionCode, int start, int end) {
            this.functionCode = functionCode;
            this.start = start;
            this.end = end;
        }

        private int count() {
            return end - start;
        }
    }

    // Przy invertPower moce ze znakiem są negowane, a klucze energii importu/eksportu zamieniane miejscami.
    private static final Set<String> SIGNED_POWER_KEYS = Set.of(
            "active_power_total", "reactive_power_total", "grid_meter_power",
            "active_power_l1", "active_power_l2", "active_power_l3");

    /**
     * Each import key maps to its export key and back, so inverting twice restores the original
     * keys.
     */
    private static final Map<String, String> SWAPPED_ENERGY_KEYS = Map.of(
            "energy_import_total", "energy_export_total",
            "energy_export_total", "energy_import_total",
            "energy_reactive_import_total", "energy_reactive_export_total",
            "energy_reactive_export_total", "energy_reactive_import_total",
            "energy_import_today", "energy_export_today",
            "energy_export_today", "energy_import_today");

    /** Odwraca kierunek: neguje moce ze znakiem i zamienia klucze energii importu/eksportu. */
    static void invertPowerDirection(List<LivePoint> points) {
        // Works in place on readProfile's list, so indices stay aligned. Energy points keep their
        // value and label and only change key, while signed power points keep their key and have
        // their value negated.
        for (int i = 0; i < points.size(); i++) {
            LivePoint point = points.get(i);
            if (point == null || point.key() == null) {
                continue;
            }
            String swapped = SWAPPED_ENERGY_KEYS.get(point.key());
            if (swapped != null) {
                points.set(i, new LivePoint(swapped, point.label(), point.value(), point.unit(), point.address()));
            } else if (SIGNED_POWER_KEYS.contains(point.key())) {
                points.set(i, new LivePoint(point.key(), point.label(), negate(point.value()),
                        point.unit(), point.address()));
            }
        }
    }

    private static String negate(String value) {
        // Placeholders, ERR entries, null and blank values pass through unchanged.
        if (value == null || value.isBlank() || "—".equals(value) || value.startsWith("ERR:")) {
            return value;
        }
        String trimmed = value.trim();
        // Zeros stay unsigned, so "0.000" never becomes "-0.000". A "-0.000" input does not match
        // here and becomes "0.000" below.
        if (trimmed.matches("0+(\\.0+)?")) {
            return trimmed;
        }
        return trimmed.startsWith("-") ? trimmed.substring(1) : "-" + trimmed;
    }

    /**
     * Czy surowe rejestry to sentinel braku danych (nie prawdziwy pomiar).
     * signed → 0x7FFF…; unsigned/ACC → 0xFFFF…
     */
    static boolean isInvalidSentinel(int[] regs, String type) {
        // Floats, strings and 64-bit types never count as sentinels.
        String t = type == null ? "uint16" : type.toLowerCase(java.util.Locale.ROOT);
        if (t.contains("float") || t.contains("string") || t.contains("64")) {
            return false;
        }
        // Types starting with "u" or "acc" use the all-ones sentinel, and any other type uses
        // 0x7FFF in the high word. For example, int16 0x7FFF is a sentinel, and uint32 0xFFFF,
        // 0xFFFF is one too.
        boolean unsigned = t.startsWith("u") || t.startsWith("acc");
        int high = regs[0] & 0xFFFF;
        if (t.contains("32")) {
            // A 32-bit type with only one register is not treated as a sentinel. regs[0] is read
            // above without a check, so callers must pass at least one register, which
            // fillBlockPoints' slice provides.
            if (regs.length < 2) {
                return false;
            }
            int low = regs[1] & 0xFFFF;
            return unsigned ? (high == 0xFFFF && low == 0xFFFF) : (high == 0x7FFF && low == 0xFFFF);
        }
        return unsigned ? high == 0xFFFF : high == 0x7FFF;
    }

    private record CachedSunSpecLayout(int sunSpecBase,
                                       List<CachedModel> models,
                                       List<LivePoint> staticPoints) {}

    /**
     * headerAddress is passed to the decoder, while dataAddress, two registers later, is where
     * live reads start.
     */
    private record CachedModel(int modelId, int headerAddress, int dataAddress, int length) {}
}
