package pl.lorlevik.logger.cloud;

/**
 * Stan przypisania urządzenia w cloud; null claimed oznacza brak odpowiedzi w tym polu.
 */
public record DeviceOwnershipResponse(
        Boolean claimed
) {}
