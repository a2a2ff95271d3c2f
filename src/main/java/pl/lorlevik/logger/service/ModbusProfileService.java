/*
 * Loads device register profiles from every JSON file in a classpath folder, and a canonical
 * parameter list from one JSON file, turning both into immutable lists of records. `profiles()`
 * finds the matching resources, sorts them by filename with null names last, and maps each through
 * Jackson in `readProfile`. `canonicalParameters()` walks the "parameters" array by hand so it can
 * skip bad entries and resolve labels. Both methods reread the resources on every call, log a
 * warning on any failure and return an empty list instead of throwing.
 */
package pl.lorlevik.logger.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service
public class ModbusProfileService {

    private static final Logger log = LoggerFactory.getLogger(ModbusProfileService.class);
    private static final String PROFILE_PATTERN = "classpath:/modbus-profiles/*.json";
    private static final String CANONICAL_RESOURCE = "classpath:/modbus-canonical/lorlevik-parameters-v1.json";

    private final ResourcePatternResolver resourcePatternResolver;
    private final ObjectMapper objectMapper;

    public ModbusProfileService(ResourcePatternResolver resourcePatternResolver, ObjectMapper objectMapper) {
        this.resourcePatternResolver = resourcePatternResolver;
        this.objectMapper = objectMapper;
    }

    public List<ModbusProfile> profiles() {
        try {
            Resource[] resources = resourcePatternResolver.getResources(PROFILE_PATTERN);
            // `readProfile` throws `IllegalStateException` for an unreadable file, and that
            // exception leaves the stream into the catch below, so one failing file empties the
            // whole result rather than being skipped. Sorting by filename gives a stable order
            // across calls.
            return Arrays.stream(resources)
                    .sorted(Comparator.comparing(Resource::getFilename, Comparator.nullsLast(String::compareTo)))
                    .map(this::readProfile)
                    .toList();
        } catch (Exception e) {
            log.warn("Nie udało się wczytać profili Modbus", e);
            return List.of();
        }
    }

    public List<CanonicalParameter> canonicalParameters() {
        try {
            Resource resource = resourcePatternResolver.getResource(CANONICAL_RESOURCE);
            try (InputStream inputStream = resource.getInputStream()) {
                JsonNode root = objectMapper.readTree(inputStream);
                JsonNode arr = root.path("parameters");
                // A missing or non-array "parameters" node yields an empty list without logging,
                // unlike a read or parse failure.
                if (!arr.isArray()) {
                    return List.of();
                }
                List<CanonicalParameter> result = new ArrayList<>();
                for (JsonNode n : arr) {
                    String key = text(n, "key");
                    // Entries whose key is absent, not a JSON string, or blank are dropped
                    // silently.
                    if (key == null) {
                        continue;
                    }
                    JsonNode labelNode = n.path("label");
                    // A plain string label is used as is, untrimmed. An object label takes "pl",
                    // then "en", then the key. For example, {"en":"Power"} with key "p" gives
                    // "Power", and an empty object gives "p".
                    String label = labelNode.isTextual()
                            ? labelNode.asText()
                            : firstNonBlank(text(labelNode, "pl"), text(labelNode, "en"), key);
                    result.add(new CanonicalParameter(
                            key,
                            label,
                            text(n, "unit"),
                            text(n, "category"),
                            text(n, "dataKind")
                    ));
                }
                // Returns an unmodifiable copy, so callers cannot change the list.
                return List.copyOf(result);
            }
        } catch (Exception e) {
            log.warn("Nie udało się wczytać kanonicznej mapy parametrów", e);
            return List.of();
        }
    }

    private ModbusProfile readProfile(Resource resource) {
        try {
            try (InputStream inputStream = resource.getInputStream()) {
                return objectMapper.readValue(inputStream, ModbusProfile.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Nie udało się wczytać profilu " + resource.getFilename(), e);
        }
    }

    /**
     * Returns the trimmed text of a string field, or null when the node or field is absent, the
     * field is not a string, or it is blank. A numeric field such as 5 gives null, not "5".
     */
    private static String text(JsonNode node, String field) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        JsonNode v = node.path(field);
        if (!v.isTextual()) {
            return null;
        }
        String s = v.asText();
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * Returns the first value that is neither null nor blank, unchanged. In the label lookup the
     * key is never null, so the result is never null there.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    public record CanonicalParameter(
            String key,
            String label,
            String unit,
            String category,
            String dataKind
    ) {
    }

    public record ModbusProfile(
            String id,
            String manufacturer,
            String model,
            String description,
            String canonicalMap,
            Boolean rawAddress,
            Integer functionCode,
            String wordOrder,
            String sourceDocument,
            List<RegisterDefinition> registers,
            Boolean invalidSentinels
    ) {
        /**
         * Lets a profile be built without `invalidSentinels`, which is then left null.
         */
        public ModbusProfile(
                String id,
                String manufacturer,
                String model,
                String description,
                String canonicalMap,
                Boolean rawAddress,
                Integer functionCode,
                String wordOrder,
                String sourceDocument,
                List<RegisterDefinition> registers
        ) {
            this(id, manufacturer, model, description, canonicalMap, rawAddress, functionCode, wordOrder, sourceDocument, registers, null);
        }
    }

    public record RegisterDefinition(
            String key,
            String label,
            String address,
            String type,
            String scale,
            String unit,
            String access,
            String vendorName,
            String wordOrder,
            Integer functionCode,
            String notes
    ) {
    }
}
