/*
 * Reports whether time setup has been done and the host's current time zone, and applies time
 * zone, NTP and manual time settings through a privileged host script. configure validates every
 * argument first, then either runs the script or, when host commands are disabled, skips it. In
 * both cases it finishes by storing the setup flag that isConfigured checks, and the flag is
 * stored only after a successful run.
 */
package pl.lorlevik.logger.service;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

/**
 * Ustawianie strefy czasowej, NTP i ręcznego czasu przez polecenie
 * {@code set-time-config}:
 * {@code <mode> <timezone> <ntp-server|-> <date> <time>}.
 */
@Service
public class DateTimeService {

    private static final Logger log = LoggerFactory.getLogger(DateTimeService.class);
    /**
     * Only the presence of this setting is checked; its stored value is never read.
     */
    private static final String CONFIGURED_KEY = "setup.datetime.configured";
    /**
     * NTP_HOST accepts dot-separated labels of letters, digits and hyphens, each 1–63 characters
     * long and starting and ending with a letter or digit, up to 253 characters in total; NTP_IPV4
     * accepts four dotted numbers, each from 0 to 255.
     */
    private static final Pattern NTP_HOST = Pattern.compile("^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");
    private static final Pattern NTP_IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");

    private final CommandRunner commandRunner;
    private final SettingRepository settingRepository;
    /**
     * Applies to the set-time-config run only; the time zone query uses a fixed timeout of 1.
     */
    private final long commandTimeoutMinutes;

    public DateTimeService(CommandRunner commandRunner,
                           SettingRepository settingRepository,
                           @Value("${wifi.command.timeout-minutes:2}") long commandTimeoutMinutes) {
        this.commandRunner = commandRunner;
        this.settingRepository = settingRepository;
        this.commandTimeoutMinutes = commandTimeoutMinutes;
    }

    public boolean isConfigured() {
        return settingRepository.existsById(CONFIGURED_KEY);
    }

    /** Aktualna strefa czasowa systemu hosta. */
    public String getCurrentTimezone() {
        // Without host commands the JVM default zone is returned; with them, a failed, empty or
        // throwing timedatectl call falls back to "Europe/Warsaw".
        if (!commandRunner.hostCommandsEnabled()) {
            return ZoneId.systemDefault().getId();
        }
        try {
            CommandRunner.CommandResult r = commandRunner.run(
                    List.of("/usr/bin/timedatectl", "show", "--property=Timezone", "--value"),
                    "datetime", 1);
            if (r.exitCode() != 0 || r.output().isEmpty()) {
                return "Europe/Warsaw";
            }
            String tz = r.output().get(0).trim();
            return tz.isEmpty() ? "Europe/Warsaw" : tz;
        } catch (Exception e) {
            return "Europe/Warsaw";
        }
    }

    /**
     * @param mode     "ntp" lub "manual"
     * @param timezone strefa czasowa (może być pusta)
     * @param ntpServer nazwa hosta lub adres IPv4 serwera NTP, albo "default" / "-"
     * @param date     format YYYY-MM-DD (walidowana tylko w trybie manual)
     * @param time     format HH:MM lub HH:MM:SS (walidowany tylko w trybie manual)
     */
    public void configure(String mode, String timezone, String ntpServer, String date, String time) {
        if (!"ntp".equals(mode) && !"manual".equals(mode)) {
            throw new IllegalArgumentException("Nieprawidłowy tryb: " + mode);
        }
        // "Europe/Warsaw" and "Etc/GMT+2" pass; a value starting with "." or "/" does not, because
        // the first segment allows only letters and underscores.
        if (timezone != null && !timezone.isBlank() && !timezone.matches("[A-Za-z_]+(/[A-Za-z_+\\-0-9]+)*")) {
            throw new IllegalArgumentException("Nieprawidłowa strefa czasowa");
        }
        if ("manual".equals(mode)) {
            if (date != null && !date.isBlank()) {
                // A malformed date or time throws DateTimeParseException, a RuntimeException, from
                // these parse calls.
                LocalDate.parse(date); // waliduje format
            }
            if (time != null && !time.isBlank()) {
                // A five-character "12:30" is parsed as "12:30:00", so both HH:MM and HH:MM:SS are
                // accepted.
                LocalTime.parse(time.length() == 5 ? time + ":00" : time);
            }
        }
        // A null or blank server becomes "default"; "default" and "-" skip the host and IPv4
        // check.
        String ntpArg = ntpServer == null || ntpServer.isBlank() ? "default" : ntpServer.trim();
        if (!"default".equals(ntpArg) && !"-".equals(ntpArg) && !isValidNtpServer(ntpArg)) {
            throw new IllegalArgumentException("Nieprawidłowy serwer NTP");
        }

        // Null date and time become "-" and a null zone becomes an empty string, so the script
        // always receives exactly five positional arguments.
        String tz = timezone == null ? "" : timezone.trim();
        String d = date == null ? "-" : date.trim();
        String t = time == null ? "-" : time.trim();

        if (!commandRunner.hostCommandsEnabled()) {
            settingRepository.save(new Setting(CONFIGURED_KEY, "true"));
            log.info("Pominięto set-time-config (brak komend hosta); setup czasu oznaczony jako gotowy");
            return;
        }
        CommandRunner.CommandResult result;
        try {
            // The arguments are passed as separate list items, not as one shell string; the checks
            // above limit what each one may contain.
            result = commandRunner.run(
                    List.of("sudo", "/opt/lorlevik-logger/bin/set-time-config", mode, tz, ntpArg, d, t),
                    "datetime",
                    commandTimeoutMinutes);
        } catch (Exception e) {
            throw new RuntimeException("Błąd wykonania polecenia systemowego", e);
        }
        if (result.exitCode() != 0) {
            log.error("set-time-config nie powiodło się (kod {}): {}", result.exitCode(), result.output());
            throw new RuntimeException("Konfiguracja czasu systemowego nie powiodła się");
        }
        settingRepository.save(new Setting(CONFIGURED_KEY, "true"));
        log.info("Skonfigurowano czas: mode={} tz={} ntp={}", mode, tz, ntpArg);
    }

    /**
     * Slashes, backslashes, spaces, line breaks, "=" and "#" are rejected before the patterns run,
     * so such a value can never reach the script.
     */
    static boolean isValidNtpServer(String value) {
        if (value == null || value.isBlank() || value.contains("/") || value.contains("\\")
                || value.contains(" ") || value.contains("\n") || value.contains("\r")
                || value.contains("=") || value.contains("#")) {
            return false;
        }
        return NTP_HOST.matcher(value).matches() || NTP_IPV4.matcher(value).matches();
    }
}
