/*
 * Finds serial devices for RS485 use and limits later port choices to the ones found. serialPorts
 * scans a fixed list of Linux device globs in priority order, then Windows COM devices. It keeps a
 * device only the first time its resolved real path is seen, so a stable symlink name hides the
 * raw node it points to. resolveAllowedPortPath runs a fresh scan on each call and accepts a
 * requested path only if it matches a listed port.
 */
package pl.lorlevik.logger.modbus;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.lorlevik.logger.util.HostOs;

/**
 * Listowanie i walidacja portów szeregowych (RS485).
 */
public final class SerialPortEnumerator {

    private static final Logger log = LoggerFactory.getLogger(SerialPortEnumerator.class);

    private SerialPortEnumerator() {}

    /** Wykryte porty szeregowe; każda rzeczywista ścieżka występuje tylko raz, stabilne nazwy mają pierwszeństwo. */
    public static List<SerialPortInfo> serialPorts() {
        // The order of the calls below is the priority. For example, if /dev/serial/by-id/x points
        // at /dev/ttyUSB0, the by-id name is listed and the later /dev/ttyUSB0 match is skipped as
        // already seen.
        List<SerialPortInfo> ports = new ArrayList<>();
        Set<String> seenRealPaths = new LinkedHashSet<>();

        addSerialMatches(ports, seenRealPaths, "/dev/lorlevik-rs485-*", "Dedykowany RS485", true);
        addSerialMatches(ports, seenRealPaths, "/dev/serial/by-id/*", "USB RS485 by-id", true);
        addSerialMatches(ports, seenRealPaths, "/dev/serial/by-path/*", "USB RS485 by-path", true);
        addSerialMatches(ports, seenRealPaths, "/dev/serial0", "UART onboard", true);
        addSerialMatches(ports, seenRealPaths, "/dev/serial1", "UART onboard", true);
        addSerialMatches(ports, seenRealPaths, "/dev/ttyUSB*", "USB serial", false);
        addSerialMatches(ports, seenRealPaths, "/dev/ttyACM*", "USB CDC serial", false);
        addSerialMatches(ports, seenRealPaths, "/dev/ttyAMA*", "UART PL011", false);
        addSerialMatches(ports, seenRealPaths, "/dev/ttyS*", "UART", false);
        addWindowsComPorts(ports, seenRealPaths);

        return ports;
    }

    /** Tylko port z aktualnej listy serialPorts; bez serialPorts nie ma uprawnienia. */
    public static Optional<String> resolveAllowedPortPath(String requested) {
        if (requested == null || requested.isBlank()) {
            return Optional.empty();
        }
        String trimmed = requested.trim();
        try {
            // An existing path is resolved through symlinks, so an alias matches the entry listed
            // under its real node. A missing path is only normalized and can still match by its
            // text. An IOException leads to an empty result.
            Path requestedPath = Path.of(trimmed);
            Path realRequested = Files.exists(requestedPath)
                    ? requestedPath.toRealPath()
                    : requestedPath.normalize();
            String realRequestedStr = realRequested.toString();
            for (SerialPortInfo port : serialPorts()) {
                if (trimmed.equals(port.path())
                        || trimmed.equals(port.systemPath())
                        || realRequestedStr.equals(port.systemPath())
                        || realRequestedStr.equals(port.path())) {
                    // Returns the listed path, not the requested text, so a request for a raw node
                    // yields the alias that won deduplication.
                    return Optional.of(port.path());
                }
            }
        } catch (IOException e) {
            log.debug("Nie udało się zweryfikować portu szeregowego {}", trimmed);
        }
        return Optional.empty();
    }

    /** Na Windows sprawdza urządzenia \\.\COM1 .. \\.\COM32. */
    static void addWindowsComPorts(List<SerialPortInfo> ports, Set<String> seenRealPaths) {
        if (!HostOs.isWindows()) {
            return;
        }
        for (int i = 1; i <= 32; i++) {
            String name = "COM" + i;
            String device = "\\\\.\\" + name;
            try {
                Path path = Path.of(device);
                if (!Files.exists(path)) {
                    continue;
                }
                // The device string itself is the dedup key, because no real path is resolved for
                // COM devices.
                if (!seenRealPaths.add(device)) {
                    continue;
                }
                ports.add(new SerialPortInfo(
                        name,
                        device,
                        name,
                        "Windows COM",
                        true));
            } catch (Exception e) {
                // An exception for one COM number is only logged at debug level, and the scan goes
                // on with the next number.
                log.debug("Pominięto {}: {}", name, e.toString());
            }
        }
    }

    /**
     * The glob must contain a slash. The part before the last slash is the directory and the rest
     * is the file-name pattern, so "/dev/serial0" lists /dev with the literal pattern serial0. A
     * missing directory adds nothing.
     */
    static void addSerialMatches(List<SerialPortInfo> ports,
                                 Set<String> seenRealPaths,
                                 String glob,
                                 String source,
                                 boolean stable) {
        int slash = glob.lastIndexOf('/');
        Path directory = Path.of(glob.substring(0, slash));
        String pattern = glob.substring(slash + 1);
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, pattern)) {
            for (Path path : stream) {
                // Files.exists follows symlinks, so dangling links are skipped before toRealPath
                // is tried.
                if (!Files.exists(path)) {
                    continue;
                }
                // An IOException here ends the scan of this whole glob, keeping the entries
                // already added.
                Path real = path.toRealPath();
                String realPath = real.toString();
                if (!seenRealPaths.add(realPath)) {
                    continue;
                }
                // path keeps the name as matched, which is what callers see and get back, while
                // systemPath holds the resolved node used for deduplication and matching.
                ports.add(new SerialPortInfo(
                        path.toString(),
                        realPath,
                        labelForSerial(path, real),
                        source,
                        stable));
            }
        } catch (IOException e) {
            log.debug("Nie udało się odczytać portów szeregowych dla {}", glob);
        }
    }

    /**
     * by-id names become readable text by swapping underscores for spaces. Any other name gets its
     * resolved node in brackets, as in serial0 (ttyAMA0).
     */
    static String labelForSerial(Path path, Path real) {
        String fileName = path.getFileName() != null ? path.getFileName().toString() : path.toString();
        if (path.toString().startsWith("/dev/serial/by-id/")) {
            return fileName.replace('_', ' ');
        }
        return fileName + " (" + real.getFileName() + ")";
    }

    /** Port szeregowy widoczny w systemie. */
    public record SerialPortInfo(
            String path,
            String systemPath,
            String label,
            String source,
            boolean stable) {
    }
}
