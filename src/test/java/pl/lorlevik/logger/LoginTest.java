/*
 * Checks web access through MockMvc against the full application context under the "test" profile.
 * The health endpoint answers without a login. A protected API redirects an anonymous caller. Form
 * login as admin succeeds only with the default password.
 */
package pl.lorlevik.logger;

import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class LoginTest {

    @Autowired
    MockMvc mvc;

    @Test
    void healthAnswersWithoutLogin() throws Exception {
        // /health needs no session. The device id must be a run of one or more non-whitespace
        // characters, so an empty or blank id fails the pattern.
        mvc.perform(get("/health"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("UP"))
                .andExpect(jsonPath("$.deviceId").value(matchesPattern("\\S+")));
    }

    @Test
    void defaultPasswordLogsInAndWrongPasswordDoesNot() throws Exception {
        // Sent before any login and with no session, so any 3xx answer shows that the API refuses
        // anonymous callers.
        mvc.perform(get("/api/session")).andExpect(status().is3xxRedirection());
        // The default password "changeme" authenticates and lands on "/".
        mvc.perform(formLogin("/login").user("admin").password("changeme"))
                .andExpect(authenticated())
                .andExpect(redirectedUrl("/"));
        // Any other password stays unauthenticated and goes back to the login page with the error
        // flag, whose rendering PagesTest checks.
        mvc.perform(formLogin("/login").user("admin").password("zle-haslo"))
                .andExpect(unauthenticated())
                .andExpect(redirectedUrl("/login?error"));
    }
}
