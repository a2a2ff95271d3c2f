/*
 * Reads, lists and changes IPv4 settings of the Ethernet and Wi-Fi interfaces by running nmcli
 * through the shared CommandRunner, and applies changes through a sudo helper script. A caller's
 * selector ("eth", "wifi" or a literal device name) is first turned into a device name and a media
 * kind, and every other method works from that pair. To read settings, it takes the device's
 * active connection; if there is none, or the Wi-Fi device is on the "Hotspot" profile, it
 * searches the stored profiles bound to that device. Failures are logged and turned into defaults
 * or false rather than thrown, except for a null selector.
 */
package pl.lorlevik.logger.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.util.NmcliTerseParser;

@Service
public class NetworkService {
    private static final Logger log = LoggerFactory.getLogger(NetworkService.class);
    /**
     * Allowlist for device names passed to the helper script: one or more letters, digits,
     * underscore, dot, colon or hyphen, so "wlan0" or "eth0.100" match but "eth0 x" does not.
     */
    private static final Pattern SAFE_INTERFACE_NAME = Pattern.compile("[a-zA-Z0-9_.:-]+");
    private final CommandRunner commandRunner;
    private final String ethernetInterfaceName;
    private final String wifiInterfaceName;
    /**
     * Passed as the timeout of every nmcli and helper run; defaults to 2 when the property is
     * unset.
     */
    private final long commandTimeoutMinutes;

    public NetworkService(
            CommandRunner commandRunner,
            @Value("${eth.interface:eth0}") String ethernetInterfaceName,
            @Value("${wifi.interface:wlan0}") String wifiInterfaceName,
            @Value("${wifi.command.timeout-minutes:2}") long commandTimeoutMinutes) {
        this.commandRunner = commandRunner;
        this.ethernetInterfaceName = ethernetInterfaceName;
        this.wifiInterfaceName = wifiInterfaceName;
        this.commandTimeoutMinutes = commandTimeoutMinutes;
    }

    /**
     * One row of listInterfaces: kind is "wifi" or "eth", state is nmcli's device state text, and
     * connection is blank when nmcli shows none.
     */
    public record NetworkInterfaceInfo(String name, String kind, String state, String connection) {}

    /**
     * IPv4 settings of one profile; when nothing can be read, getConfig returns ("auto", "", 24,
     * "", "").
     */
    public record NetworkConfig(String method, String address, int prefix, String gateway, String dns) {}

    public NetworkConfig getConfig() {
        return getConfig("eth");
    }

    /**
     * The selector must not be null: resolveMediaKind calls startsWith on it outside the try
     * block, so the exception reaches the caller.
     */
    public NetworkConfig getConfig(String interfaceSelector) {
        String interfaceName = resolveInterfaceName(interfaceSelector);
        String mediaKind = resolveMediaKind(interfaceSelector);
        try {
            CommandRunner.CommandResult activeConnectionResult = commandRunner.run(List.of(
                    "/usr/bin/nmcli",
                    "-g", "GENERAL.CONNECTION",
                    "device", "show", interfaceName), "network", commandTimeoutMinutes);
            // Only the first output line counts; empty output and nmcli's placeholder both end up
            // as an empty name.
            String connectionName = activeConnectionResult.output().isEmpty()
                    ? ""
                    : NmcliTerseParser.blankIfNmcliDash(activeConnectionResult.output().get(0).trim());
            // The "Hotspot" profile is not taken as the Wi-Fi client settings, so a stored profile
            // bound to the same device is searched instead.
            if (connectionName.isEmpty()
                    || ("wifi".equals(mediaKind) && "Hotspot".equals(connectionName))) {
                connectionName = findStoredConnectionName(interfaceName, mediaKind);
            }
            if (connectionName.isEmpty()) {
                return new NetworkConfig("auto", "", 24, "", "");
            }

            CommandRunner.CommandResult profileResult = commandRunner.run(List.of(
                    "/usr/bin/nmcli",
                    "-t", "-f", "ipv4.method,ipv4.addresses,ipv4.gateway,ipv4.dns",
                    "con", "show", connectionName), "network", commandTimeoutMinutes);
            // Terse output gives one "key:value" line per requested field, turned into a map by
            // NmcliTerseParser.
            Map<String, String> properties = NmcliTerseParser.parseKeyValueLines(profileResult.output());
            String method = NmcliTerseParser.defaultIfBlank(properties.get("ipv4.method"), "auto");
            String rawAddress = NmcliTerseParser.blankIfNmcliDash(
                    NmcliTerseParser.defaultIfBlank(properties.get("ipv4.addresses"), ""));
            String address = "";
            int prefixLength = 24;
            if (!rawAddress.isEmpty()) {
                String[] addressParts = rawAddress.split("/", 2);
                address = addressParts[0];
                if (addressParts.length > 1) {
                    try {
                        prefixLength = Integer.parseInt(addressParts[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            String gateway = NmcliTerseParser.blankIfNmcliDash(
                    NmcliTerseParser.defaultIfBlank(properties.get("ipv4.gateway"), ""));
            String dnsServers = NmcliTerseParser.blankIfNmcliDash(
                    NmcliTerseParser.defaultIfBlank(properties.get("ipv4.dns"), ""));

            return new NetworkConfig(method, address, prefixLength, gateway, dnsServers);
        } catch (Exception e) {
            log.error("Nie udało się odczytać konfiguracji {}", interfaceSelector, e);
            return new NetworkConfig("auto", "", 24, "", "");
        }
    }

    /**
     * Returns the first stored profile of the matching type whose connection.interface-name equals
     * the device, or "" if none. It runs one extra nmcli call per candidate, profiles not bound to
     * a device never match, and an exception ends the whole search with "".
     */
    private String findStoredConnectionName(String interfaceName, String mediaKind) {
        // NetworkManager type strings; anything not "wifi" is searched as Ethernet.
        String networkManagerType = "wifi".equals(mediaKind) ? "802-11-wireless" : "802-3-ethernet";
        try {
            CommandRunner.CommandResult connections = commandRunner.run(List.of(
                    "/usr/bin/nmcli",
                    "-t", "-f", "NAME,TYPE",
                    "con", "show"), "network", commandTimeoutMinutes);
            for (String line : connections.output()) {
                String[] parts = NmcliTerseParser.splitFields(line, 2);
                if (parts.length < 2 || !networkManagerType.equals(parts[1])) {
                    continue;
                }
                String connectionName = parts[0];
                if ("wifi".equals(mediaKind) && "Hotspot".equals(connectionName)) {
                    continue;
                }
                CommandRunner.CommandResult profile = commandRunner.run(List.of(
                        "/usr/bin/nmcli",
                        "-g", "connection.interface-name",
                        "con", "show", connectionName), "network", commandTimeoutMinutes);
                String profileInterface = profile.output().isEmpty()
                        ? ""
                        : NmcliTerseParser.blankIfNmcliDash(profile.output().get(0).trim());
                if (interfaceName.equals(profileInterface)) {
                    return connectionName;
                }
            }
        } catch (Exception e) {
            log.debug("Nie udało się znaleźć zapisanego profilu dla {}", interfaceName, e);
        }
        return "";
    }

    public boolean setConfig(String method, String address, int prefix, String gateway, String dns) {
        // Shorthand that always targets the configured Ethernet device.
        return setConfig("eth", method, address, prefix, gateway, dns);
    }

    public boolean isWifiTarget(String interfaceSelector) {
        return "wifi".equals(resolveMediaKind(interfaceSelector));
    }

    /** Czy dla celu istnieje profil sieciowy (aktywny lub zapisany), z pominięciem Hotspotu dla Wi-Fi. */
    public boolean hasConfigurableProfile(String interfaceSelector) {
        String interfaceName = resolveInterfaceName(interfaceSelector);
        String mediaKind = resolveMediaKind(interfaceSelector);
        try {
            CommandRunner.CommandResult connResult = commandRunner.run(List.of(
                    "/usr/bin/nmcli", "-g", "GENERAL.CONNECTION", "device", "show", interfaceName),
                    "network", commandTimeoutMinutes);
            String connectionName = connResult.output().isEmpty()
                    ? ""
                    : NmcliTerseParser.blankIfNmcliDash(connResult.output().get(0).trim());
            if (!connectionName.isEmpty()
                    && !("wifi".equals(mediaKind) && "Hotspot".equals(connectionName))) {
                return true;
            }
            return !findStoredConnectionName(interfaceName, mediaKind).isEmpty();
        } catch (Exception e) {
            log.debug("Nie udało się sprawdzić profilu konfiguracyjnego dla {}", interfaceSelector, e);
            return false;
        }
    }

    /**
     * Returns true only when the helper script exits with 0. A device name that fails the
     * allowlist is rejected before anything runs.
     */
    public boolean setConfig(String interfaceSelector, String method, String address, int prefixLength, String gateway, String dnsServers) {
        String interfaceName = resolveInterfaceName(interfaceSelector);
        String mediaKind = resolveMediaKind(interfaceSelector);
        if (!isSafeInterfaceName(interfaceName)) {
            log.warn("Odrzucono nieprawidłową nazwę interfejsu: {}", interfaceName);
            return false;
        }

        // The helper gets kind, device and method; only "manual" adds three more arguments, so
        // "auto" or any other method is passed with nothing after it.
        List<String> cmd = new ArrayList<>(List.of(
                "sudo", "/opt/lorlevik-logger/bin/network-set-interface",
                mediaKind, interfaceName, method));

        if ("manual".equals(method)) {
            cmd.add(address + "/" + prefixLength);
            cmd.add(gateway != null ? gateway : "");
            cmd.add(dnsServers != null ? dnsServers : "");
        }

        try {
            CommandRunner.CommandResult result = commandRunner.run(cmd, "network", commandTimeoutMinutes);
            return result.exitCode() == 0;
        } catch (Exception e) {
            log.error("Nie udało się ustawić konfiguracji {}", interfaceSelector, e);
            return false;
        }
    }

    /**
     * "wifi" and "eth" map to the configured device names; any other selector is used unchanged as
     * the device name.
     */
    private String resolveInterfaceName(String interfaceSelector) {
        if ("wifi".equals(interfaceSelector)) {
            return wifiInterfaceName;
        }
        if ("eth".equals(interfaceSelector)) {
            return ethernetInterfaceName;
        }
        return interfaceSelector;
    }

    private String resolveMediaKind(String interfaceSelector) {
        // Device names starting with "wl" (such as "wlan0" or "wlp2s0") count as Wi-Fi; everything
        // else, "eth" and "enp3s0" included, counts as Ethernet.
        if ("wifi".equals(interfaceSelector) || interfaceSelector.startsWith("wl")) {
            return "wifi";
        }
        return "eth";
    }

    public List<NetworkInterfaceInfo> listInterfaces() {
        try {
            CommandRunner.CommandResult result = commandRunner.run(List.of(
                    "/usr/bin/nmcli",
                    "-t", "-f", "DEVICE,TYPE,STATE,CONNECTION",
                    "dev", "status"), "network", commandTimeoutMinutes);
            List<NetworkInterfaceInfo> interfaces = new ArrayList<>();
            for (String line : result.output()) {
                // Splits into at most four fields; lines with fewer than three fields or a blank
                // device name are skipped.
                String[] parts = NmcliTerseParser.splitFields(line, 4);
                if (parts.length < 3 || parts[0].isBlank()) {
                    continue;
                }
                String nmcliType = parts[1];
                String mediaKind;
                if ("wifi".equals(nmcliType)) {
                    mediaKind = "wifi";
                } else if ("ethernet".equals(nmcliType)) {
                    mediaKind = "eth";
                } else {
                    // Devices of other nmcli types are left out of the list.
                    continue;
                }
                String connectionName = parts.length > 3 ? NmcliTerseParser.blankIfNmcliDash(parts[3]) : "";
                interfaces.add(new NetworkInterfaceInfo(parts[0], mediaKind, parts[2], connectionName));
            }
            return interfaces;
        } catch (Exception e) {
            log.error("Nie udało się pobrać listy interfejsów", e);
            // On failure the list still holds the two configured devices, with state "unknown" and
            // no connection.
            return List.of(
                    new NetworkInterfaceInfo(wifiInterfaceName, "wifi", "unknown", ""),
                    new NetworkInterfaceInfo(ethernetInterfaceName, "eth", "unknown", ""));
        }
    }

    private boolean isSafeInterfaceName(String interfaceName) {
        return interfaceName != null && SAFE_INTERFACE_NAME.matcher(interfaceName).matches();
    }
}
