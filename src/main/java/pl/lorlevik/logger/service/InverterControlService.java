/*
 * Applies one control action to a SunSpec device over Modbus. apply validates the command and
 * picks a configured device. It scans that device over RTU or TCP to find model 123 and reads the
 * power-limit scale factor from the scanned registers. It then writes the chosen registers through
 * ModbusDiscoveryService. The private scan and writeRegisters helpers share the same transport
 * choice and serial defaults. The result echoes the device id, the normalized action and the
 * requested percentage.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.sunspec.SunSpecImmediateControls;

@Service
public class InverterControlService {

    private final ModbusDataSourceService dataSourceService;
    private final ModbusDiscoveryService discoveryService;

    public InverterControlService(ModbusDataSourceService dataSourceService, ModbusDiscoveryService discoveryService) {
        this.dataSourceService = dataSourceService;
        this.discoveryService = discoveryService;
    }

    public ControlResult apply(ControlCommand command) throws IOException {
        // Bad input is rejected here, before any device lookup or Modbus traffic.
        if (command == null || command.action() == null || command.action().isBlank()) {
            throw new IllegalArgumentException("Podaj action: setPowerLimit, clearPowerLimit, connect albo disconnect");
        }

        ModbusDataSourceService.DataSourceConfig config = resolveDevice(command.deviceId());
        // This check matters mainly when an explicit deviceId names a device with a different
        // profile. The fallback lookup already selects only SunSpec devices.
        if (!"sunspec".equalsIgnoreCase(config.profileMode())) {
            throw new IllegalArgumentException("Sterowanie działa tylko dla urządzeń z profilem SunSpec.");
        }

        // A fresh scan on every call supplies current register values. writePowerLimit copies
        // these values so that registers it does not change are written back unchanged.
        ModbusDiscoveryService.SunSpecScanResult scan = scan(config);
        ModbusDiscoveryService.SunSpecModelRaw model = scan.models().stream()
                .filter(item -> item.modelId() == SunSpecImmediateControls.MODEL_ID)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Urządzenie nie wystawia modelu SunSpec 123 (Immediate Controls)."));
        // Rejects a model whose register array is shorter than the constant model length before
        // any offset into it is read.
        if (model.registers() == null || model.registers().length < SunSpecImmediateControls.MODEL_LENGTH) {
            throw new IllegalArgumentException("Niepełny model SunSpec 123 na urządzeniu.");
        }

        // Adresy data zaczynają się po 2 rejestrach nagłówka (ID + L) modelu.
        int dataAddress = model.baseAddress() + 2;
        // The raw register is turned into a signed scale factor, which encodePercent uses to scale
        // the requested percentage.
        int sf = SunSpecImmediateControls.signedScaleFactor(model.registers()[SunSpecImmediateControls.OFF_WMAX_LIM_PCT_SF]);

        // Matching is case-insensitive and ignores surrounding spaces, e.g. " SetPowerLimit"
        // becomes "setpowerlimit". This normalized form is the one returned.
        String action = command.action().trim().toLowerCase(Locale.ROOT);
        switch (action) {
            // A missing powerLimitPct makes writePowerLimit throw IllegalArgumentException.
            // clearPowerLimit writes 100 percent with the disabled flag.
            case "setpowerlimit" -> writePowerLimit(config, dataAddress, model.registers(), sf, command.powerLimitPct(), true);
            case "clearpowerlimit" -> writePowerLimit(config, dataAddress, model.registers(), sf, 100.0, false);
            // connect and disconnect each write one register, and they ignore powerLimitPct.
            case "connect" -> writeRegisters(config, dataAddress + SunSpecImmediateControls.OFF_CONN, new int[]{SunSpecImmediateControls.CONN_CONNECTED});
            case "disconnect" -> writeRegisters(config, dataAddress + SunSpecImmediateControls.OFF_CONN, new int[]{SunSpecImmediateControls.CONN_DISCONNECTED});
            default -> throw new IllegalArgumentException("Nieznana akcja: " + command.action() + " (setPowerLimit, clearPowerLimit, connect, disconnect)");
        }

        Map<String, Object> written = new LinkedHashMap<>();
        written.put("deviceId", config.id());
        written.put("action", action);
        // The percentage is echoed whenever it was supplied, even for actions that did not write
        // it.
        if (command.powerLimitPct() != null) {
            written.put("powerLimitPct", command.powerLimitPct());
        }
        return new ControlResult(config.id(), action, "OK", written);
    }

    private void writePowerLimit(ModbusDataSourceService.DataSourceConfig config, int dataAddress, int[] current,
                                 int sf, Double pct, boolean enable) throws IOException {
        if (pct == null) {
            throw new IllegalArgumentException("Podaj powerLimitPct (0–100).");
        }
        if (pct < 0 || pct > 100) {
            throw new IllegalArgumentException("powerLimitPct musi być w zakresie 0–100.");
        }
        // Copies registers 3 through 7, five values in total. The first is replaced by the encoded
        // percentage and the last by the enable flag. The middle three keep their scanned values,
        // so all five go out as one contiguous write starting at the power-limit offset.
        int[] block = Arrays.copyOfRange(current, 3, 8);
        block[0] = SunSpecImmediateControls.encodePercent(pct, sf);
        block[block.length - 1] = enable ? SunSpecImmediateControls.ENA_ENABLED : SunSpecImmediateControls.ENA_DISABLED;
        writeRegisters(config, dataAddress + SunSpecImmediateControls.OFF_WMAX_LIM_PCT, block);
    }

    private ModbusDataSourceService.DataSourceConfig resolveDevice(String deviceId) {
        // The device list is fetched on every call. An explicit id must match exactly, otherwise
        // the first device with profile "sunspec" in list order is used.
        List<ModbusDataSourceService.DataSourceConfig> devices = dataSourceService.list();
        if (deviceId != null && !deviceId.isBlank()) {
            return devices.stream()
                    .filter(item -> deviceId.equals(item.id()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Nie znaleziono urządzenia: " + deviceId));
        }
        return devices.stream()
                .filter(item -> "sunspec".equalsIgnoreCase(item.profileMode()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Brak skonfigurowanego urządzenia SunSpec do sterowania."));
    }

    private ModbusDiscoveryService.SunSpecScanResult scan(ModbusDataSourceService.DataSourceConfig config) throws IOException {
        // Only an exact, case-sensitive "rtu" selects the serial path, and any other source value
        // uses TCP. Missing serial settings default to 9600 baud, no parity and one stop bit.
        if ("rtu".equals(config.source())) {
            return discoveryService.scanSunSpecRtu(
                    config.host(),
                    config.baudRate() != null ? config.baudRate() : 9600,
                    config.parity() != null ? config.parity() : "none",
                    config.stopBits() != null ? config.stopBits() : 1,
                    config.unitId()
            );
        }
        return discoveryService.scanSunSpecTcp(config.host(), config.port(), config.unitId(), false);
    }

    /**
     * Uses the same transport choice and serial defaults as scan, so reads and writes go to the
     * same endpoint.
     */
    private void writeRegisters(ModbusDataSourceService.DataSourceConfig config, int address, int[] values) throws IOException {
        if ("rtu".equals(config.source())) {
            discoveryService.writeHoldingRegistersRtu(
                    config.host(),
                    config.baudRate() != null ? config.baudRate() : 9600,
                    config.parity() != null ? config.parity() : "none",
                    config.stopBits() != null ? config.stopBits() : 1,
                    config.unitId(),
                    address,
                    values,
                    true
            );
            return;
        }
        discoveryService.writeHoldingRegistersTcp(config.host(), config.port(), config.unitId(), address, values, true);
    }

    /**
     * deviceId may be null or blank to select the first SunSpec device. powerLimitPct is required
     * only for setPowerLimit.
     */
    public record ControlCommand(String deviceId, String action, Double powerLimitPct) {
    }

    /**
     * A returned result always carries status "OK". Every failure surfaces as an exception
     * instead.
     */
    public record ControlResult(String deviceId, String action, String status, Map<String, Object> values) {
    }
}
