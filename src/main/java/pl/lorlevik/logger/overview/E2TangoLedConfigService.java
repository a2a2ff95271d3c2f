/*
 * Stores labels for e2TANGO LED bits as a JSON list in one setting row and falls back to a
 * built-in default list. save validates and then writes, get reads and validates again, and reset
 * deletes the row so get returns the defaults. Validation trims labels, enforces lengths, lamp
 * count and bit range, and turns blank colour labels into null.
 */
package pl.lorlevik.logger.overview;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

/**
 * Etykiety lampek LED przekaźnika e2TANGO przypisane do bitów, przechowywane
 * w ustawieniach; brak ustawienia lub błędna zawartość = {@link #DEFAULTS}.
 */
@Service
public class E2TangoLedConfigService {

    public static final String SETTING_KEY = "e2tango.leds";

    /**
     * Limits the list size; MAX_LABEL_LENGTH applies after trimming to the main label and to each
     * colour label.
     */
    static final int MAX_LAMPS = 32;
    static final int MAX_LABEL_LENGTH = 40;

    /** {@code bit} = numer bitu lampki (0–15). */
    public record LedLamp(String label, int bit, String labelRed, String labelGreen, String labelYellow) {
        public LedLamp(String label, int bit) {
            this(label, bit, null, null, null);
        }
    }

    private static final List<LedLamp> DEFAULTS = List.of(
            new LedLamp("I>T / I>>T", 0),
            new LedLamp("U>T/U>>T/U<T", 1),
            new LedLamp("f>T", 2),
            new LedLamp("f<T", 3),
            new LedLamp("df/dt", 4),
            new LedLamp("Q1 TRIP", 5),
            new LedLamp("Uszk. pom. 400V", 6),
            new LedLamp("UDC<22V", 7),
            new LedLamp("Blok. zał. RDM", 8),
            new LedLamp("RN Q1", 9),
            new LedLamp("AL", 10),
            new LedLamp("UP", 11),
            new LedLamp("AW", 12));

    private final SettingRepository settingRepository;
    private final ObjectMapper mapper = new ObjectMapper();

    public E2TangoLedConfigService(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }

    /**
     * A missing or blank setting, or stored JSON that fails to parse or validate, yields DEFAULTS.
     */
    public List<LedLamp> get() {
        return settingRepository.findById(SETTING_KEY)
                .map(Setting::getValue)
                .filter(v -> v != null && !v.isBlank())
                .map(this::parse)
                .orElse(DEFAULTS);
    }

    /**
     * Validation runs before the write, so an invalid list throws IllegalArgumentException and
     * leaves the stored value as it was; a serialization error is wrapped in
     * IllegalStateException.
     */
    public List<LedLamp> save(List<LedLamp> lamps) {
        List<LedLamp> clean = validate(lamps);
        try {
            settingRepository.save(new Setting(SETTING_KEY, mapper.writeValueAsString(clean)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return clean;
    }

    public List<LedLamp> reset() {
        settingRepository.deleteById(SETTING_KEY);
        return DEFAULTS;
    }

    /**
     * An empty list is allowed; saved, it is stored as "[]", which is not blank, so get then
     * returns an empty list, not the defaults. Duplicate bit numbers are kept as given.
     */
    static List<LedLamp> validate(List<LedLamp> lamps) {
        if (lamps == null || lamps.size() > MAX_LAMPS) {
            throw new IllegalArgumentException("Dozwolone od 0 do " + MAX_LAMPS + " lampek");
        }
        List<LedLamp> clean = new ArrayList<>();
        for (LedLamp lamp : lamps) {
            // A null lamp counts as an empty label and is rejected here, so lamp.bit() below is
            // never read on null.
            String label = lamp == null || lamp.label() == null ? "" : lamp.label().trim();
            if (label.isEmpty() || label.length() > MAX_LABEL_LENGTH) {
                throw new IllegalArgumentException("Etykieta lampki: 1–" + MAX_LABEL_LENGTH + " znaków");
            }
            if (lamp.bit() < 0 || lamp.bit() > 15) {
                throw new IllegalArgumentException("Numer bitu lampki musi być w zakresie 0–15");
            }
            // Example: label " AL " with labelRed " " is stored as "AL" with labelRed null.
            clean.add(new LedLamp(label, lamp.bit(),
                    optionalLabel(lamp.labelRed()),
                    optionalLabel(lamp.labelGreen()),
                    optionalLabel(lamp.labelYellow())));
        }
        return clean;
    }

    private static String optionalLabel(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() > MAX_LABEL_LENGTH) {
            throw new IllegalArgumentException("Etykieta lampki: 1–" + MAX_LABEL_LENGTH + " znaków");
        }
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Catches every exception, validation failures included, so bad stored content falls back to
     * DEFAULTS without an error.
     */
    private List<LedLamp> parse(String json) {
        try {
            return validate(mapper.readValue(json, new TypeReference<List<LedLamp>>() {
            }));
        } catch (Exception e) {
            return DEFAULTS;
        }
    }
}
