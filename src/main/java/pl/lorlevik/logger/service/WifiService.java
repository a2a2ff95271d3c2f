/*
 * Manages the device's WiFi through NetworkManager's nmcli and sudo helper scripts: it reads link
 * status, scans for networks, joins a network, and starts or stops a setup hotspot. Connecting
 * runs asynchronously and reports progress in lastConnectStatus, which callers poll. On any
 * failure the hotspot is started again, and its SSID and address go into the failed status.
 * connectAsync, applyAndReboot, startHotspot and stopHotspot each claim the wifiOpInProgress flag
 * first. A caller that finds the flag already taken gets false, a failed status, or (for
 * applyAndReboot) nothing, and never waits. A stored setting and a marker file record that the
 * hotspot was turned off after setup; the file is matched to the setting at startup and written
 * again after the setting is saved.
 */
package pl.lorlevik.logger.service;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.util.NmcliTerseParser;

/**
 * One shared bean serves request threads and async threads, so the connect status is volatile and
 * the operation flag is atomic.
 */
@Service
public class WifiService {
    private static final Logger log = LoggerFactory.getLogger(WifiService.class);
    /**
     * nmcli reports this value in the TYPE column for WiFi connection profiles; getStatus finds
     * both the hotspot and the client connection by it.
     */
    private static final String CONNECTION_TYPE_WIFI = "802-11-wireless";
    /**
     * This profile name marks the hotspot among active connections, compared ignoring case.
     */
    private static final String HOTSPOT_CONNECTION_NAME = "Hotspot";
    public static final String SETTING_WIFI_CONNECTED_SSID = "setup.wifi.connected.ssid";
    /**
     * The setting counts as disabled only when its value is true in any letter case.
     */
    public static final String SETTING_HOTSPOT_DISABLED_AFTER_SETUP = "setup.wifi.hotspot.disabled";

    private final CommandRunner commandRunner;
    private final DeviceIdService deviceIdService;
    private final SettingRepository settingRepository;
    private final String defaultWifiInterface;
    /**
     * Empty by default, which makes resolveClientWifiInterface pick a WiFi device from nmcli on
     * every call.
     */
    private final String configuredClientInterface;
    /**
     * Defaults to the same property as defaultWifiInterface, so with no overrides one radio serves
     * both the client and the hotspot roles.
     */
    private final String hotspotInterface;
    private final String hotspotPassword;
    private final String hotspotIpAddress;
    /**
     * Timeout given to CommandRunner for every nmcli and script call except the reboot, which uses
     * 1.
     */
    private final long commandTimeoutMinutes;
    private final String hotspotDisabledMarkerPath;
    /**
     * The async connect thread writes this and request threads read it through
     * getLastConnectStatus; volatile makes each new record visible to them without locking.
     */
    private volatile WifiConnectStatus lastConnectStatus = WifiConnectStatus.idle();
    /**
     * compareAndSet(false, true) claims the flag and each claimer clears it in finally, so at most
     * one guarded operation runs its body at a time.
     */
    private final AtomicBoolean wifiOpInProgress = new AtomicBoolean(false);

    /**
     * Each value comes from a Spring property, with the text after the colon used when the
     * property is unset.
     */
    public WifiService(CommandRunner commandRunner,
                       DeviceIdService deviceIdService,
                       SettingRepository settingRepository,
                       @Value("${wifi.interface:wlan0}") String defaultWifiInterface,
                       @Value("${wifi.client.interface:}") String configuredClientInterface,
                       @Value("${wifi.hotspot.interface:${wifi.interface:wlan0}}") String hotspotInterface,
                       @Value("${wifi.hotspot.password:installer}") String hotspotPassword,
                       @Value("${wifi.hotspot.ip-address:192.168.1.254}") String hotspotIpAddress,
                       @Value("${wifi.command.timeout-minutes:2}") long commandTimeoutMinutes,
                       @Value("${wifi.hotspot.disabled-marker:/opt/lorlevik-logger/data/hotspot-disabled}") String hotspotDisabledMarkerPath) {
        this.commandRunner = commandRunner;
        this.deviceIdService = deviceIdService;
        this.settingRepository = settingRepository;
        this.defaultWifiInterface = defaultWifiInterface;
        this.configuredClientInterface = configuredClientInterface;
        this.hotspotInterface = hotspotInterface;
        this.hotspotPassword = hotspotPassword;
        this.hotspotIpAddress = hotspotIpAddress;
        this.commandTimeoutMinutes = commandTimeoutMinutes;
        this.hotspotDisabledMarkerPath = hotspotDisabledMarkerPath;
    }

    /**
     * Runs once after injection and makes the marker file agree with the database: it is written
     * if the setting says disabled and removed otherwise. A setting that cannot be read counts as
     * not disabled, so the marker is removed.
     */
    @PostConstruct
    public void syncHotspotDisabledMarker() {
        if (isHotspotDisabledAfterSetup()) {
            writeHotspotDisabledMarker();
        } else {
            deleteHotspotDisabledMarker();
        }
    }

    private boolean isHotspotDisabledAfterSetup() {
        try {
            // A missing row gives false.
            return settingRepository.findById(SETTING_HOTSPOT_DISABLED_AFTER_SETUP)
                    .map(s -> "true".equalsIgnoreCase(s.getValue()))
                    .orElse(false);
        } catch (Exception e) {
            log.warn("Nie udało się odczytać ustawienia hotspotu", e);
            return false;
        }
    }

    private void writeHotspotDisabledMarker() {
        try {
            Path marker = Path.of(hotspotDisabledMarkerPath);
            // Files.writeString does not create parent directories, so they are created first. An
            // IOException from either step is only logged, so a marker that cannot be written
            // never stops the caller.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "true", StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Nie udało się zapisać markera wyłączenia hotspotu ({})", hotspotDisabledMarkerPath, e);
        }
    }

    private void deleteHotspotDisabledMarker() {
        try {
            Files.deleteIfExists(Path.of(hotspotDisabledMarkerPath));
        } catch (IOException e) {
            log.warn("Nie udało się usunąć markera wyłączenia hotspotu ({})", hotspotDisabledMarkerPath, e);
        }
    }

    public WifiStatus getStatus() {
        try {
            // The interface is resolved again on each call, so changes in the device list are
            // picked up without a restart.
            String wifiInterface = resolveClientWifiInterface();
            CommandRunner.CommandResult deviceResult = commandRunner.run(
                    List.of("/usr/bin/nmcli", "-t", "-f", "DEVICE,TYPE,STATE", "dev", "status"),
                    "wifi",
                    commandTimeoutMinutes
            );
            // A non-zero exit from the device listing is taken as NetworkManager being
            // unreachable, and the connection query is skipped.
            if (deviceResult.exitCode() != 0) {
                return WifiStatus.unavailable("NetworkManager niedostępny");
            }

            String deviceState = "unknown";
            String currentConnection = null;
            boolean hotspotActive = false;
            // This is null when nmcli reports no address or the read fails;
            // waitUntilConnectedWithIp treats null as not yet connected.
            String ipAddress = readIpv4Address(wifiInterface);

            for (String line : deviceResult.output()) {
                // Matching the name plus the separator keeps wlan1 from matching a line for
                // wlan10. If several lines match, the STATE of the last one wins.
                if (!line.startsWith(wifiInterface + ":")) {
                    continue;
                }
                String[] parts = NmcliTerseParser.splitFields(line, 3);
                if (parts.length >= 3) {
                    deviceState = parts[2];
                }
            }

            CommandRunner.CommandResult conResult = commandRunner.run(
                    List.of("/usr/bin/nmcli", "-t", "-f", "NAME,TYPE,DEVICE", "con", "show", "--active"),
                    "wifi",
                    commandTimeoutMinutes
            );
            for (String line : conResult.output()) {
                String[] parts = NmcliTerseParser.splitFields(line, 3);
                if (parts.length < 2) {
                    continue;
                }
                String name = parts[0];
                String type = parts[1];
                String device = parts.length > 2 ? parts[2] : "";
                // An active WiFi profile named like the hotspot only sets hotspotActive. Any other
                // WiFi profile on the client interface becomes currentConnection, and the first
                // such line wins, so the hotspot is never reported as the client connection.
                if (CONNECTION_TYPE_WIFI.equals(type) && HOTSPOT_CONNECTION_NAME.equalsIgnoreCase(name)) {
                    hotspotActive = true;
                } else if (CONNECTION_TYPE_WIFI.equals(type) && wifiInterface.equals(device) && currentConnection == null) {
                    currentConnection = name;
                }
            }

            // With no client connection but an active hotspot, the hotspot SSID is shown as the
            // current connection; with neither, the value stays null.
            String displayConnection = currentConnection != null
                    ? currentConnection
                    : hotspotActive
                            ? getHotspotSsid()
                            : null;
            return new WifiStatus(true, wifiInterface, deviceState, hotspotActive, displayConnection, getHotspotSsid(), ipAddress, null);
        } catch (Exception e) {
            log.error("Nie udało się odczytać statusu WiFi", e);
            return WifiStatus.unavailable("Błąd odczytu statusu WiFi");
        }
    }

    public List<WifiNetwork> scanNetworks() {
        try {
            String wifiInterface = resolveClientWifiInterface();
            CommandRunner.CommandResult scriptResult = commandRunner.run(
                    List.of("sudo", "/opt/lorlevik-logger/bin/wifi-scan", wifiInterface),
                    "wifi",
                    commandTimeoutMinutes
            );
            // The script's result is used only when it exits 0 and yields at least one network;
            // otherwise nmcli is asked.
            if (scriptResult.exitCode() == 0) {
                List<WifiNetwork> networks = parseScanLines(scriptResult.output());
                if (!networks.isEmpty()) {
                    return networks;
                }
            } else {
                log.warn("Skrypt skanowania WiFi zakończył się kodem {}, używam fallback nmcli", scriptResult.exitCode());
            }

            // With --rescan no, nmcli lists its cached results. An exception in either step gives
            // an empty list.
            CommandRunner.CommandResult result = commandRunner.run(
                    List.of("/usr/bin/nmcli", "-t", "-f", "SSID,SIGNAL,SECURITY", "dev", "wifi", "list", "ifname", wifiInterface, "--rescan", "no"),
                    "wifi",
                    commandTimeoutMinutes
            );
            return parseScanLines(result.output());
        } catch (Exception e) {
            log.error("Skanowanie sieci WiFi nie powiodło się", e);
            return List.of();
        }
    }

    /**
     * Lines with fewer than two fields or a blank SSID are dropped, and each SSID keeps only its
     * strongest reading. For example, Net at 40, Other at 55 and Net at 70 give Net 70 then Other
     * 55. On equal signal the first-seen entry is kept, and because the sort is stable it also
     * stays ahead.
     */
    private static List<WifiNetwork> parseScanLines(List<String> lines) {
        Map<String, WifiNetwork> bySsid = new LinkedHashMap<>();
        for (String line : lines) {
            String[] parts = splitScanLine(line);
            if (parts.length < 2 || parts[0].isBlank()) {
                continue;
            }
            var network = new WifiNetwork(
                    parts[0],
                    parseSignalPercent(parts.length > 1 ? parts[1] : "0"),
                    parts.length > 2 ? parts[2] : ""
            );
            WifiNetwork existing = bySsid.get(network.ssid());
            if (existing == null || network.signal() > existing.signal()) {
                bySsid.put(network.ssid(), network);
            }
        }
        return bySsid.values().stream()
                .sorted(Comparator.comparingInt(WifiNetwork::signal).reversed())
                .toList();
    }

    private static String[] splitScanLine(String line) {
        // The helper script's lines are tab-separated, while the fallback uses nmcli terse output.
        // A limit of 3 keeps any further tabs inside the security field.
        if (line.contains("\t")) {
            return line.split("\t", 3);
        }
        return NmcliTerseParser.splitFields(line, 3);
    }

    /**
     * Under Spring's async support the caller returns at once, and the outcome is visible only
     * through getLastConnectStatus.
     */
    @Async
    public void connectAsync(String ssid, String password) {
        String targetSsid = ssid != null ? ssid.trim() : "";
        // When another operation holds the flag, a failed status is published and the network is
        // left untouched; the request is not queued.
        if (!wifiOpInProgress.compareAndSet(false, true)) {
            lastConnectStatus = WifiConnectStatus.failed(targetSsid,
                    "Inna operacja WiFi już trwa. Spróbuj ponownie za chwilę.", getHotspotSsid(), hotspotIpAddress);
            return;
        }
        // connecting is published only after the flag is won.
        lastConnectStatus = WifiConnectStatus.connecting(targetSsid);
        try {
            String wifiInterface = resolveClientWifiInterface();
            log.info("Łączenie z siecią WiFi: {} przez {}", targetSsid, wifiInterface);
            // The password is handed to CommandRunner as bytes rather than as a command argument;
            // a null password becomes an empty array.
            byte[] pwBytes = password != null ? password.getBytes(StandardCharsets.UTF_8) : new byte[0];
            CommandRunner.CommandResult result = commandRunner.run(
                    List.of("sudo", "/opt/lorlevik-logger/bin/wifi-connect", wifiInterface, targetSsid),
                    "wifi",
                    commandTimeoutMinutes,
                    pwBytes
            );
            if (result.exitCode() != 0) {
                log.error("Połączenie z {} nie powiodło się (kod {})", targetSsid, result.exitCode());
                // startHotspotUnlocked is called here, not startHotspot, because this thread
                // already holds the flag and startHotspot would see it set and do nothing.
                startHotspotUnlocked();
                lastConnectStatus = WifiConnectStatus.failed(targetSsid,
                        "Nie udało się połączyć z WiFi. Prawdopodobnie hasło jest nieprawidłowe albo ustawienia sieciowe wymagają sprawdzenia.",
                        getHotspotSsid(), hotspotIpAddress);
                return;
            }
            // An exit code of 0 is not taken as success on its own; status is polled until the
            // SSID is active and has an IPv4 address.
            var verified = waitUntilConnectedWithIp(targetSsid, wifiInterface);
            if (verified == null || verified.ipAddress() == null) {
                log.error("Połączenie z {} nie otrzymało adresu IP", targetSsid);
                startHotspotUnlocked();
                lastConnectStatus = WifiConnectStatus.failed(targetSsid,
                        "Połączenie WiFi nie dostało adresu IP. Sprawdź hasło, DHCP albo ręczne ustawienia sieciowe.",
                        getHotspotSsid(), hotspotIpAddress);
                return;
            }
            log.info("Połączono z siecią WiFi: {}, IP: {}", targetSsid, verified.ipAddress());
            String uiSsid = verified.currentConnection() != null ? verified.currentConnection() : targetSsid;
            String uiIp = verified.ipAddress();
            // Only this state lets applyAndReboot store the SSID.
            lastConnectStatus = WifiConnectStatus.verified(uiSsid, uiIp);
        } catch (Exception e) {
            log.error("Błąd podczas łączenia z WiFi {}", targetSsid, e);
            // Unexpected errors, including an InterruptedException from the polling sleep, also
            // restart the hotspot.
            startHotspotUnlocked();
            lastConnectStatus = WifiConnectStatus.failed(targetSsid,
                    "Nie udało się połączyć z WiFi. Prawdopodobnie hasło jest nieprawidłowe albo ustawienia sieciowe wymagają sprawdzenia.",
                    getHotspotSsid(), hotspotIpAddress);
        } finally {
            // The flag is released on every path, including the early returns above.
            wifiOpInProgress.set(false);
        }
    }

    public WifiConnectStatus getLastConnectStatus() {
        return lastConnectStatus;
    }

    /**
     * Runs on the calling thread. The SSID and the hotspot-disabled flag are stored only when the
     * last connect attempt is verified; in any other state it goes straight to stopping the
     * hotspot and rebooting.
     */
    public void applyAndReboot() {
        if (!wifiOpInProgress.compareAndSet(false, true)) {
            log.warn("applyAndReboot pominięte — inna operacja WiFi trwa");
            return;
        }
        try {
            if (lastConnectStatus != null && "verified".equals(lastConnectStatus.state())
                    && lastConnectStatus.ssid() != null) {
                // A storage failure is only logged and does not prevent the hotspot stop or the
                // reboot.
                try {
                    settingRepository.save(new Setting(SETTING_WIFI_CONNECTED_SSID, lastConnectStatus.ssid()));
                    settingRepository.save(new Setting(SETTING_HOTSPOT_DISABLED_AFTER_SETUP, "true"));
                    writeHotspotDisabledMarker();
                } catch (Exception e) {
                    log.warn("Nie udało się zapisać SSID przed restartem", e);
                }
            }
            try {
                log.info("Wyłączanie hotspotu przed restartem");
                // The exit code is ignored here; only exceptions are logged.
                commandRunner.run(
                        List.of("sudo", "/opt/lorlevik-logger/bin/wifi-hotspot-stop", hotspotInterface),
                        "wifi",
                        commandTimeoutMinutes
                );
            } catch (Exception e) {
                log.warn("Błąd podczas wyłączania hotspotu przed restartem", e);
            }
            try {
                log.info("Restart systemu");
                // The reboot uses the system category and a 1-minute timeout instead of the WiFi
                // settings.
                commandRunner.run(List.of("sudo", "/sbin/reboot"), "system", 1);
            } catch (Exception e) {
                log.error("Błąd podczas restartu systemu", e);
            }
        } finally {
            wifiOpInProgress.set(false);
        }
    }

    /**
     * The boolean result of startHotspot is discarded, so success shows only in the logs or a
     * later getStatus.
     */
    @Async
    public void startHotspotAsync() {
        startHotspot();
    }

    /**
     * Returns false at once if another operation runs, the same value as a failed start.
     */
    public boolean startHotspot() {
        if (!wifiOpInProgress.compareAndSet(false, true)) {
            log.warn("startHotspot pominięte — inna operacja WiFi trwa");
            return false;
        }
        try {
            return startHotspotUnlocked();
        } finally {
            wifiOpInProgress.set(false);
        }
    }

    /**
     * Callers must already hold the flag, because this method neither claims nor releases it. The
     * interface, SSID and address are passed as arguments, and the password as bytes. Any
     * exception becomes false.
     */
    private boolean startHotspotUnlocked() {
        try {
            String ssid = getHotspotSsid();
            log.info("Uruchamianie hotspotu WiFi: {} przez {}", ssid, hotspotInterface);
            CommandRunner.CommandResult result = commandRunner.run(
                    List.of(
                            "sudo",
                            "/opt/lorlevik-logger/bin/wifi-hotspot-start",
                            hotspotInterface,
                            ssid,
                            hotspotIpAddress
                    ),
                    "wifi",
                    commandTimeoutMinutes,
                    hotspotPassword.getBytes(StandardCharsets.UTF_8)
            );
            if (result.exitCode() != 0) {
                log.error("Uruchomienie hotspotu nie powiodło się (kod {})", result.exitCode());
                return false;
            }
            log.info("Hotspot WiFi aktywny: {}", ssid);
            return true;
        } catch (Exception e) {
            log.error("Błąd podczas uruchamiania hotspotu WiFi", e);
            return false;
        }
    }

    @Async
    public void stopHotspotAsync() {
        stopHotspot();
    }

    /**
     * Only exit 0 counts as success; a non-zero exit, an exception or a held flag all give false.
     */
    public boolean stopHotspot() {
        if (!wifiOpInProgress.compareAndSet(false, true)) {
            log.warn("stopHotspot pominięte — inna operacja WiFi trwa");
            return false;
        }
        try {
            log.info("Wyłączanie hotspotu WiFi");
            CommandRunner.CommandResult result = commandRunner.run(
                    List.of("sudo", "/opt/lorlevik-logger/bin/wifi-hotspot-stop", hotspotInterface),
                    "wifi",
                    commandTimeoutMinutes
            );
            if (result.exitCode() == 0) {
                return true;
            }
            log.error("Wyłączenie hotspotu nie powiodło się (kod {})", result.exitCode());
            return false;
        } catch (Exception e) {
            log.error("Błąd podczas wyłączania hotspotu", e);
            return false;
        } finally {
            wifiOpInProgress.set(false);
        }
    }

    /**
     * The flag is not taken here. The setting and marker are stored immediately; a virtual thread
     * then waits 4 seconds, checks the status, and calls stopHotspot only if a hotspot is still
     * active. If another operation holds the flag at that moment, stopHotspot does nothing, but
     * the setting stays saved.
     */
    public void disableHotspotAfterSetup() {
        try {
            settingRepository.save(new Setting(SETTING_HOTSPOT_DISABLED_AFTER_SETUP, "true"));
            writeHotspotDisabledMarker();
        } catch (Exception e) {
            log.warn("Nie udało się zapisać flagi wyłączenia hotspotu po konfiguracji", e);
        }
        Thread.ofVirtual().name("wifi-hotspot-finish-stop").start(() -> {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException ignored) {
                // An interrupt during the delay restores the interrupt status and abandons the
                // stop.
                Thread.currentThread().interrupt();
                return;
            }
            WifiStatus status = getStatus();
            if (status.hotspotActive()) {
                log.info("Konfiguracja zakończona — wyłączam hotspot konfiguracyjny");
                stopHotspot();
            }
        });
    }

    /**
     * Built on each call from a fixed prefix and the DeviceIdService suffix; the result is not
     * cached.
     */
    public String getHotspotSsid() {
        return "Lorlevik-" + deviceIdService.getDeviceSuffix();
    }

    public String getHotspotPassword() {
        return hotspotPassword;
    }

    public String getHotspotIpAddress() {
        return hotspotIpAddress;
    }

    /**
     * Any non-numeric text, such as an empty field or a number with surrounding spaces, gives 0,
     * which places that network behind every network with a positive signal.
     */
    private static int parseSignalPercent(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The -g form prints bare values. The first line that is neither empty nor nmcli's --
     * placeholder is returned with its prefix length cut off, so A.B.C.D/24 gives A.B.C.D. Only
     * the first address is used, and any failure gives null.
     */
    private String readIpv4Address(String wifiInterface) {
        try {
            CommandRunner.CommandResult result = commandRunner.run(
                    List.of("/usr/bin/nmcli", "-g", "IP4.ADDRESS", "device", "show", wifiInterface),
                    "wifi",
                    commandTimeoutMinutes
            );
            for (String line : result.output()) {
                String ip = line.trim();
                if (ip.isEmpty() || "--".equals(ip)) {
                    continue;
                }
                int slash = ip.indexOf('/');
                return slash > 0 ? ip.substring(0, slash) : ip;
            }
            return null;
        } catch (Exception e) {
            log.warn("Nie udało się odczytać adresu IP dla {}", wifiInterface, e);
            return null;
        }
    }

    /**
     * Polls the WiFi status until the target SSID is the current connection and an IP address is reported.
     * Returns null when the attempts run out.
     */
    private WifiStatus waitUntilConnectedWithIp(String targetSsid, String wifiInterface) throws InterruptedException {
        // 12 polls with a 2500 ms sleep after each make about 30 seconds of waiting, plus the time
        // each getStatus takes. An unavailable status has a null connection, so polling continues.
        // Success needs the active connection name to equal targetSsid exactly.
        for (int i = 0; i < 12; i++) {
            WifiStatus status = getStatus();
            boolean connected = status.currentConnection() != null
                    && status.currentConnection().equals(targetSsid);
            if (connected && status.ipAddress() != null) {
                return status;
            }
            Thread.sleep(2500);
        }
        return null;
    }

    /**
     * A non-blank configured value always wins. Otherwise the first WiFi device other than
     * hotspotInterface is used. If every WiFi device is the hotspot interface,
     * defaultWifiInterface is returned, or the first WiFi device when that default is blank. For
     * example, with the hotspot on wlan0 and devices wlan0 and wlan1, wlan1 is chosen. Errors fall
     * back to defaultWifiInterface.
     */
    private String resolveClientWifiInterface() {
        if (configuredClientInterface != null && !configuredClientInterface.isBlank()) {
            return configuredClientInterface;
        }
        try {
            CommandRunner.CommandResult result = commandRunner.run(
                    List.of("/usr/bin/nmcli", "-t", "-f", "DEVICE,TYPE,STATE", "dev", "status"),
                    "wifi",
                    commandTimeoutMinutes
            );
            String fallback = defaultWifiInterface;
            for (String line : result.output()) {
                String[] parts = NmcliTerseParser.splitFields(line, 3);
                // The device listing reports WiFi radios as wifi, unlike the profile type used for
                // connections.
                if (parts.length < 2 || !"wifi".equals(parts[1])) {
                    continue;
                }
                String device = parts[0];
                if (fallback == null || fallback.isBlank()) {
                    fallback = device;
                }
                if (!device.equals(hotspotInterface)) {
                    return device;
                }
            }
            return fallback;
        } catch (Exception e) {
            log.warn("Nie udało się automatycznie wybrać interfejsu WiFi klienta, używam {}", defaultWifiInterface, e);
            return defaultWifiInterface;
        }
    }

    /**
     * Within this class, available is false only when built by unavailable(), which leaves every
     * other field null or false.
     */
    public record WifiStatus(boolean available,
                             String interfaceName,
                             String deviceState,
                             boolean hotspotActive,
                             String currentConnection,
                             String hotspotSsid,
                             String ipAddress,
                             String message) {

        static WifiStatus unavailable(String message) {
            return new WifiStatus(false, null, null, false, null, null, null, message);
        }
    }

    /**
     * signal is the parsed percentage, 0 when unparsable; security may be empty.
     */
    public record WifiNetwork(String ssid, int signal, String security) {
    }

    /**
     * state is one of idle, connecting, connected, verified or failed. Only failed carries the
     * hotspot SSID and address, and only connected and verified carry an IP.
     */
    public record WifiConnectStatus(String state, String ssid, String ipAddress, String message,
                                    String hotspotSsid, String hotspotIpAddress) {

        static WifiConnectStatus idle() {
            return new WifiConnectStatus("idle", null, null, null, null, null);
        }

        static WifiConnectStatus connecting(String ssid) {
            return new WifiConnectStatus("connecting", ssid, null, "Łączenie z WiFi", null, null);
        }

        static WifiConnectStatus connected(String ssid, String ipAddress) {
            return new WifiConnectStatus("connected", ssid, ipAddress, "Połączono z WiFi", null, null);
        }

        static WifiConnectStatus verified(String ssid, String ipAddress) {
            return new WifiConnectStatus("verified", ssid, ipAddress, "WiFi zweryfikowane — kliknij Uruchom ponownie", null, null);
        }

        static WifiConnectStatus failed(String ssid, String message, String hotspotSsid, String hotspotIpAddress) {
            return new WifiConnectStatus("failed", ssid, null, message, hotspotSsid, hotspotIpAddress);
        }
    }
}
