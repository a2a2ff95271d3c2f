/*
 * Immutable Jackson-mapped record for one delivery day's price list; the "deliveryDate" and
 * "hours" keys are bound on both the components and the accessors.
 */
package pl.lorlevik.logger.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.List;

public record TgeDayPricesResponse(
        @JsonProperty("deliveryDate") LocalDate deliveryDate,
        @JsonProperty("hours") List<TgeHourPriceResponse> hours
) {

    @JsonProperty("deliveryDate")
    public LocalDate deliveryDate() {
        return deliveryDate;
    }

    @JsonProperty("hours")
    public List<TgeHourPriceResponse> hours() {
        return hours;
    }
}
