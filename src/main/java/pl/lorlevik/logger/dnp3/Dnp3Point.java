/*
 * One DNP3 reading: kind label, point index and value as text.
 */
package pl.lorlevik.logger.dnp3;

public record Dnp3Point(String kind, int index, String value) {
}
