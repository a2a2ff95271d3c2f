/*
 * REST endpoints under /api/network for reading and changing the IP settings of "eth", "wifi" or a
 * named interface through NetworkService. The fixed routes and the by-name route all lead into
 * setInterfaceConfig. It rejects Wi-Fi targets without a configurable profile and validates manual
 * settings. It then calls NetworkService.setConfig and maps the boolean result to 200 or 500.
 */
package pl.lorlevik.logger.controller;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.service.NetworkService;

@RestController
@RequestMapping("/api/network")
public class NetworkController {

    private static final Pattern IPV4 = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

    private final NetworkService networkService;

    public NetworkController(NetworkService networkService) {
        this.networkService = networkService;
    }

    @GetMapping("/eth")
    public NetworkService.NetworkConfig getConfig() {
        return networkService.getConfig("eth");
    }

    @PostMapping("/eth")
    public ResponseEntity<Map<String, String>> setConfig(@RequestBody SetConfigRequest request) {
        return setInterfaceConfig("eth", request);
    }

    @GetMapping("/wifi")
    public NetworkService.NetworkConfig getWifiConfig() {
        return networkService.getConfig("wifi");
    }

    @PostMapping("/wifi")
    public ResponseEntity<Map<String, String>> setWifiConfig(@RequestBody SetConfigRequest request) {
        return setInterfaceConfig("wifi", request);
    }

    @GetMapping("/interfaces")
    public List<NetworkService.NetworkInterfaceInfo> interfaces() {
        return networkService.listInterfaces();
    }

    @GetMapping("/interface/{name}")
    public NetworkService.NetworkConfig getInterfaceConfig(@PathVariable("name") String name) {
        return networkService.getConfig(name);
    }

    @PostMapping("/interface/{name}")
    public ResponseEntity<Map<String, String>> setInterfaceConfigByName(
            @PathVariable("name") String name,
            @RequestBody SetConfigRequest request) {
        return setInterfaceConfig(name, request);
    }

    private ResponseEntity<Map<String, String>> setInterfaceConfig(String target, SetConfigRequest request) {
        // This check runs before the method is validated, so even a valid request gets 400 until
        // the Wi-Fi target has a configurable profile.
        if (networkService.isWifiTarget(target) && !networkService.hasConfigurableProfile(target)) {
            return ResponseEntity.badRequest().body(Map.of(
                    "error", "Najpierw połącz urządzenie z docelową siecią WiFi. Adres 192.168.1.254 należy do hotspotu konfiguracyjnego."));
        }

        // The method is compared case-sensitively: only an exact "manual" or "auto" passes, and a
        // null method falls through to the invalid-mode 400.
        if ("manual".equals(request.method())) {
            if (request.address() == null || request.address().isBlank()) {
                return ResponseEntity.badRequest().body(Map.of("error", "Podaj adres IP"));
            }
            if (!isIpv4(request.address())) {
                return ResponseEntity.badRequest().body(Map.of("error", "Podaj poprawny adres IPv4"));
            }
            if (request.prefix() < 1 || request.prefix() > 32) {
                return ResponseEntity.badRequest().body(Map.of("error", "Podaj poprawną maskę sieci"));
            }
            if (request.gateway() != null && !request.gateway().isBlank() && !isIpv4(request.gateway())) {
                return ResponseEntity.badRequest().body(Map.of("error", "Podaj poprawny adres bramy"));
            }
            if (request.dns() != null && !request.dns().isBlank()) {
                for (String server : request.dns().split(",")) {
                    if (!isIpv4(server.trim())) {
                        return ResponseEntity.badRequest().body(Map.of("error", "Podaj poprawne adresy DNS"));
                    }
                }
            }
        } else if (!"auto".equals(request.method())) {
            return ResponseEntity.badRequest().body(Map.of("error", "Nieprawidłowy tryb adresowania"));
        }

        boolean ok = networkService.setConfig(
                target,
                request.method(),
                request.address(),
                request.prefix() > 0 ? request.prefix() : 24,
                request.gateway(),
                request.dns()
        );
        return ok
                ? ResponseEntity.ok(Map.of("status", "ok"))
                : ResponseEntity.internalServerError().body(Map.of("error", "Nie udało się zastosować konfiguracji"));
    }

    private boolean isIpv4(String value) {
        return value != null && IPV4.matcher(value.trim()).matches();
    }

    public record SetConfigRequest(String method, String address, int prefix, String gateway, String dns) {}
}
