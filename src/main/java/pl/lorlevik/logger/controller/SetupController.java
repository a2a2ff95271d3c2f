/*
 * Renders the first-run "setup" view until date/time has been configured, and redirects to / after
 * that. The requested step is first adjusted to the password state, then overridden by a one-shot
 * WiFi flag kept in the settings repository. The model is then filled with device identity,
 * timezone, both network configurations, the version and the two front-end URLs.
 */
package pl.lorlevik.logger.controller;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.DateTimeService;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.NetworkService;
import pl.lorlevik.logger.service.PasswordService;

@Controller
public class SetupController {

    private final PasswordService passwordService;
    private final DateTimeService dateTimeService;
    private final DeviceIdService deviceIdService;
    private final NetworkService networkService;
    private final SettingRepository settingRepository;
    /**
     * These three values come from the app.version, lorlevik.auth-front-url and
     * lorlevik.claim-front-url properties injected through the constructor.
     */
    private final String appVersion;
    private final String authFrontUrl;
    private final String claimFrontUrl;

    public SetupController(PasswordService passwordService,
                           DateTimeService dateTimeService,
                           DeviceIdService deviceIdService,
                           NetworkService networkService,
                           SettingRepository settingRepository,
                           @Value("${app.version}") String appVersion,
                           @Value("${lorlevik.auth-front-url}") String authFrontUrl,
                           @Value("${lorlevik.claim-front-url}") String claimFrontUrl) {
        this.passwordService = passwordService;
        this.dateTimeService = dateTimeService;
        this.deviceIdService = deviceIdService;
        this.networkService = networkService;
        this.settingRepository = settingRepository;
        this.appVersion = appVersion;
        this.authFrontUrl = authFrontUrl;
        this.claimFrontUrl = claimFrontUrl;
    }

    @GetMapping("/setup")
    public String setup(Model model,
                         @RequestParam(name = "step", defaultValue = "1") int step) {
        // A configured date/time marks setup as finished, so the wizard cannot be reopened
        // afterwards.
        if (dateTimeService.isConfigured()) {
            return "redirect:/";
        }

        // Examples: step=4 with the default password becomes 2; step=2 with a changed password
        // becomes 3; step=1 is left unchanged in both cases.
        boolean mustChangePwd = !passwordService.isPasswordChanged();
        // Dopasuj krok do stanu: bez zmiany hasła nie da się przejść dalej
        // niż krok 2, a po zmianie hasła krok 2 jest pomijany.
        if (mustChangePwd && step >= 3) step = 2;
        if (!mustChangePwd && step == 2) step = 3;

        // Zapamiętany SSID podłączonej sieci WiFi przenosi od razu do kroku 5.
        String wifiConnectedSsid = settingRepository.findById("setup.wifi.connected.ssid")
            .map(Setting::getValue).orElse(null);
        // This override runs after the password adjustment, so step 5 wins even while the password
        // is still the default.
        if (wifiConnectedSsid != null) {
            // flaga jest jednorazowa
            settingRepository.deleteById("setup.wifi.connected.ssid");
            step = 5;
        }

        model.addAttribute("version", appVersion);
        model.addAttribute("deviceId", deviceIdService.getDeviceId());
        model.addAttribute("mdnsHost", deviceIdService.getMdnsHost());
        model.addAttribute("mustChangePassword", mustChangePwd);
        model.addAttribute("currentTimezone", dateTimeService.getCurrentTimezone());
        model.addAttribute("setupStep", step);
        model.addAttribute("wifiConnectedSsid", wifiConnectedSsid);
        // Both the ethernet and the WiFi configuration are read on every render, whatever the
        // current step.
        model.addAttribute("ethConfig", networkService.getConfig("eth"));
        model.addAttribute("wifiConfig", networkService.getConfig("wifi"));
        model.addAttribute("authFrontUrl", authFrontUrl);
        model.addAttribute("claimFrontUrl", claimFrontUrl);
        return "setup";
    }
}
