/*
 * Top-level Jackson-mapped wrapper: a "days" list of per-day records, each holding hourly entries.
 */
package pl.lorlevik.logger.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record TgePricesResponse(
        @JsonProperty("days") List<TgeDayPricesResponse> days
) {

    @JsonProperty("days")
    public List<TgeDayPricesResponse> days() {
        return days;
    }
}
