/*
 * Validates DNP3 properties before the master starts, throwing IllegalArgumentException with a
 * readable message at the first bad value. It also builds the "host:port" endpoint string.
 */
package pl.lorlevik.logger.dnp3;

/**
 * Walidacja właściwości DNP3 — błędy zgłaszane jako {@link IllegalArgumentException} z czytelnym opisem.
 */
final class Dnp3Settings {

    private Dnp3Settings() {
    }

    /**
     * Relies on check() having passed first, since a null host would fail in trim().
     */
    static String endpoint(Dnp3Properties properties) {
        return properties.getHost().trim() + ":" + properties.getPort();
    }

    static void check(Dnp3Properties properties) {
        if (properties.getHost() == null || properties.getHost().isBlank()) {
            throw new IllegalArgumentException("brak hosta outstationa");
        }
        if (properties.getPort() < 1 || properties.getPort() > 65535) {
            throw new IllegalArgumentException("port poza 1..65535");
        }
        checkAddress("master", properties.getMasterAddress());
        checkAddress("outstation", properties.getOutstationAddress());
        // Rejects equal addresses, for example master 1 with outstation 1.
        if (properties.getMasterAddress() == properties.getOutstationAddress()) {
            throw new IllegalArgumentException("adres mastera i outstationa musi się różnić");
        }
        // A value of 999 is rejected, while 1000 passes.
        if (properties.getPollIntervalMs() < 1000L) {
            throw new IllegalArgumentException("odstęp odczytu krótszy niż 1 s");
        }
    }

    private static void checkAddress(String name, int address) {
        // Accepts 0..65534 inclusive, so 65535 is rejected.
        if (address < 0 || address > 65534) {
            throw new IllegalArgumentException("adres " + name + " poza 0..65534");
        }
    }
}
