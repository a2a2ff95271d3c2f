package pl.lorlevik.logger.util;

import java.util.Locale;

/** Rozpoznaje system operacyjny, na którym działa aplikacja. */
public final class HostOs {

    private HostOs() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
