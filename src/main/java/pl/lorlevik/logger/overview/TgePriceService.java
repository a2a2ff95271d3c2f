/*
 * Fetches TGE prices for this device from the cloud API on a fixed delay and keeps the last
 * accepted response in memory. snapshot serves the cached days together with the row for the
 * current hour in Europe/Warsaw local time. refresh writes the cache and the fetch instant as two
 * separate atomic references, which snapshot reads without locking. The package-private
 * constructor takes a Clock, so date and hour selection can run against a fixed time.
 */
package pl.lorlevik.logger.overview;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.cloud.CloudDeviceApiClient;
import pl.lorlevik.logger.cloud.TgeDayPricesResponse;
import pl.lorlevik.logger.cloud.TgeHourPriceResponse;
import pl.lorlevik.logger.cloud.TgePricesResponse;
import pl.lorlevik.logger.mqtt.MqttTopics;
import pl.lorlevik.logger.service.DeviceIdService;

@Service
public class TgePriceService {

  private static final Logger log = LoggerFactory.getLogger(TgePriceService.class);

  /**
   * The zone sets the clock, which decides today's delivery date and the current hour. It is also
   * reported as the snapshot timezone.
   */
  static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");
  static final String UNIT = "PLN/MWh";

  private final CloudDeviceApiClient cloudDeviceApiClient;
  private final DeviceIdService deviceIdService;
  private final Clock clock;
  private final boolean enabled;

  /**
   * Null until the first accepted response. Until then snapshot returns no days, a null current
   * price and a null fetchedAt.
   */
  private final AtomicReference<TgePricesResponse> cache = new AtomicReference<>();
  private final AtomicReference<Instant> fetchedAt = new AtomicReference<>();

  @Autowired
  public TgePriceService(
      CloudDeviceApiClient cloudDeviceApiClient,
      DeviceIdService deviceIdService,
      @Value("${lorlevik.tge.enabled:true}") boolean enabled) {
    // The system clock in the Warsaw zone, so ZonedDateTime.now(clock) yields local date and hour.
    this(cloudDeviceApiClient, deviceIdService, Clock.system(ZONE), enabled);
  }

  TgePriceService(
      CloudDeviceApiClient cloudDeviceApiClient,
      DeviceIdService deviceIdService,
      Clock clock,
      boolean enabled) {
    this.cloudDeviceApiClient = cloudDeviceApiClient;
    this.deviceIdService = deviceIdService;
    this.clock = clock;
    this.enabled = enabled;
  }

  @Scheduled(
      fixedDelayString = "${lorlevik.tge.refresh-interval-ms:900000}",
      initialDelayString = "${lorlevik.tge.refresh-initial-delay-ms:8000}")
  public void refresh() {
    if (!enabled) {
      return;
    }
    // Without a configured gateway the run does nothing, and the cache keeps its previous content.
    if (!cloudDeviceApiClient.isGatewayConfigured()) {
      return;
    }
    // The device id is passed through MqttTopics.sanitizeId before being sent as the serial.
    String serial = MqttTopics.sanitizeId(deviceIdService.getDeviceId());
    try {
      TgePricesResponse response = cloudDeviceApiClient.getTgePrices(serial, null);
      if (response == null) {
        return;
      }
      List<TgeDayPricesResponse> days =
          response.days() == null ? List.of() : response.days();
      // A null response changes nothing. An empty day list never replaces an existing cache. It is
      // stored only when the cache is still empty, which also sets fetchedAt.
      if (days.isEmpty() && cache.get() != null) {
        log.debug("TGE: pusta odpowiedź z cloud — zostawiam poprzedni cache (serial={})", serial);
        return;
      }
      cache.set(new TgePricesResponse(days));
      fetchedAt.set(clock.instant());
      log.info("TGE: zaczytano ceny z cloud (serial={}, dni={})", serial, days.size());
    } catch (Exception e) {
      log.warn("TGE: nie udało się zaczytać cen (serial={}): {}", serial, e.toString());
    }
  }

  public TgeOverview snapshot() {
    TgePricesResponse cached = cache.get();
    List<TgeDayPricesResponse> days =
        cached != null && cached.days() != null ? cached.days() : List.of();

    // The hour is local 0–23 and is compared directly with each row's hour field.
    ZonedDateTime now = ZonedDateTime.now(clock);
    LocalDate today = now.toLocalDate();
    int hour = now.getHour();

    TgeCurrentPrice current = findCurrent(days, today, hour);

    Instant at = fetchedAt.get();
    return new TgeOverview(
        UNIT,
        ZONE.getId(),
        current,
        days,
        at != null ? at.toString() : null);
  }

  /**
   * Scans days whose delivery date equals today and returns the first row whose hour equals the
   * current hour. At 14:30 Warsaw time, that is today's row with hour 14. If several day entries
   * share today's date, later ones are checked only when earlier ones have no matching row.
   * Returns null when nothing matches.
   */
  private static TgeCurrentPrice findCurrent(
      List<TgeDayPricesResponse> days, LocalDate today, int hour) {
    for (TgeDayPricesResponse day : days) {
      if (day == null || day.deliveryDate() == null) {
        continue;
      }
      if (!today.equals(day.deliveryDate())) {
        continue;
      }
      List<TgeHourPriceResponse> hours = day.hours();
      if (hours == null) {
        continue;
      }
      for (TgeHourPriceResponse row : hours) {
        if (row != null && row.hour() == hour) {
          return new TgeCurrentPrice(day.deliveryDate(), row.hour(), row.period(), row.price());
        }
      }
    }
    return null;
  }

  public record TgeOverview(
      String unit,
      String timezone,
      TgeCurrentPrice current,
      List<TgeDayPricesResponse> days,
      String fetchedAt) {}

  public record TgeCurrentPrice(
      LocalDate deliveryDate, int hour, String period, BigDecimal price) {}
}
