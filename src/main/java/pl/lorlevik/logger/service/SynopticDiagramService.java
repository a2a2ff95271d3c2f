/*
 * Keeps one synoptic diagram as JSON in the settings repository, together with rows for the last
 * cloud revision, a pending local change, a recorded conflict and an updatedAt timestamp that
 * serves as the panel's version. Local edits go through save and reset. Both require the caller's
 * version to match, then mark the change pending and publish LocalChangeEvent. Cloud sync reads
 * pendingChange, syncedRevision and localGeneration, then reports back through markPushed,
 * markConflict, applyFromCloud or replaceWithCloud. Every public method that writes state is
 * synchronized on the instance. The in-memory generation counter starts at zero on each start.
 */
package pl.lorlevik.logger.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;

@Service
public class SynopticDiagramService {

    /**
     * Lokalnie wykonana zmiana (zapis lub reset) — publikowana po oznaczeniu pending,
     * żeby zmianę można było wypchnąć do cloud natychmiast.
     */
    public record LocalChangeEvent() {
    }

    /**
     * Keys of the setting rows. The pending row holds a PendingChange name, the revision and
     * conflict rows hold decimal longs, and the updatedAt row holds an Instant string.
     */
    static final String SETTING_KEY = "synoptic.diagram";
    static final String REVISION_KEY = "synoptic.diagram.revision";
    static final String PENDING_KEY = "synoptic.diagram.pending";
    static final String CONFLICT_KEY = "synoptic.diagram.conflict";
    static final String UPDATED_AT_KEY = "synoptic.diagram.updatedAt";
    /**
     * Version reported when no updatedAt row exists, so a panel that loaded before any save must
     * send this value back.
     */
    static final String NO_VERSION = "0";

    /**
     * Limit on the serialized JSON length, counted in chars and checked in store after
     * serialization.
     */
    static final int MAX_JSON_CHARS = 512 * 1024; // 512 KB
    static final int MAX_NODES = 1000;
    static final int MAX_LINKS = 2000;

    private final SettingRepository settingRepository;
    private final ObjectMapper objectMapper;
    private final ApplicationEventPublisher events;
    /**
     * Bumped on every local change and on replaceWithCloud. A push reads it before uploading, so
     * markPushed can tell whether the state changed while the upload was in flight. It is not
     * persisted.
     */
    private final AtomicLong localGeneration = new AtomicLong();

    public SynopticDiagramService(
            SettingRepository settingRepository,
            ObjectMapper objectMapper,
            ApplicationEventPublisher events
    ) {
        this.settingRepository = settingRepository;
        this.objectMapper = objectMapper;
        this.events = events;
    }

    /**
     * Empty when the row is missing, blank, not valid JSON or not a JSON object.
     */
    public Optional<JsonNode> load() {
        return read(SETTING_KEY).flatMap(this::parse);
    }

    public String version() {
        return read(UPDATED_AT_KEY).orElse(NO_VERSION);
    }

    /**
     * A stale base version is rejected before validation, and a validation failure throws before
     * the pending row is written.
     */
    public synchronized JsonNode save(JsonNode diagram, String baseVersion) {
        requireVersion(baseVersion);
        store(diagram);
        markPending(PendingChange.SAVE);
        return diagram;
    }

    /**
     * Deletes the diagram row, advances the version and marks DELETE as pending, overwriting any
     * earlier pending SAVE.
     */
    public synchronized void reset(String baseVersion) {
        requireVersion(baseVersion);
        settingRepository.deleteById(SETTING_KEY);
        touch();
        markPending(PendingChange.DELETE);
    }

    /** Zmiana lokalna wciąż czeka na wypchnięcie do cloud. */
    public Optional<PendingChange> pendingChange() {
        return read(PENDING_KEY).flatMap(value -> {
            try {
                return Optional.of(PendingChange.valueOf(value));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        });
    }

    /** Ostatnia rewizja zsynchronizowana z cloud. */
    public Optional<Long> syncedRevision() {
        return readLong(REVISION_KEY);
    }

    /** Rewizja cloud zapisana przy konflikcie (-1, gdy nieznana). */
    public Optional<Long> conflictRevision() {
        return readLong(CONFLICT_KEY);
    }

    public long localGeneration() {
        return localGeneration.get();
    }

    /** Wysłaliśmy stan oznaczony [generation]; pending zdejmujemy tylko jeśli nikt po drodze nie zmienił. */
    public synchronized void markPushed(long generation, Long revision) {
        writeRevision(revision);
        if (localGeneration.get() == generation) {
            settingRepository.deleteById(PENDING_KEY);
        }
    }

    /** Zapisuje konflikt rewizji; -1, gdy cloud nie podał rewizji. */
    public synchronized void markConflict(Long cloudRevision) {
        // The row stays until replaceWithCloud removes it.
        settingRepository.save(new Setting(
                CONFLICT_KEY,
                cloudRevision == null ? "-1" : cloudRevision.toString()));
    }

    /**
     * Przyjmuje stan z cloud, o ile nie czeka zaległa zmiana lokalna.
     *
     * @return {@code true}, gdy stan lokalny rzeczywiście się zmienił.
     */
    public synchronized boolean applyFromCloud(JsonNode diagram, Long revision) {
        // A waiting local change wins: the cloud state is ignored and neither the diagram nor the
        // revision is touched.
        if (pendingChange().isPresent()) {
            return false;
        }
        return replace(diagram, revision);
    }

    /** Nadpisuje stan lokalny stanem z cloud, porzucając zaległą zmianę i konflikt. */
    public synchronized boolean replaceWithCloud(JsonNode diagram, Long revision) {
        // Bumping the generation stops a push already in flight with the older generation from
        // clearing a pending row written after this point.
        localGeneration.incrementAndGet();
        settingRepository.deleteById(PENDING_KEY);
        settingRepository.deleteById(CONFLICT_KEY);
        boolean changed = replace(diagram, revision);
        if (!changed) {
            // Zmiana wersji wymusza ponowne wczytanie schematu w panelu.
            touch();
        }
        return changed;
    }

    /**
     * Oznacza istniejący lokalny schemat do wysłania, jeśli żadna zmiana nie czeka.
     */
    public synchronized void markUnsyncedForUpload() {
        // Does nothing, and publishes no event, unless a diagram row exists and nothing is
        // pending.
        if (pendingChange().isEmpty() && settingRepository.existsById(SETTING_KEY)) {
            markPending(PendingChange.SAVE);
        }
    }

    private boolean replace(JsonNode diagram, Long revision) {
        boolean changed;
        // A null diagram means the cloud has none. The version advances only if a local row
        // existed and was deleted.
        if (diagram == null) {
            changed = settingRepository.existsById(SETTING_KEY);
            if (changed) {
                settingRepository.deleteById(SETTING_KEY);
                touch();
            }
        } else {
            // Compared with JsonNode equality. A missing or unreadable local diagram counts as
            // changed, so the cloud diagram is written.
            changed = load().map(local -> !diagram.equals(local)).orElse(true);
            if (changed) {
                store(diagram);
            }
        }
        // The revision is written whether or not the diagram changed; a null revision removes the
        // row.
        writeRevision(revision);
        return changed;
    }

    private void requireVersion(String baseVersion) {
        // The base must equal the current version string exactly. Example: after a save stamps a
        // new timestamp, a panel still holding the previous one gets StaleVersionException.
        if (baseVersion == null || !baseVersion.equals(version())) {
            throw new StaleVersionException();
        }
    }

    private void store(JsonNode diagram) {
        // An invalid diagram throws here, so nothing is stored and the version does not change.
        validate(diagram);
        String json;
        try {
            json = objectMapper.writeValueAsString(diagram);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Nie udało się zapisać schematu.");
        }
        if (json.length() > MAX_JSON_CHARS) throw new IllegalArgumentException("Schemat jest za duży.");
        settingRepository.save(new Setting(SETTING_KEY, json));
        touch();
    }

    /** Zmiana lokalna → pending + event do natychmiastowej synchronizacji z cloud. */
    private void markPending(PendingChange change) {
        // The generation is bumped before the pending row is saved and the event published.
        localGeneration.incrementAndGet();
        settingRepository.save(new Setting(PENDING_KEY, change.name()));
        events.publishEvent(new LocalChangeEvent());
    }

    private void writeRevision(Long revision) {
        if (revision == null) {
            settingRepository.deleteById(REVISION_KEY);
        } else {
            settingRepository.save(new Setting(REVISION_KEY, Long.toString(revision)));
        }
    }

    private void touch() {
        String next = Instant.now().toString();
        // If the clock yields the stored version string, it is moved one nanosecond later so the
        // new version differs.
        if (next.equals(version())) next = Instant.now().plusNanos(1).toString();
        settingRepository.save(new Setting(UPDATED_AT_KEY, next));
    }

    /**
     * Whitespace-only values read as absent.
     */
    private Optional<String> read(String key) {
        return settingRepository.findById(key)
                .map(Setting::getValue)
                .filter(value -> value != null && !value.isBlank());
    }

    /**
     * A value that is not a decimal long reads as empty instead of throwing.
     */
    private Optional<Long> readLong(String key) {
        return read(key).flatMap(value -> {
            try {
                return Optional.of(Long.parseLong(value));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        });
    }

    private void validate(JsonNode diagram) {
        // Required shape: an object with array fields nodes and links, at most 1000 nodes and 2000
        // links. Each node is an object with textual id and kind, and each link is an object whose
        // from and to are objects.
        if (diagram == null || !diagram.isObject()) throw new IllegalArgumentException("Schemat musi być obiektem JSON.");
        JsonNode nodes = diagram.get("nodes");
        JsonNode links = diagram.get("links");
        if (nodes == null || !nodes.isArray() || links == null || !links.isArray()) {
            throw new IllegalArgumentException("Schemat musi zawierać listy nodes i links.");
        }
        if (nodes.size() > MAX_NODES || links.size() > MAX_LINKS) {
            throw new IllegalArgumentException("Schemat ma za dużo elementów.");
        }
        for (JsonNode node : nodes) {
            if (!node.isObject() || !node.path("id").isTextual() || !node.path("kind").isTextual()) {
                throw new IllegalArgumentException("Każdy element schematu wymaga id i kind.");
            }
        }
        for (JsonNode link : links) {
            if (!link.isObject() || !link.path("from").isObject() || !link.path("to").isObject()) {
                throw new IllegalArgumentException("Każde połączenie wymaga from i to.");
            }
        }
    }

    private Optional<JsonNode> parse(String json) {
        try {
            JsonNode node = objectMapper.readTree(json);
            // A JSON null or any non-object top-level value reads as no diagram.
            return node != null && node.isObject() ? Optional.of(node) : Optional.empty();
        } catch (JsonProcessingException e) {
            return Optional.empty();
        }
    }

    public static class StaleVersionException extends RuntimeException {
        public StaleVersionException() {
            super("Schemat zmienił się od wczytania — pobierz najnowszą wersję.");
        }
    }

    public enum PendingChange {
        SAVE,
        DELETE
    }
}
