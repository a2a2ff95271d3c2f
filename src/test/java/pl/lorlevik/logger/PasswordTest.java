/*
 * Exercises an admin password change from end to end. Two sessions log in with the default
 * password. The change endpoint rejects a too-short new password, the default password and a wrong
 * current password. A valid change keeps the changing session and expires the other one. The
 * finally block changes the password back through PasswordService and deletes the stored hash
 * setting, so later logins again accept "changeme".
 */
package pl.lorlevik.logger;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.PasswordService;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class PasswordTest {

    @Autowired
    MockMvc mvc;
    @Autowired
    PasswordService passwordService;
    @Autowired
    SettingRepository settings;

    @Test
    void passwordChangeRefusesBadInputAndExpiresOtherSessions() throws Exception {
        MockHttpSession mine = login("changeme");
        MockHttpSession other = login("changeme");
        mvc.perform(get("/api/session").session(mine))
                .andExpect(jsonPath("$.ok").value(true))
                .andExpect(jsonPath("$.timeoutSeconds").isNumber());

        // A 7-character new password is answered with 400 and the length message.
        change(mine, "changeme", "krotkie").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Hasło musi mieć co najmniej 8 znaków"));
        // Even with surrounding spaces and upper case, this value is still refused with the
        // default-password message.
        change(mine, "changeme", "  ADMIN  ").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Nie wolno użyć domyślnego hasła"));
        // A wrong current password gets 401 rather than 400, although the new password would be
        // valid.
        change(mine, "zle-haslo", "NoweHaslo123").andExpect(status().isUnauthorized());
        try {
            change(mine, "changeme", "NoweHaslo123").andExpect(status().isOk());
            mvc.perform(get("/api/session").session(mine)).andExpect(jsonPath("$.ok").value(true));
            // The other session, opened before the change, now answers with a body containing
            // "expired", while the session that made the change stays valid.
            mvc.perform(get("/api/session").session(other)).andExpect(content().string(containsString("expired")));
            // login() asserts authenticated, so this line fails unless the new password is
            // accepted.
            login("NoweHaslo123");
        } finally {
            passwordService.changePassword("NoweHaslo123", "changeme");
            settings.deleteById("admin.password.hash");
        }
    }

    private MockHttpSession login(String password) throws Exception {
        // getSession(false) returns the session the login request created; passing it to later
        // requests keeps that login.
        return (MockHttpSession) mvc.perform(formLogin("/login").user("admin").password(password))
                .andExpect(authenticated()).andReturn().getRequest().getSession(false);
    }

    private ResultActions change(MockHttpSession session, String current, String next) throws Exception {
        // The JSON is built by concatenation, so the passwords used here must contain no quotes or
        // backslashes. The CSRF token is added because the change is a POST within a session.
        return mvc.perform(post("/api/password/change").session(session).with(csrf())
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"currentPassword\":\"" + current + "\",\"newPassword\":\"" + next + "\"}"));
    }
}
