/*
 * Serves the installation overview as JSON under /api/overview, plus two write endpoints, one for
 * lamp configuration and one for plant settings. Each handler passes the work to one of the four
 * injected services. Lists are wrapped in a map, sometimes with a count, so clients always get an
 * object rather than a bare array. The services signal invalid input with
 * IllegalArgumentException, and the two write handlers turn it into a 400 with an error field. The
 * history endpoint fills in a default 24-hour window and echoes back the key, device, range and
 * bucket it used.
 */
package pl.lorlevik.logger.controller;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import pl.lorlevik.logger.overview.E2TangoEventService;
import pl.lorlevik.logger.overview.E2TangoLedConfigService;
import pl.lorlevik.logger.overview.MeasurementHistoryService;
import pl.lorlevik.logger.overview.OverviewService;
import pl.lorlevik.logger.overview.TgePriceService;

/**
 * Widoki przeglądu instalacji: plant, flota urządzeń, agregaty,
 * historia, aktywne alarmy, zdarzenia i konfiguracja diod E2Tango.
 */
@RestController
@RequestMapping("/api/overview")
public class OverviewController {

    private final OverviewService overviewService;
    private final TgePriceService tgePriceService;
    private final E2TangoEventService e2TangoEventService;
    private final E2TangoLedConfigService ledConfigService;

    public OverviewController(OverviewService overviewService,
                              TgePriceService tgePriceService,
                              E2TangoEventService e2TangoEventService,
                              E2TangoLedConfigService ledConfigService) {
        this.overviewService = overviewService;
        this.tgePriceService = tgePriceService;
        this.e2TangoEventService = e2TangoEventService;
        this.ledConfigService = ledConfigService;
    }

    @GetMapping("/plant")
    public OverviewService.PlantOverview plant() {
        return overviewService.plant();
    }

    @GetMapping("/devices")
    public Map<String, Object> devices() {
        List<OverviewService.DeviceView> devices = overviewService.devices();
        // Map.of rejects null values, so this relies on the service returning a list rather than
        // null; count is the list size, so clients need not compute it.
        return Map.of("devices", devices, "count", devices.size());
    }

    @GetMapping("/aggregate")
    public OverviewService.AggregateOverview aggregate() {
        return overviewService.aggregate();
    }

    /** Odczytane zdarzenia urządzeń E2Tango (do podanego limitu). */
    @GetMapping("/events")
    public Map<String, Object> events(@RequestParam(defaultValue = "100") int limit) {
        // limit falls back to 100 when the query parameter is absent and is handed to the service
        // unchanged.
        return Map.of("devices", e2TangoEventService.readAll(limit));
    }

    /** Stan kolorów diod E2Tango vs konfiguracja LED. */
    @GetMapping("/leds")
    public Map<String, Object> leds() {
        // Puts the colours read from the devices next to the stored lamp configuration in one
        // body, so the UI can compare them.
        return Map.of("devices", e2TangoEventService.readLeds(), "lamps", ledConfigService.get());
    }

    /** Zapis konfiguracji lamp E2Tango; błędna konfiguracja zwraca 400. */
    @PostMapping("/led-config")
    public ResponseEntity<?> saveLedConfig(@RequestBody LedConfigRequest request) {
        try {
            // A null body becomes a null lamp list, and the service decides whether that is valid;
            // the response echoes what save returns, not the raw request.
            return ResponseEntity.ok(Map.of("lamps",
                ledConfigService.save(request == null ? null : request.lamps())));
        } catch (IllegalArgumentException e) {
            // The service's exception message is sent verbatim as the error text, so those
            // messages are user-facing.
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
    }

    /** Przywraca domyślną konfigurację lamp. */
    @PostMapping("/led-config/reset")
    public Map<String, Object> resetLedConfig() {
        // Echoes the configuration that reset returns, so the client can redraw without a second
        // GET.
        return Map.of("lamps", ledConfigService.reset());
    }

    @GetMapping("/alarms")
    public Map<String, Object> alarms() {
        List<OverviewService.AlarmView> alarms = overviewService.alarms();
        return Map.of("alarms", alarms, "count", alarms.size());
    }

    /**
     * Historia pomiarów dla podanego metric_key i urządzenia. Bez parametrów
     * zwracana jest seria przeglądowa plantu z ostatnich 24 godzin.
     */
    @GetMapping("/history")
    public Map<String, Object> history(@RequestParam(required = false) String key,
                                        @RequestParam(required = false) String deviceId,
                                        @RequestParam(required = false) Long from,
                                        @RequestParam(required = false) Long to,
                                        @RequestParam(required = false) String bucket) {
        long now = System.currentTimeMillis();
        // Without from or to, the window ends now and starts 86,400,000 ms earlier; e.g. now =
        // 1,700,000,000,000 gives from = 1,699,913,600,000.
        long toMs = to != null ? to : now;
        long fromMs = from != null ? from : toMs - 24L * 3600 * 1000;
        // key, deviceId and bucket reach the service as raw nulls when omitted; the default names
        // echoed below are chosen only in this controller.
        List<MeasurementHistoryService.HistoryPoint> points = overviewService.history(key, deviceId, fromMs, toMs, bucket);
        // Map.of throws on null values, so every nullable parameter is swapped for a display value
        // before the body is built.
        return Map.of(
            "key", key == null ? "active_power_total" : key,
            "deviceId", deviceId == null ? "_plant" : deviceId,
            "from", fromMs,
            "to", toMs,
            "bucket", bucket == null ? "auto" : bucket,
            "points", points
        );
    }

    @GetMapping("/connectivity")
    public OverviewService.ConnectivityOverview connectivity() {
        return overviewService.connectivity();
    }

    /** Aktualny stan cen TGE. */
    @GetMapping("/tge-prices")
    public TgePriceService.TgeOverview tgePrices() {
        return tgePriceService.snapshot();
    }

    /** Aktualizuje nazwę i moc znamionową instalacji. */
    @PostMapping("/plant-settings")
    public ResponseEntity<?> savePlantSettings(@RequestBody PlantSettingsRequest request) {
        try {
            overviewService.savePlantSettings(
                request != null ? request.name() : null,
                request != null ? request.ratedPowerKw() : null
            );
            // Re-reads the plant overview after saving, so the response shows the stored name and
            // rated power.
            return ResponseEntity.ok(Map.of("ok", true, "plant", overviewService.plant()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Request bodies bound by Jackson; ratedPowerKw is a boxed Double, so an omitted field arrives
     * as null instead of 0.
     */
    public record LedConfigRequest(List<E2TangoLedConfigService.LedLamp> lamps) {}
    public record PlantSettingsRequest(String name, Double ratedPowerKw) {}
}
