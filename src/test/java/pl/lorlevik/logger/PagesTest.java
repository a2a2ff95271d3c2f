/*
 * Renders server-side pages through MockMvc with the full context and checks their content and
 * redirects. It covers the login page with its error text, the setup wizard that stands before "/"
 * until date and time are marked configured, the Modbus preview, and the captive-portal probe
 * paths. The setup test edits settings rows directly through SettingRepository and restores the
 * configured flag afterwards.
 */
package pl.lorlevik.logger;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.DeviceIdService;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class PagesTest {

    /**
     * Settings key whose presence ends the setup wizard; the setup test deletes it and creates it
     * again.
     */
    private static final String CONFIGURED_KEY = "setup.datetime.configured";

    @Autowired
    MockMvc mvc;
    @Autowired
    SettingRepository settings;
    @Autowired
    DeviceIdService deviceIdService;
    @Value("${app.version}")
    String version;

    @Test
    void loginPageShowsFormAndError() throws Exception {
        // An empty error parameter is enough to show the error message. The page must also carry
        // the hidden CSRF field so that the form can post.
        mvc.perform(get("/login").queryParam("error", ""))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("name=\"_csrf\"")))
                .andExpect(content().string(containsString("Nieprawidłowa nazwa użytkownika lub hasło")));
    }

    @Test
    @WithMockUser
    void setupUntilDateTimeIsConfiguredThenDashboard() throws Exception {
        // Remembers whether the flag existed, so the finally block removes it only when this test
        // created it.
        boolean wasConfigured = settings.existsById(CONFIGURED_KEY);
        try {
            settings.deleteById(CONFIGURED_KEY);
            // With no stored Wi-Fi SSID, the wizard starts at its first of five steps.
            settings.deleteById("setup.wifi.connected.ssid");
            mvc.perform(get("/")).andExpect(redirectedUrl("/setup"));
            mvc.perform(get("/setup"))
                    .andExpect(status().isOk())
                    .andExpect(content().string(containsString(deviceIdService.getDeviceId())))
                    .andExpect(content().string(containsString("krok <span>1</span> z 5")));
            // After a Wi-Fi connect and reboot the wizard goes on at date and time.
            settings.save(new Setting("setup.wifi.connected.ssid", "Siec-Testowa"));
            // With an SSID stored, step 1 shows the network name in bold and points at the
            // date-time API.
            mvc.perform(get("/setup").queryParam("step", "1"))
                    .andExpect(content().string(containsString("<b>Siec-Testowa</b>")))
                    .andExpect(content().string(containsString("/api/system/datetime")));

            // Once the flag is saved, /setup redirects back to "/". The dashboard then renders the
            // device id, the app.version value and the update status API.
            settings.save(new Setting(CONFIGURED_KEY, "true"));
            mvc.perform(get("/setup")).andExpect(redirectedUrl("/"));
            mvc.perform(get("/"))
                    .andExpect(status().isOk())
                    .andExpect(content().string(containsString(deviceIdService.getDeviceId())))
                    .andExpect(content().string(containsString(version)))
                    .andExpect(content().string(containsString("/api/update/status")));
        } finally {
            if (!wasConfigured) {
                settings.deleteById(CONFIGURED_KEY);
            }
        }
    }

    @Test
    @WithMockUser
    void modbusPreviewRenders() throws Exception {
        mvc.perform(get("/modbus-preview"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("/api/overview/devices")));
    }

    @Test
    @WithMockUser
    void captivePortalProbesGoToTheDashboard() throws Exception {
        // Each of the three probe paths must redirect to "/" for an authenticated user.
        for (String probe : new String[] {"/generate_204", "/hotspot-detect.html", "/connecttest.txt"}) {
            mvc.perform(get(probe)).andExpect(redirectedUrl("/"));
        }
    }
}
