/*
 * Keeps the administrator password as an encoder hash, both in the in-memory user store that login
 * checks and in the settings table under one key, and lets the user change it. At startup a stored
 * hash replaces the configured password; a change checks the current password against the hash,
 * writes the new hash to memory and the database, and expires the user's other sessions.
 */
package pl.lorlevik.logger.service;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

/** Przechowuje has\u0142o administratora jako hash i obs\u0142uguje jego zmian\u0119. */
@Service
public class PasswordService {

    private static final Logger log = LoggerFactory.getLogger(PasswordService.class);
    /**
     * Settings key of the stored hash; its presence at startup is what sets passwordChanged.
     */
    private static final String PASSWORD_KEY = "admin.password.hash";

    private final InMemoryUserDetailsManager userDetailsManager;
    private final PasswordEncoder passwordEncoder;
    private final SettingRepository settingRepository;
    private final SessionRegistry sessionRegistry;
    private final String username;

    /**
     * Starts false and becomes true once a stored hash is loaded or a change succeeds; it never
     * goes back to false. Volatile so request threads see the value written at startup or by
     * another request.
     */
    private volatile boolean passwordChanged = false;

    public PasswordService(
            InMemoryUserDetailsManager userDetailsManager,
            PasswordEncoder passwordEncoder,
            SettingRepository settingRepository,
            SessionRegistry sessionRegistry,
            @Value("${spring.security.user.name:admin}") String username) {
        this.userDetailsManager = userDetailsManager;
        this.passwordEncoder = passwordEncoder;
        this.settingRepository = settingRepository;
        this.sessionRegistry = sessionRegistry;
        this.username = username;
    }

    @PostConstruct
    public void init() {
        // The stored value is already a hash, so it is set as the password as it is, without
        // encoding.
        settingRepository.findById(PASSWORD_KEY).ifPresent(setting -> {
            userDetailsManager.updateUser(User.withUsername(username)
                    .password(setting.getValue())
                    .roles("USER").build());
            passwordChanged = true;
            log.info("Wczytano has\u0142o z bazy danych");
        });
    }

    public boolean isPasswordChanged() {
        return passwordChanged;
    }

    public boolean changePassword(String currentPassword, String newPassword) {
        // Passing null keeps no session, so every session of the user, the caller's included, is
        // expired after a successful change.
        return changePassword(currentPassword, newPassword, null);
    }

    /**
     * Zmienia has\u0142o i wylogowuje wszystkie pozosta\u0142e sesje (sesja, kt\u00f3ra
     * zmieni\u0142a has\u0142o, pozostaje zalogowana).
     */
    public boolean changePassword(String currentPassword, String newPassword, String keepSessionId) {
        UserDetails user = userDetailsManager.loadUserByUsername(username);
        // A wrong current password returns false and changes nothing.
        if (!passwordEncoder.matches(currentPassword, user.getPassword())) {
            return false;
        }
        String newHash = passwordEncoder.encode(newPassword);
        // The in-memory user is updated before the database write, so if save throws, logins
        // already use the new hash while the flag stays unchanged.
        userDetailsManager.updateUser(User.withUsername(username)
                .password(newHash)
                .roles("USER").build());
        settingRepository.save(new Setting(PASSWORD_KEY, newHash));
        passwordChanged = true;
        expireOtherSessions(keepSessionId);
        return true;
    }

    /**
     * Wylogowuje wszystkie aktywne sesje logowania poza tą, której id podano.
     */
    private void expireOtherSessions(String keepSessionId) {
        // Only principals that are UserDetails with the configured username are touched; other
        // principals are skipped.
        for (Object principal : sessionRegistry.getAllPrincipals()) {
            if (principal instanceof UserDetails details
                    && username.equals(details.getUsername())) {
                // The false argument leaves out sessions that are already expired.
                for (SessionInformation info : sessionRegistry.getAllSessions(principal, false)) {
                    if (keepSessionId != null && keepSessionId.equals(info.getSessionId())) {
                        continue;
                    }
                    info.expireNow();
                }
            }
        }
    }
}
