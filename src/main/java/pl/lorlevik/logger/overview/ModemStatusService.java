/*
 * Reports the cellular modem's status by running mmcli through CommandRunner. It first lists
 * modems and takes the numeric index from the first listed line. It then queries that modem and
 * scrapes labelled fields from its text report. A missing modem or any exception yields an
 * unavailable status with a message instead of throwing.
 */
package pl.lorlevik.logger.overview;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.service.CommandRunner;

@Service
public class ModemStatusService {

  private static final Logger log = LoggerFactory.getLogger(ModemStatusService.class);

  private final CommandRunner commandRunner;

  public ModemStatusService(CommandRunner commandRunner) {
    this.commandRunner = commandRunner;
  }

  public ModemStatus read() {
    try {
      CommandRunner.CommandResult list =
          commandRunner.run(List.of("/usr/bin/mmcli", "-L"), "modem", 1L);
      // A non-zero exit or an empty listing is treated as no ModemManager or no modem.
      if (list.exitCode() != 0 || list.output().isEmpty()) {
        return ModemStatus.unavailable("Brak modemu lub ModemManager");
      }
      String first = list.output().get(0);
      String modemPath = extractModemPath(first);
      if (modemPath == null) {
        return ModemStatus.unavailable("Brak wykrytego modemu");
      }
      CommandRunner.CommandResult detail =
          commandRunner.run(List.of("/usr/bin/mmcli", "-m", modemPath), "modem", 1L);
      // Lines are joined so extractField can search the whole report as one string.
      String joined = String.join("\n", detail.output());
      return new ModemStatus(
          true,
          null,
          extractField(joined, "equipment id"),
          extractField(joined, "operator name"),
          extractField(joined, "access tech"),
          extractField(joined, "signal quality"),
          extractField(joined, "state"),
          extractField(joined, "own numbers"),
          extractField(joined, "operator id"));
    } catch (Exception e) {
      log.debug("Modem status niedostępny: {}", e.toString());
      return ModemStatus.unavailable("Modem niedostępny na tym urządzeniu");
    }
  }

  /**
   * Returns the digits right after "/Modem/": ".../Modem/3 [x] y" gives "3". A line without the
   * marker, or with no digits after it, gives null.
   */
  private static String extractModemPath(String line) {
    if (line == null) {
      return null;
    }
    int idx = line.indexOf("/Modem/");
    if (idx < 0) {
      return null;
    }
    String rest = line.substring(idx + "/Modem/".length()).trim();
    int end = 0;
    while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
      end++;
    }
    return end == 0 ? null : rest.substring(0, end);
  }

  /**
   * Finds the first case-insensitive occurrence of the label as a substring, then takes the text
   * after the next colon up to the end of that line. "|" characters are stripped, so "  | state:
   * registered" gives "registered". A value that is blank after the colon gives null.
   */
  private static String extractField(String text, String label) {
    if (text == null) {
      return null;
    }
    String lower = text.toLowerCase(Locale.ROOT);
    String needle = label.toLowerCase(Locale.ROOT);
    int idx = lower.indexOf(needle);
    if (idx < 0) {
      return null;
    }
    int colon = text.indexOf(':', idx);
    if (colon < 0) {
      return null;
    }
    String value = text.substring(colon + 1).split("\n")[0].trim();
    return value.isEmpty() ? null : value.replace("|", "").trim();
  }

  public record ModemStatus(
      boolean available,
      String message,
      String imei,
      String operator,
      String accessTech,
      String signalQuality,
      String state,
      String simNumber,
      String operatorId) {

    /**
     * Carries only the message. Every detail field is null and available is false.
     */
    public static ModemStatus unavailable(String message) {
      return new ModemStatus(
          false, message, null, null, null, null, null, null, null);
    }
  }
}
