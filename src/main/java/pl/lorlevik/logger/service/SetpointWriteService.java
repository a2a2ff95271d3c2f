/*
 * Writes a numeric setpoint to one configured Modbus device, found by id among the data sources.
 * It first looks for a writable register for the point, either in the device's custom register
 * list or in its named profile, encodes the value with RegisterCodec and writes holding registers
 * over RTU or TCP. Only when no register is found and the device is in "sunspec" mode is the
 * active power ratio point sent on to the inverter control service as a power limit command. Any
 * other case ends in IllegalArgumentException.
 */
package pl.lorlevik.logger.service;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.stereotype.Service;

import pl.lorlevik.logger.modbus.RegisterCodec;

/**
 * Zapisuje nastawy urządzeń przez zapisywalne rejestry profilu, a dla profili
 * SunSpec limit mocy czynnej przez sterowanie falownikiem.
 */
@Service
public class SetpointWriteService {

    /**
     * The one point that has the "sunspec" fallback.
     */
    static final String ACTIVE_POWER_RATIO = "setpoint_active_power_ratio";

    private final ModbusDataSourceService dataSourceService;
    private final ModbusProfileService profileService;
    private final ModbusDiscoveryService discoveryService;
    private final InverterControlService inverterControlService;

    public SetpointWriteService(ModbusDataSourceService dataSourceService,
            ModbusProfileService profileService, ModbusDiscoveryService discoveryService,
            InverterControlService inverterControlService) {
        this.dataSourceService = dataSourceService;
        this.profileService = profileService;
        this.discoveryService = discoveryService;
        this.inverterControlService = inverterControlService;
    }

    /**
     * Returns which path did the write: "profile" for a register write, "sunspec" for the power
     * limit command. A register found for the point always wins over the sunspec path, even for
     * the power ratio point.
     */
    public WriteResult apply(String deviceId, String point, double value) throws IOException {
        if (deviceId == null || deviceId.isBlank()) {
            throw new IllegalArgumentException("Podaj deviceId.");
        }
        if (point == null || point.isBlank()) {
            throw new IllegalArgumentException("Podaj punkt setpointu.");
        }
        ModbusDataSourceService.DataSourceConfig config = dataSourceService.list().stream()
                .filter(item -> deviceId.equals(item.id()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Nie znaleziono urządzenia: " + deviceId));
        Optional<WritableRegister> register = findWritable(config, point);
        if (register.isPresent()) {
            write(config, register.get(), value);
            return new WriteResult(config.id(), point, "profile");
        }
        // profileMode is compared ignoring case, so "SunSpec" also matches.
        if ("sunspec".equalsIgnoreCase(config.profileMode()) && ACTIVE_POWER_RATIO.equals(point)) {
            inverterControlService.apply(new InverterControlService.ControlCommand(config.id(), "setPowerLimit", value));
            return new WriteResult(config.id(), point, "sunspec");
        }
        throw new IllegalArgumentException("Profil urządzenia nie ma zapisu punktu " + point + ".");
    }

    /**
     * Custom mode uses the device's own register list; otherwise the point is searched in the
     * profile whose id equals profileId, and a blank or unknown profileId gives no register.
     */
    private Optional<WritableRegister> findWritable(ModbusDataSourceService.DataSourceConfig config, String point) {
        if ("custom".equalsIgnoreCase(config.profileMode())) {
            return customRegister(config, point);
        }
        if (config.profileId() == null || config.profileId().isBlank()) {
            return Optional.empty();
        }
        return profileService.profiles().stream()
                .filter(profile -> config.profileId().equals(profile.id()))
                .findFirst()
                .flatMap(profile -> profileRegister(profile, point));
    }

    /**
     * Takes the first register with the point's key and "rw" access. A match with a non-decimal
     * address throws instead of trying later registers. The register's word order wins over the
     * profile's, and rawAddress is true only for Boolean.TRUE, so null means false.
     */
    private static Optional<WritableRegister> profileRegister(ModbusProfileService.ModbusProfile profile, String point) {
        if (profile.registers() == null) {
            return Optional.empty();
        }
        for (ModbusProfileService.RegisterDefinition register : profile.registers()) {
            if (register == null || !point.equals(register.key()) || !rw(register.access())) {
                continue;
            }
            Integer address = numericAddress(register.address());
            if (address == null) {
                throw new IllegalArgumentException("Rejestr " + point + " nie ma liczbowego adresu.");
            }
            String wordOrder = register.wordOrder() != null ? register.wordOrder() : profile.wordOrder();
            return Optional.of(new WritableRegister(address, register.type(), register.scale(), wordOrder,
                    Boolean.TRUE.equals(profile.rawAddress())));
        }
        return Optional.empty();
    }

    /**
     * Unlike profile registers, custom registers are matched by key alone with no access check,
     * and carry no word order.
     */
    private static Optional<WritableRegister> customRegister(ModbusDataSourceService.DataSourceConfig config, String point) {
        List<ModbusDataSourceService.CustomRegisterDefinition> registers = config.customRegisters();
        if (registers == null) {
            return Optional.empty();
        }
        for (ModbusDataSourceService.CustomRegisterDefinition register : registers) {
            if (register == null || !point.equals(register.key())) {
                continue;
            }
            Integer address = numericAddress(register.address());
            if (address == null) {
                throw new IllegalArgumentException("Rejestr " + point + " nie ma liczbowego adresu.");
            }
            return Optional.of(new WritableRegister(address, register.type(), register.scale(), null,
                    Boolean.TRUE.equals(config.customRawAddress())));
        }
        return Optional.empty();
    }

    /**
     * Any source other than "rtu" is written over TCP. For RTU the host field is passed as the
     * first argument, and missing serial settings default to 9600 baud, no parity and one stop
     * bit.
     */
    private void write(ModbusDataSourceService.DataSourceConfig config, WritableRegister register, double value) throws IOException {
        int[] words = RegisterCodec.encode(value, register.type(), register.scale(), register.wordOrder());
        if ("rtu".equals(config.source())) {
            discoveryService.writeHoldingRegistersRtu(
                    config.host(),
                    config.baudRate() != null ? config.baudRate() : 9600,
                    config.parity() != null ? config.parity() : "none",
                    config.stopBits() != null ? config.stopBits() : 1,
                    config.unitId(), register.address(), words, register.rawAddress());
            return;
        }
        discoveryService.writeHoldingRegistersTcp(
                config.host(), config.port(), config.unitId(), register.address(),
                words, register.rawAddress());
    }

    private static boolean rw(String access) {
        // Trimmed and case-insensitive, so " RW " counts as writable.
        return access != null && "rw".equals(access.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Accepts only plain decimal digits after trimming: "40001" gives 40001, while "0x9C41", "-1"
     * or "4000a" give null. A digit string too large for int, such as "99999999999", fails
     * parseInt and also gives null.
     */
    private static Integer numericAddress(String address) {
        if (address == null || address.isBlank() || !address.trim().chars().allMatch(Character::isDigit)) {
            return null;
        }
        try {
            return Integer.parseInt(address.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private record WritableRegister(int address, String type, String scale, String wordOrder, boolean rawAddress) {}

    public record WriteResult(String deviceId, String point, String via) {}
}
