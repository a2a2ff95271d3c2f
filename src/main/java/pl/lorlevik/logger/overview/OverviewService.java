/*
 * Builds the overview dashboard's data from live Modbus readings and the configured data sources.
 * Each public query reads a fresh snapshot through safeLive, and most of them turn every
 * configured source into a DeviceView through buildDeviceViews, which holds normalized numbers and
 * texts, comm status and the last good timestamp. plant() and plantMetrics share computePlant: it
 * takes KPIs from online plant loggers, or else aggregates producer devices, then lets online
 * meters override grid-side values and fills daily import/export from meter counters and stored
 * history. Alarms, per-key aggregates and connectivity status are built separately, and plant name
 * and rated power live in the settings repository.
 */
package pl.lorlevik.logger.overview;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.model.Setting;
import pl.lorlevik.logger.repository.SettingRepository;
import pl.lorlevik.logger.service.DeviceIdService;
import pl.lorlevik.logger.service.ModbusDataSourceService;
import pl.lorlevik.logger.service.ModbusLiveService;
import pl.lorlevik.logger.service.NetworkService;
import pl.lorlevik.logger.service.SystemTimeService;
import pl.lorlevik.logger.service.WifiService;

/**
 * Plant-level aggregation and presentation model for the overview dashboard.
 *
 * <p>Combines the configured Modbus devices into a single plant view:
 * KPIs (P, Q, PF, f, energy), energy balance (PV / load / grid), ESS status,
 * alarms, and connectivity health.
 *
 * <p>All DTOs use {@link Metric} ({@code value + unit}) for consistent UI
 * formatting. Plant loggers are preferred as the KPI source; otherwise producer
 * devices are aggregated, and grid-side measurements prefer online meters.
 */
@Service
public class OverviewService {

  /**
   * Settings keys stored as strings: plant() reads the name, readRatedKw reads the rated power in
   * kW, and savePlantSettings writes both.
   */
  public static final String PLANT_NAME_KEY = "plant.name";
  public static final String PLANT_RATED_KW_KEY = "plant.rated_power_kw";

  /**
   * Upper bound for a single meter's daily energy-counter delta; larger deltas
   * are treated as counter resets or misreads and left out of the plant total.
   */
  static final double MAX_DAILY_METER_KWH = 240_000.0;

  /** Device roles excluded from producer KPIs when no plant logger is online. */
  private static final Set<String> NON_PRODUCER_ROLES =
      Set.of("meter", "protection", "emi");

  private final ModbusLiveService modbusLiveService;
  private final ModbusDataSourceService dataSourceService;
  private final CanonicalPointNormalizer normalizer;
  private final MeasurementHistoryService historyService;
  private final SettingRepository settingRepository;
  private final SystemTimeService systemTimeService;
  private final WifiService wifiService;
  private final NetworkService networkService;
  private final ModemStatusService modemStatusService;
  /**
   * Used only as the fallback plant name when no non-blank name setting exists.
   */
  private final DeviceIdServiceAdapter deviceId;
  private final ApplicationEventPublisher events;

  public OverviewService(
      ModbusLiveService modbusLiveService,
      ModbusDataSourceService dataSourceService,
      CanonicalPointNormalizer normalizer,
      MeasurementHistoryService historyService,
      SettingRepository settingRepository,
      SystemTimeService systemTimeService,
      WifiService wifiService,
      NetworkService networkService,
      ModemStatusService modemStatusService,
      DeviceIdService deviceIdService,
      ApplicationEventPublisher events) {
    this.modbusLiveService = modbusLiveService;
    this.dataSourceService = dataSourceService;
    this.normalizer = normalizer;
    this.historyService = historyService;
    this.settingRepository = settingRepository;
    this.systemTimeService = systemTimeService;
    this.wifiService = wifiService;
    this.networkService = networkService;
    this.modemStatusService = modemStatusService;
    // The DeviceIdService is wrapped in a small adapter; every other collaborator is stored
    // exactly as passed in.
    this.deviceId = new DeviceIdServiceAdapter(deviceIdService);
    this.events = events;
  }

  /**
   * Reads a single live snapshot and derives every field from one PlantState, so device counts,
   * plant state and KPIs all describe the same moment.
   */
  public PlantOverview plant() {
    PlantState state = computePlant(safeLive());
    List<DeviceView> devices = state.devices();
    List<DeviceView> plantLoggers = state.plantLoggers();
    List<DeviceView> onlinePlantLoggers = state.onlinePlantLoggers();
    Map<String, Double> kpi = state.kpi();
    Map<String, String> kpiText = state.kpiText();

    // online counts views whose reading was ok; total counts every configured source, including
    // ones with no reading at all.
    int online = (int) devices.stream().filter(DeviceView::commOk).count();
    int total = devices.size();

    // Uses the operating_state text merged in computePlant and the aggregated active power; see
    // resolvePlantState for the order of checks.
    String plantState = resolvePlantState(online, total, kpiText.get("operating_state"),
        kpi.get("active_power_total"));

    // A stored rated-power setting wins; otherwise the summed plant_rated_power from online
    // loggers is divided by 1000, e.g. 50000 becomes 50.0 kW. With neither, ratedKw is null.
    Double ratedKw = readRatedKw().orElseGet(() -> Optional.ofNullable(kpi.get("plant_rated_power"))
        .map(w -> w / 1000.0).orElse(null));

    Double energyToday = kpi.get("energy_produced_today");
    // Specific yield is today's energy per rated kW, e.g. 120 kWh / 50 kW = 2.4; it stays null
    // when rated power is missing or not positive, or when no energy value exists.
    Double specificYield = ratedKw != null && ratedKw > 0 && energyToday != null
        ? energyToday / ratedKw
        : null;

    EnergyBalance balance = buildBalance(kpi);
    EssInfo ess = buildEss(kpi);
    // The mismatch is only computed when at least one plant logger is online; otherwise it is
    // null.
    Double mismatchPercent = computeEnergyMismatch(devices, !onlinePlantLoggers.isEmpty(), energyToday);

    // A missing or blank name setting falls back to the device id.
    String plantName = settingRepository.findById(PLANT_NAME_KEY).map(Setting::getValue)
        .filter(v -> v != null && !v.isBlank()).orElse(deviceId.get());

    List<LoggerSummary> loggers = plantLoggers.stream()
        .map(OverviewService::toLoggerSummary)
        .toList();

    // The timestamp is the current time rather than the snapshot time; metric() returns null for
    // any KPI key that was not filled.
    return new PlantOverview(plantName, plantState, online, total, Instant.now().toString(),
        systemTimeService.isNtpSynchronized(), systemTimeService.statusLabel(), ratedKw,
        specificYield, mismatchPercent,
        metric(kpi, "active_power_total", "W"),
        metric(kpi, "reactive_power_total", "var"),
        metric(kpi, "power_factor", "1"),
        metric(kpi, "frequency", "Hz"),
        metric(kpi, "voltage_l1", "V"),
        metric(kpi, "voltage_l2", "V"),
        metric(kpi, "voltage_l3", "V"),
        metric(kpi, "voltage_l1_l2", "V"),
        metric(kpi, "energy_produced_today", "kWh"),
        metric(kpi, "energy_produced_total", "kWh"),
        metric(kpi, "active_power_limit_ratio", "%"),
        balance, ess, kpiText.get("operating_state"), loggers);
  }

  /**
   * Per-key aggregate across online devices: one row per measurement key with
   * avg/min/max and the per-device values; additive units (W, var, kWh…) also
   * get a {@code sum}.
   */
  public AggregateOverview aggregate() {
    // Takes its own snapshot, independent of plant().
    ModbusLiveService.LiveSnapshot snapshot = safeLive();
    // Configs are keyed by id, so a repeated id keeps only the last config in the list.
    Map<String, ModbusDataSourceService.DataSourceConfig> configs = new HashMap<>();
    for (ModbusDataSourceService.DataSourceConfig config : dataSourceService.list()) {
      configs.put(config.id(), config);
    }
    // Readings that are null or have a null id are skipped; a repeated id keeps the last reading.
    Map<String, ModbusLiveService.LiveDeviceReading> liveById = new HashMap<>();
    if (snapshot != null && snapshot.devices() != null) {
      for (ModbusLiveService.LiveDeviceReading reading : snapshot.devices()) {
        if (reading != null && reading.id() != null) {
          liveById.put(reading.id(), reading);
        }
      }
    }

    // Each row collects device values in the order configs are visited, which comes from a HashMap
    // and so has no defined order; the rows themselves are re-sorted below.
    Map<String, AggregateAccumulator> rows = new LinkedHashMap<>();
    int online = 0;
    for (ModbusDataSourceService.DataSourceConfig config : configs.values()) {
      ModbusLiveService.LiveDeviceReading live = liveById.get(config.id());
      // Devices with no reading or a failed reading are neither counted as online nor added to any
      // row, but they still count toward the total via configs.size().
      if (live == null || !live.ok()) {
        continue;
      }
      online++;
      // Display name is "manufacturer model", or the host when both are blank.
      String name = join(config.manufacturer(), config.model());
      if (name.isBlank()) {
        name = config.host();
      }
      String role = CanonicalPointNormalizer.deviceRole(config.profileId(), config.profileMode());
      for (CanonicalPointNormalizer.NormalizedPoint p : normalizer.normalizeAll(live).values()) {
        // NaN values are dropped so they cannot turn a row's sum, avg, min or max into NaN.
        if (Double.isNaN(p.value())) {
          continue;
        }
        // One accumulator per key; the first point carrying a label or unit decides that row's
        // label and unit.
        rows.computeIfAbsent(p.key(), k -> new AggregateAccumulator(k))
            .add(p, new AggregateValue(config.id(), name, role, p.value()));
      }
    }
    // Rows come out sorted by key, ignoring case.
    List<AggregateRow> result = rows.values().stream()
        .map(AggregateAccumulator::toRow)
        .sorted(Comparator.comparing(AggregateRow::key, String.CASE_INSENSITIVE_ORDER))
        .toList();
    return new AggregateOverview(Instant.now().toString(), online, configs.size(), result);
  }

  /** Plant-wide KPI snapshot for history sampling (same aggregation as {@link #plant()}). */
  public Map<String, Double> plantMetrics(ModbusLiveService.LiveSnapshot snapshot) {
    // Runs the same aggregation as plant() on the caller's snapshot; Map.copyOf returns an
    // unmodifiable copy, and kpi never holds null values because every put stores a computed
    // double.
    return Map.copyOf(computePlant(snapshot).kpi());
  }

  /** Engineering unit for a plant-level KPI key. */
  public static String plantUnit(String key) {
    // Prefix checks run before the switch, so e.g. energy_import_today gives kWh and voltage_l1_l2
    // gives V; any key not matched falls through to W.
    if (key.startsWith("energy_")) {
      return "kWh";
    }
    if (key.startsWith("voltage_")) {
      return "V";
    }
    if (key.startsWith("current_")) {
      return "A";
    }
    return switch (key) {
      case "power_factor" -> "1";
      case "frequency" -> "Hz";
      case "reactive_power_total" -> "var";
      case "active_power_limit_ratio", "battery_soc" -> "%";
      default -> "W"; // active_power_total, dc_power, pv_active_power, load_power, battery_power, …
    };
  }

  /**
   * Bundles the results of one computePlant call so plant() can reuse the device lists and KPIs
   * without rebuilding them.
   */
  private record PlantState(List<DeviceView> devices, List<DeviceView> plantLoggers,
      List<DeviceView> onlinePlantLoggers, Map<String, Double> kpi, Map<String, String> kpiText) {}

  private PlantState computePlant(ModbusLiveService.LiveSnapshot snapshot) {
    // Views are built from the given snapshot against the current configuration list.
    Map<String, DeviceView> byId = buildDeviceViews(snapshot, dataSourceService.list());
    // Sorting by name fixes the order used for the loggers list and for which device's text wins
    // in the putIfAbsent merges below.
    List<DeviceView> devices = byId.values().stream()
        .sorted(Comparator.comparing(DeviceView::name, String.CASE_INSENSITIVE_ORDER)).toList();

    // Plant loggers are recognized by profile id; only the online subset feeds KPIs.
    List<DeviceView> plantLoggers = devices.stream()
        .filter(d -> CanonicalPointNormalizer.isPlantLoggerProfile(d.profileId())).toList();
    List<DeviceView> onlinePlantLoggers = plantLoggers.stream().filter(DeviceView::commOk).toList();

    Map<String, Double> kpi = new HashMap<>();
    Map<String, String> kpiText = new HashMap<>();

    // Logger branch: additive quantities (power, energy, rated power) are summed, and intensive
    // ones (frequency, PF, SoC, voltages, limit ratio) are averaged across online loggers.
    if (!onlinePlantLoggers.isEmpty()) {
      aggregateSum(onlinePlantLoggers, kpi, "active_power_total");
      aggregateSum(onlinePlantLoggers, kpi, "reactive_power_total");
      aggregateSum(onlinePlantLoggers, kpi, "energy_produced_today");
      aggregateSum(onlinePlantLoggers, kpi, "energy_produced_total");
      aggregateSum(onlinePlantLoggers, kpi, "dc_power");
      aggregateSum(onlinePlantLoggers, kpi, "pv_active_power");
      aggregateSum(onlinePlantLoggers, kpi, "load_power");
      aggregateSum(onlinePlantLoggers, kpi, "battery_power");
      aggregateSum(onlinePlantLoggers, kpi, "grid_meter_power");
      aggregateSum(onlinePlantLoggers, kpi, "energy_export_today");
      aggregateSum(onlinePlantLoggers, kpi, "energy_import_today");
      aggregateAvg(onlinePlantLoggers, kpi, "frequency");
      aggregateAvg(onlinePlantLoggers, kpi, "power_factor");
      aggregateAvg(onlinePlantLoggers, kpi, "battery_soc");
      aggregateAvg(onlinePlantLoggers, kpi, "voltage_l1");
      aggregateAvg(onlinePlantLoggers, kpi, "voltage_l2");
      aggregateAvg(onlinePlantLoggers, kpi, "voltage_l3");
      aggregateAvg(onlinePlantLoggers, kpi, "voltage_l1_l2");
      aggregateAvg(onlinePlantLoggers, kpi, "active_power_limit_ratio");
      aggregateSum(onlinePlantLoggers, kpi, "plant_rated_power");
      // putIfAbsent means that for each text key the first online logger in name order wins.
      for (DeviceView d : onlinePlantLoggers) {
        d.texts().forEach(kpiText::putIfAbsent);
      }
    } else {
      // Fallback branch: every device whose role is not meter, protection or emi counts as a
      // producer, and offline ones are skipped inside aggregateSum/aggregateAvg. Grid power,
      // voltages and import/export are not aggregated here; they can only come from meters below.
      List<DeviceView> producers = devices.stream()
          .filter(d -> !NON_PRODUCER_ROLES.contains(d.role())).toList();
      aggregateSum(producers, kpi, "active_power_total");
      aggregateSum(producers, kpi, "reactive_power_total");
      aggregateSum(producers, kpi, "energy_produced_today");
      aggregateSum(producers, kpi, "energy_produced_total");
      aggregateSum(producers, kpi, "dc_power");
      aggregateSum(producers, kpi, "pv_active_power");
      aggregateSum(producers, kpi, "load_power");
      aggregateAvg(producers, kpi, "frequency");
      aggregateAvg(producers, kpi, "power_factor");
      aggregateAvg(producers, kpi, "battery_soc");
      aggregateSum(producers, kpi, "battery_power");
      // The plant operating state is the one from the first online producer, in name order, that
      // reports it.
      for (DeviceView d : producers) {
        if (d.commOk() && d.texts().containsKey("operating_state")) {
          kpiText.putIfAbsent("operating_state", d.texts().get("operating_state"));
        }
      }
    }
    // Grid values run after the KPI branch so online meters replace the values already set, and
    // meter day energy runs last so a valid meter delta overrides a logger's import/export today.
    applyGridConnection(devices, kpi);
    applyMeterEnergyToday(devices, kpi);
    return new PlantState(devices, plantLoggers, onlinePlantLoggers, kpi, kpiText);
  }

  /**
   * Same views and name ordering as the device list inside plant().
   */
  public List<DeviceView> devices() {
    return buildDeviceViews(safeLive(), dataSourceService.list()).values().stream()
        .sorted(Comparator.comparing(DeviceView::name, String.CASE_INSENSITIVE_ORDER)).toList();
  }

  /**
   * Alarms are rebuilt on each call from a fresh snapshot; no alarm state is kept between calls.
   */
  public List<AlarmView> alarms() {
    List<AlarmView> alarms = new ArrayList<>();
    ModbusLiveService.LiveSnapshot snapshot = safeLive();
    List<ModbusDataSourceService.DataSourceConfig> configs = dataSourceService.list();
    Map<String, DeviceView> views = buildDeviceViews(snapshot, configs);
    Instant now = Instant.now();
    // Views come from a HashMap, so the order of alarms is not sorted by device.
    for (DeviceView device : views.values()) {
      // An offline device gets only the comm-lost alarm; continue skips the value checks because
      // its numbers and texts are empty or unavailable. The alarm time is the last good reading,
      // or now when none is known.
      if (!device.commOk()) {
        alarms.add(new AlarmView(device.id() + ":comm", "MAJOR", "COMM", device.name(), "COMM_LOST",
            "Utrata komunikacji Modbus",
            "Sprawdź okablowanie, IP/unit ID i zasilanie urządzenia.",
            device.lastOkAt() != null ? device.lastOkAt() : now.toString()));
        continue;
      }
      // Any positive major fault code is critical; the code is shown as a whole number, e.g. 12.0
      // becomes "12".
      Double faultMajor = device.numbers().get("fault_code_major");
      if (faultMajor != null && faultMajor > 0) {
        alarms.add(new AlarmView(device.id() + ":fault", "CRITICAL", "FAULT", device.name(),
            String.valueOf(faultMajor.longValue()), "Kod awarii urządzenia",
            "Sprawdź status falownika / loggera i rejestr alarmów OEM.", now.toString()));
      }
      // Uses the same text and code test as the plant state.
      String state = device.texts().get("operating_state");
      if (state != null && looksFaulty(state)) {
        alarms.add(new AlarmView(device.id() + ":state", "CRITICAL", "FAULT", device.name(), state,
            "Stan pracy: awaria / niedostępny",
            "Zweryfikuj komunikaty na urządzeniu i warunki sieciowe.", now.toString()));
      }
      // A limit below 99.5% (and not negative) raises a warning, e.g. 80 gives "(80.0%)", while
      // 99.6 or 100 raises none; Locale.ROOT keeps a dot as the decimal sign.
      Double limit = device.numbers().get("active_power_limit_ratio");
      if (limit != null && limit < 99.5 && limit >= 0) {
        alarms.add(new AlarmView(device.id() + ":limit", "WARNING", "GRID", device.name(), "P_LIMIT",
            "Aktywny limit mocy czynnej (" + String.format(Locale.ROOT, "%.1f", limit) + "%)",
            "Może to być curtailment / sterowanie OSD — niekoniecznie usterka.", now.toString()));
      }
      // Stale means the last good reading is more than 5 minutes older than now; see isStale.
      if (device.commOk() && isStale(device.lastOkAt(), now)) {
        alarms.add(new AlarmView(device.id() + ":stale", "WARNING", "COMM", device.name(), "STALE",
            "Dane pomiarowe mogą być nieaktualne",
            "Sprawdź częstotliwość odczytu Modbus i obciążenie magistrali.",
            device.lastOkAt() != null ? device.lastOkAt() : now.toString()));
      }
    }
    // The time alarm needs both conditions: NTP not synchronized and a clock that does not look
    // sane.
    if (!systemTimeService.isNtpSynchronized() && !systemTimeService.clockLooksSane()) {
      alarms.add(new AlarmView("system:time", "WARNING", "SYSTEM", "Logger", "TIME",
          "Czas systemowy niewiarygodny",
          "Ustaw NTP lub czas ręczny — historia energii będzie zła.", now.toString()));
    }
    // The modem alarm is raised only when a modem is available and its signal text reads as weak.
    ModemStatusService.ModemStatus modem = modemStatusService.read();
    if (modem.available() && weakSignal(modem.signalQuality())) {
      alarms.add(new AlarmView("system:sim", "WARNING", "SYSTEM", "Modem / SIM", "SIGNAL",
          "Słaby sygnał komórkowy (" + modem.signalQuality() + ")",
          "Sprawdź antenę / lokalizację loggera — może wpływać na łączność.", now.toString()));
    }
    return alarms;
  }

  /**
   * Blank or null arguments default to the plant series "_plant", key active_power_total and
   * bucket "auto" before the history query.
   */
  public List<MeasurementHistoryService.HistoryPoint> history(String key, String deviceId, long fromMs,
      long toMs, String bucket) {
    String resolvedDevice =
        deviceId != null && !deviceId.isBlank() ? deviceId : "_plant";
    String resolvedKey = key != null && !key.isBlank() ? key : "active_power_total";
    return historyService.query(resolvedDevice, resolvedKey, fromMs, toMs,
        bucket != null && !bucket.isBlank() ? bucket : "auto");
  }

  /**
   * Gathers Wi-Fi, Ethernet, modem and time status; Ethernet lookup failures degrade to null or
   * "unknown" instead of failing the whole call.
   */
  public ConnectivityOverview connectivity() {
    WifiService.WifiStatus wifi = wifiService.getStatus();
    ModemStatusService.ModemStatus modem = modemStatusService.read();
    String ethState;
    String ethIp = null;
    // Any error reading the eth config is swallowed and ethIp stays null.
    try {
      NetworkService.NetworkConfig eth = networkService.getConfig("eth");
      if (eth != null) {
        ethIp = eth.address();
      }
    } catch (Exception ignored) {
    }
    // State of the first interface whose kind is "eth" or whose name starts with "eth"; "unknown"
    // when none matches or listing fails.
    try {
      ethState = networkService.listInterfaces().stream()
          .filter(i -> "eth".equalsIgnoreCase(i.kind()) || (i.name() != null && i.name().startsWith("eth")))
          .map(NetworkService.NetworkInterfaceInfo::state)
          .findFirst().orElse("unknown");
    } catch (Exception ignored) {
      ethState = "unknown";
    }
    // Wi-Fi counts as connected only when it is available, its state text contains "connected" and
    // the hotspot is off.
    boolean wifiConnected = wifi != null && wifi.available()
        && wifi.deviceState() != null
        && wifi.deviceState().toLowerCase(Locale.ROOT).contains("connected")
        && !wifi.hotspotActive();
    return new ConnectivityOverview(wifiConnected,
        wifi != null ? wifi.currentConnection() : null,
        wifi != null ? wifi.ipAddress() : null,
        wifi != null && wifi.hotspotActive(),
        ethState, ethIp, modem,
        systemTimeService.isNtpSynchronized(),
        systemTimeService.statusLabel(),
        Instant.now().toString());
  }

  /**
   * A null or blank name is ignored, and the change event is published only after a name is saved.
   * Rated power is stored only when positive, as String.valueOf text, e.g. 50.0 becomes "50.0",
   * which readRatedKw parses back.
   */
  public void savePlantSettings(String name, Double ratedPowerKw) {
    if (name != null) {
      String trimmed = name.trim();
      if (!trimmed.isEmpty()) {
        settingRepository.save(new Setting(PLANT_NAME_KEY, trimmed));
        events.publishEvent(new PlantNameChangedEvent());
      }
    }
    if (ratedPowerKw != null && ratedPowerKw > 0) {
      settingRepository.save(new Setting(PLANT_RATED_KW_KEY, String.valueOf(ratedPowerKw)));
    }
  }

  /** Published when the plant name changes. */
  public record PlantNameChangedEvent() {}

  /**
   * Any failure of the live read yields an empty snapshot stamped now, so every configured device
   * then shows as offline instead of the call failing.
   */
  private ModbusLiveService.LiveSnapshot safeLive() {
    try {
      return modbusLiveService.readAll();
    } catch (Exception ignored) {
      return new ModbusLiveService.LiveSnapshot(Instant.now().toString(), List.of());
    }
  }

  /**
   * Produces one view per config, keyed by config id; a reading whose id matches no config is
   * ignored.
   */
  private Map<String, DeviceView> buildDeviceViews(ModbusLiveService.LiveSnapshot snapshot,
      List<ModbusDataSourceService.DataSourceConfig> configs) {
    Map<String, ModbusLiveService.LiveDeviceReading> liveById = new HashMap<>();
    if (snapshot != null && snapshot.devices() != null) {
      for (ModbusLiveService.LiveDeviceReading reading : snapshot.devices()) {
        if (reading != null && reading.id() != null) {
          liveById.put(reading.id(), reading);
        }
      }
    }
    Map<String, DeviceView> result = new HashMap<>();
    for (ModbusDataSourceService.DataSourceConfig config : configs) {
      ModbusLiveService.LiveDeviceReading live = liveById.get(config.id());
      // With no reading, points are empty, so the view has no numbers or texts.
      Map<String, CanonicalPointNormalizer.NormalizedPoint> points =
          live != null ? normalizer.normalize(live) : Map.of();
      Map<String, Double> numbers = new HashMap<>();
      Map<String, String> texts = new HashMap<>();
      for (CanonicalPointNormalizer.NormalizedPoint p : points.values()) {
        // NaN values are left out of numbers; a point with text is also stored under the same key
        // in texts, so a key can appear in both maps.
        if (!Double.isNaN(p.value())) {
          numbers.put(p.key(), p.value());
        }
        if (p.text() != null) {
          texts.put(p.key(), p.text());
        }
      }
      String name = join(config.manufacturer(), config.model());
      if (name.isBlank()) {
        name = config.host();
      }
      // ok needs both a reading and its ok flag.
      boolean ok = live != null && live.ok();
      String lastOkAt = null;
      // lastOkAt is the reading's own time when ok; otherwise the newest good timestamp from
      // history, converted from epoch milliseconds to an ISO instant, or null if history has none.
      if (ok && live != null) {
        lastOkAt = live.updatedAt();
      } else {
        lastOkAt = historyService.latestGoodTs(config.id())
            .map(ts -> Instant.ofEpochMilli(ts).toString())
            .orElse(null);
      }
      String role = CanonicalPointNormalizer.deviceRole(config.profileId(), config.profileMode());
      // A missing reading gets the error text "Brak odczytu"; without an operating_state text the
      // state shows "OK" or "OFFLINE" depending on comm status.
      result.put(config.id(),
          new DeviceView(config.id(), name, config.source(), config.host(), config.port(),
              config.unitId(), config.profileMode(), config.profileId(), role, ok,
              live != null ? live.error() : "Brak odczytu",
              live != null ? live.updatedAt() : null, lastOkAt, numbers, texts,
              metric(numbers, "active_power_total", "W"),
              metric(numbers, "energy_produced_today", "kWh"),
              metric(numbers, "battery_soc", "%"),
              texts.getOrDefault("operating_state", ok ? "OK" : "OFFLINE")));
    }
    return result;
  }

  /**
   * RTU sources show host and unit; other sources show host:port, with 502 (the standard Modbus
   * TCP port) when port is not positive, e.g. host "plc", port 0, unit 1 gives "plc:502 · unit 1".
   */
  private static LoggerSummary toLoggerSummary(DeviceView d) {
    String endpoint = "rtu".equals(d.source())
        ? d.host() + " · unit " + d.unitId()
        : d.host() + ":" + (d.port() > 0 ? d.port() : 502) + " · unit " + d.unitId();
    return new LoggerSummary(d.id(), d.name(), d.profileId(), endpoint, d.source(), d.commOk(),
        d.error(), d.activePower(), d.energyToday(), d.operatingState());
  }

  /**
   * Compares the plant energy today with the sum over online non-logger devices of any role.
   * Example: plant 100 kWh, inverters 95 kWh gives 5.0. It returns null with no online logger,
   * when plant energy is missing or at most 0.05 kWh (which keeps the division away from zero), or
   * when no device reports energy.
   */
  private static Double computeEnergyMismatch(List<DeviceView> devices, boolean hasPlantLogger,
      Double plantEnergyToday) {
    if (!hasPlantLogger || plantEnergyToday == null || plantEnergyToday <= 0.05) {
      return null;
    }
    double inverterSum = 0;
    int n = 0;
    for (DeviceView d : devices) {
      if (!d.commOk() || CanonicalPointNormalizer.isPlantLoggerProfile(d.profileId())) {
        continue;
      }
      Double e = d.numbers().get("energy_produced_today");
      if (e != null) {
        inverterSum += e;
        n++;
      }
    }
    if (n == 0) {
      return null;
    }
    return Math.abs(inverterSum - plantEnergyToday) / plantEnergyToday * 100.0;
  }

  /**
   * A null or unparseable timestamp counts as not stale; the limit is 300000 ms, i.e. 5 minutes.
   */
  private static boolean isStale(String lastOkAt, Instant now) {
    if (lastOkAt == null) {
      return false;
    }
    try {
      Instant ts = Instant.parse(lastOkAt);
      return now.toEpochMilli() - ts.toEpochMilli() > 300_000L;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The regex cuts everything from the first non-digit on, keeping only leading digits: "18%"
   * gives 18 (weak) and "60 good" gives 60 (not weak). Text without leading digits falls back to
   * the words "poor"/"weak", and a digit string too long for int fails to parse and counts as not
   * weak.
   */
  private static boolean weakSignal(String signalQuality) {
    if (signalQuality == null || signalQuality.isBlank()) {
      return false;
    }
    String digits = signalQuality.replaceAll("[^0-9].*", "");
    if (digits.isEmpty()) {
      return signalQuality.toLowerCase(Locale.ROOT).contains("poor")
          || signalQuality.toLowerCase(Locale.ROOT).contains("weak");
    }
    try {
      return Integer.parseInt(digits) < 25;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * PV power falls back to active_power_total, and export/import fall back to lifetime totals,
   * though the metric keys stay the "today" names. Grid power has no fallback. The section is
   * present only when load, grid or an energy value exists; PV alone does not make it present.
   */
  private static EnergyBalance buildBalance(Map<String, Double> kpi) {
    Double pv = first(kpi, "pv_active_power", "active_power_total");
    Double load = kpi.get("load_power");
    Double grid = first(kpi, "grid_meter_power", null);
    Double exportE = first(kpi, "energy_export_today", "energy_export_total");
    Double importE = first(kpi, "energy_import_today", "energy_import_total");
    boolean present = load != null || grid != null || exportE != null || importE != null;
    return new EnergyBalance(present,
        metric(kpi, "pv_active_power", "W", pv),
        metric(kpi, "load_power", "W"),
        metric(kpi, "grid_meter_power", "W", grid),
        metric(kpi, "energy_export_today", "kWh", exportE),
        metric(kpi, "energy_import_today", "kWh", importE));
  }

  /** The ESS section is present only when at least one battery value is non-zero. */
  static EssInfo buildEss(Map<String, Double> kpi) {
    // The 1e-9 threshold keeps the section hidden when batteries report only zeros.
    boolean present = nonZero(kpi.get("battery_soc"))
        || nonZero(kpi.get("battery_power"))
        || nonZero(kpi.get("battery_energy_charged_today"))
        || nonZero(kpi.get("battery_energy_discharged_today"));
    return new EssInfo(present, metric(kpi, "battery_soc", "%"),
        metric(kpi, "battery_power", "W"),
        metric(kpi, "battery_energy_charged_today", "kWh"),
        metric(kpi, "battery_energy_discharged_today", "kWh"));
  }

  /**
   * Trims the setting and turns a comma into a dot, so "49,5" parses as 49.5; a value that cannot
   * be parsed gives empty, and plant() then falls back to the logger's rated power.
   */
  private Optional<Double> readRatedKw() {
    return settingRepository.findById(PLANT_RATED_KW_KEY)
        .map(Setting::getValue)
        .flatMap(v -> {
          try {
            return Optional.of(Double.parseDouble(v.trim().replace(',', '.')));
          } catch (Exception e) {
            return Optional.empty();
          }
        });
  }

  /**
   * Checks run in a fixed order, so a faulty state beats power: e.g. 3 of 4 online with no state
   * and 20 W gives PARTIAL, 1200 W gives PRODUCING, and state "Fault" gives FAULT whatever the
   * power is.
   */
  private static String resolvePlantState(int online, int total, String operatingState, Double powerW) {
    if (total == 0) {
      return "NO_DEVICES";
    }
    if (online == 0) {
      return "OFFLINE";
    }
    if (operatingState != null && looksFaulty(operatingState)) {
      return "FAULT";
    }
    if (powerW != null && powerW > 50) {
      return "PRODUCING";
    }
    if (operatingState != null && !operatingState.isBlank()) {
      return "STANDBY";
    }
    return online == total ? "ONLINE" : "PARTIAL";
  }

  /**
   * Case-insensitive substring match on fault words, plus an exact match on the strings "3", "4",
   * "6" and "7".
   */
  private static boolean looksFaulty(String state) {
    String s = state.toLowerCase(Locale.ROOT);
    return s.contains("fault") || s.contains("error") || s.contains("alarm") || s.contains("fail")
        || s.equals("3") || s.equals("4") || s.equals("6") || s.equals("7");
  }

  /**
   * Grid-side electrical quantities (voltages, PF, Q, grid power, frequency)
   * come from online meters when any exist; frequency otherwise falls back to
   * protection devices. Load is derived as PV minus grid power when not measured.
   */
  static void applyGridConnection(List<DeviceView> devices, Map<String, Double> kpi) {
    // Only online devices with role "meter" count. Each listed key is removed before averaging, so
    // the meters' value replaces the earlier one entirely, and the key ends up absent when no
    // meter reports it.
    List<DeviceView> meters = devices.stream()
        .filter(d -> d.commOk() && "meter".equals(d.role())).toList();
    if (!meters.isEmpty()) {
      for (String key : List.of("voltage_l1", "voltage_l2", "voltage_l3", "voltage_l1_l2",
          "power_factor")) {
        kpi.remove(key);
        aggregateAvg(meters, kpi, key);
      }
      // Grid exchange: summed meter grid power, else summed meter active power.
      kpi.remove("reactive_power_total");
      aggregateSum(meters, kpi, "reactive_power_total");
      // A separate map is used so the meters' summed active power never overwrites the plant's
      // active_power_total; grid power prefers summed grid_meter_power over summed active power.
      Map<String, Double> meterKpi = new HashMap<>();
      aggregateSum(meters, meterKpi, "grid_meter_power");
      aggregateSum(meters, meterKpi, "active_power_total");
      Double gridPower = first(meterKpi, "grid_meter_power", "active_power_total");
      if (gridPower != null) {
        kpi.put("grid_meter_power", gridPower);
      }
    }
    // Meters replace frequency only when at least one reports it; otherwise an existing frequency
    // is kept, and online protection devices are averaged only when none is set yet.
    if (!meters.isEmpty() && meters.stream().anyMatch(d -> d.numbers().containsKey("frequency"))) {
      kpi.remove("frequency");
      aggregateAvg(meters, kpi, "frequency");
    } else if (!kpi.containsKey("frequency")) {
      List<DeviceView> protection = devices.stream()
          .filter(d -> d.commOk() && "protection".equals(d.role()))
          .toList();
      aggregateAvg(protection, kpi, "frequency");
    }

    // Load is derived only when not measured: pv 5000 W and grid 1500 W give 3500 W, while grid
    // 6000 W gives 0 because of the floor at zero.
    Double pv = first(kpi, "pv_active_power", "active_power_total");
    Double grid = kpi.get("grid_meter_power");
    if (!kpi.containsKey("load_power") && pv != null && grid != null) {
      kpi.put("load_power", Math.max(0.0, pv - grid));
    }
  }

  /**
   * Day energy from meter lifetime counters: today = now − first value recorded
   * since local midnight, per meter, summed.
   */
  private void applyMeterEnergyToday(List<DeviceView> devices, Map<String, Double> kpi) {
    // Midnight uses the system default time zone. For each meter the delta is the current counter
    // minus the first stored value since midnight, e.g. 1250.5 − 1200.0 = 50.5 kWh. A missing
    // counter or missing history gives −1 and is skipped, and the KPI is written only when at
    // least one meter contributed.
    List<DeviceView> meters = devices.stream()
        .filter(d -> d.commOk() && "meter".equals(d.role())).toList();
    if (meters.isEmpty()) {
      return;
    }
    long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    for (String[] pair : new String[][] {
        {"energy_import_total", "energy_import_today"},
        {"energy_export_total", "energy_export_today"}}) {
      double sum = 0.0;
      boolean any = false;
      for (DeviceView meter : meters) {
        Double current = meter.numbers().get(pair[0]);
        Optional<Double> atMidnight =
            current == null ? Optional.empty() : historyService.firstValueSince(meter.id(), pair[0], midnight);
        double delta = atMidnight.map(start -> current - start).orElse(-1.0);
        // Negative or implausibly large deltas (counter reset or misread) are skipped.
        if (delta >= 0 && delta <= MAX_DAILY_METER_KWH) {
          sum += delta;
          any = true;
        }
      }
      if (any) {
        kpi.put(pair[1], sum);
      }
    }
  }

  /**
   * Offline devices and missing keys are skipped. The key is written only when some device had a
   * value, so an absent key means "no data" rather than 0, and an earlier value is overwritten
   * only in that case.
   */
  private static void aggregateSum(List<DeviceView> devices, Map<String, Double> kpi, String key) {
    double sum = 0;
    boolean any = false;
    for (DeviceView d : devices) {
      if (!d.commOk()) {
        continue;
      }
      Double v = d.numbers().get(key);
      if (v != null) {
        sum += v;
        any = true;
      }
    }
    if (any) {
      kpi.put(key, sum);
    }
  }

  /**
   * Plain mean of the values present, e.g. 49.98 and 50.02 Hz give 50.0; with no value the key is
   * left as it was.
   */
  private static void aggregateAvg(List<DeviceView> devices, Map<String, Double> kpi, String key) {
    double sum = 0;
    int n = 0;
    for (DeviceView d : devices) {
      if (!d.commOk()) {
        continue;
      }
      Double v = d.numbers().get(key);
      if (v != null) {
        sum += v;
        n++;
      }
    }
    if (n > 0) {
      kpi.put(key, sum / n);
    }
  }

  private static boolean nonZero(Double value) {
    return value != null && Math.abs(value) > 1e-9;
  }

  /**
   * Uses containsKey, so the primary key wins whenever it exists; a null fallback key is allowed
   * and simply yields null.
   */
  private static Double first(Map<String, Double> kpi, String primaryKey, String fallbackKey) {
    if (kpi.containsKey(primaryKey)) {
      return kpi.get(primaryKey);
    }
    if (fallbackKey != null && kpi.containsKey(fallbackKey)) {
      return kpi.get(fallbackKey);
    }
    return null;
  }

  private static Metric metric(Map<String, Double> kpi, String key, String unit) {
    return metric(kpi, key, unit, kpi.get(key));
  }

  /**
   * A null value yields a null Metric, which is how missing KPIs reach the UI.
   */
  private static Metric metric(Map<String, Double> kpi, String key, String unit, Double value) {
    if (value == null) {
      return null;
    }
    return new Metric(key, value, unit);
  }

  /**
   * Returns whichever part is non-blank, or "" when both are missing, which callers then replace
   * with the host.
   */
  private static String join(String manufacturer, String model) {
    if (manufacturer == null || manufacturer.isBlank()) {
      return model == null ? "" : model;
    }
    if (model == null || model.isBlank()) {
      return manufacturer;
    }
    return manufacturer + " " + model;
  }

  public record Metric(String key, double value, String unit) {}

  public record EnergyBalance(boolean present, Metric pvPower, Metric loadPower, Metric gridPower,
      Metric exportEnergy, Metric importEnergy) {
  }

  public record EssInfo(boolean present, Metric soc, Metric power, Metric chargedToday,
      Metric dischargedToday) {
  }

  public record PlantOverview(
      String plantName,
      String plantState,
      int online,
      int total,
      String updatedAt,
      boolean ntpSynced,
      String timeStatus,
      Double ratedPowerKw,
      Double specificYieldToday,
      Double energyMismatchPercent,
      Metric activePower,
      Metric reactivePower,
      Metric powerFactor,
      Metric frequency,
      Metric voltageL1,
      Metric voltageL2,
      Metric voltageL3,
      Metric voltageL12,
      Metric energyToday,
      Metric energyTotal,
      Metric powerLimitRatio,
      EnergyBalance balance,
      EssInfo ess,
      String operatingStateRaw,
      List<LoggerSummary> loggers) {
  }

  public record LoggerSummary(
      String id,
      String name,
      String profileId,
      String endpoint,
      String source,
      boolean commOk,
      String error,
      Metric activePower,
      Metric energyToday,
      String operatingState) {
  }

  /**
   * numbers and texts are keyed by normalized point key; activePower, energyToday and batterySoc
   * are taken from numbers when the view is built.
   */
  public record DeviceView(
      String id,
      String name,
      String source,
      String host,
      int port,
      int unitId,
      String profileMode,
      String profileId,
      String role,
      boolean commOk,
      String error,
      String updatedAt,
      String lastOkAt,
      Map<String, Double> numbers,
      Map<String, String> texts,
      Metric activePower,
      Metric energyToday,
      Metric batterySoc,
      String operatingState) {
  }

  /**
   * id is the device id or "system" plus a type suffix, so each device has at most one alarm per
   * type; since is an ISO-8601 instant string.
   */
  public record AlarmView(
      String id,
      String severity,
      String category,
      String deviceName,
      String code,
      String name,
      String suggestion,
      String since) {
  }

  /** Per-device contribution to one aggregate row. */
  public record AggregateValue(
      String deviceId, String deviceName, String role, double value) {
  }

  /**
   * One measurement across all online devices. {@code sum} is null for
   * non-additive units (V/A/Hz/PF/%) where adding is meaningless.
   */
  public record AggregateRow(
      String key,
      String label,
      String unit,
      int count,
      Double sum,
      double avg,
      double min,
      double max,
      List<AggregateValue> values) {
  }

  /**
   * online counts devices with an ok reading; total counts all configured sources.
   */
  public record AggregateOverview(String updatedAt, int online, int total, List<AggregateRow> rows) {
  }

  public record ConnectivityOverview(
      boolean wifiConnected,
      String wifiSsid,
      String wifiIp,
      boolean hotspotActive,
      String ethState,
      String ethIp,
      ModemStatusService.ModemStatus modem,
      boolean ntpSynced,
      String timeStatus,
      String updatedAt) {
  }

  /** Measurements whose values add up across devices (lower-case unit strings). */
  private static final Set<String> ADDITIVE_UNITS = Set.of("w", "kw", "mw", "var", "kvar", "va", "kva",
      "wh", "kwh", "mwh", "varh", "kvarh");

  /**
   * Collects one key's per-device values during aggregate() and turns them into a row once all
   * devices are read.
   */
  private static final class AggregateAccumulator {
    private final String key;
    private String label;
    private String unit = "";
    private final List<AggregateValue> values = new ArrayList<>();

    private AggregateAccumulator(String key) {
      this.key = key;
    }

    private void add(CanonicalPointNormalizer.NormalizedPoint point, AggregateValue value) {
      if ((label == null || label.isBlank()) && point.label() != null) {
        label = point.label();
      }
      // unit starts as "" so the blank check and the later lower-casing never meet a null.
      if (unit.isBlank() && point.unit() != null) {
        unit = point.unit();
      }
      values.add(value);
    }

    /**
     * Values are never empty here because an accumulator exists only after its first add. Example
     * with W values 1000 and 3000: sum 4000, avg 2000, min 1000, max 3000; for a non-additive unit
     * such as V, sum is null while avg, min and max are still filled.
     */
    private AggregateRow toRow() {
      double sum = 0;
      double min = Double.POSITIVE_INFINITY;
      double max = Double.NEGATIVE_INFINITY;
      for (AggregateValue v : values) {
        sum += v.value();
        min = Math.min(min, v.value());
        max = Math.max(max, v.value());
      }
      boolean additive = ADDITIVE_UNITS.contains(unit.toLowerCase(Locale.ROOT));
      return new AggregateRow(key, label != null && !label.isBlank() ? label : key, unit,
          values.size(), additive ? sum : null, sum / values.size(), min, max, List.copyOf(values));
    }
  }

  /**
   * Only forwards get() to DeviceIdService.getDeviceId.
   */
  private static final class DeviceIdServiceAdapter {
    private final DeviceIdService delegate;

    private DeviceIdServiceAdapter(DeviceIdService delegate) {
      this.delegate = delegate;
    }

    private String get() {
      return delegate.getDeviceId();
    }
  }
}
