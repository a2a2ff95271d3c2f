/*
 * Jackson-mapped record for one hourly price entry inside a day's "hours" list; price is a
 * BigDecimal, so the decimal value is kept as parsed rather than passed through a binary float.
 */
package pl.lorlevik.logger.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public record TgeHourPriceResponse(
        @JsonProperty("hour") int hour,
        @JsonProperty("period") String period,
        @JsonProperty("price") BigDecimal price
) {

    @JsonProperty("hour")
    public int hour() {
        return hour;
    }

    @JsonProperty("period")
    public String period() {
        return period;
    }

    @JsonProperty("price")
    public BigDecimal price() {
        return price;
    }
}
