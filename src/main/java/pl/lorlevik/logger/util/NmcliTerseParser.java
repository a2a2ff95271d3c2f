package pl.lorlevik.logger.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parsowanie wyjścia {@code nmcli -t} (pola rozdzielone ':', z ucieczką {@code \:} i {@code \\}). */
public final class NmcliTerseParser {

    private NmcliTerseParser() {
    }

    /** nmcli wypisuje "--" dla pustej wartości. */
    public static String blankIfNmcliDash(String value) {
        return value == null || "--".equals(value.trim()) ? "" : value;
    }

    public static String defaultIfBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /** Linie {@code klucz:wartość}, dzielone na pierwszym ':'; linie bez ':' są pomijane. */
    public static Map<String, String> parseKeyValueLines(List<String> lines) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                result.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return result;
    }

    /**
     * Dzieli linię na co najwyżej {@code limit} pól na nieucieczonych ':'; ostatnie pole dostaje
     * resztę linii. Sekwencje {@code \:} i {@code \\} są zamieniane na ':' i '\'.
     */
    public static String[] splitFields(String line, int limit) {
        List<String> fields = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                current.append(line.charAt(++i));
            } else if (c == ':' && fields.size() < limit - 1) {
                fields.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        fields.add(current.toString());
        return fields.toArray(String[]::new);
    }
}
