package pl.lorlevik.logger.mqtt;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.lorlevik.logger.config.MqttProperties;

/**
 * Fabryka klienta HTTP {@code logger → cloud REST} dla {@link DeviceCertificateService}.
 *
 * <p>Gdy cert i klucz klienta z {@code mqtt.client-cert-path}/{@code mqtt.client-key-path}
 * są czytelne, klient HTTP używa ich do mTLS, więc odnowienie certu może przejść
 * bez {@code gateway-secret}.
 *
 * <p>Jeśli cert/klucz nie istnieją albo nie dają się użyć — fabryka cofa się
 * do klienta bez certu klienta; decyduje wtedy sam {@code gateway-secret}.
 */
@Component
public class DeviceHttpClientFactory {

    private static final Logger log = LoggerFactory.getLogger(DeviceHttpClientFactory.class);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private final MqttProperties mqttProperties;

    /**
     * cached, cachedKey and cachedWithCertificate are read and written only inside synchronized
     * methods.
     */
    private HttpClient cached;
    private String cachedKey;
    private boolean cachedWithCertificate;

    public DeviceHttpClientFactory(MqttProperties mqttProperties) {
        this.mqttProperties = mqttProperties;
    }

    /** Para plików cert + klucz klienta. */
    private record ClientIdentity(Path cert, Path key) {}

    /**
     * Zwraca klienta HTTP, mTLS-owego bieżącymi certyfikatami klienta urządzenia.
     * Klient jest cache-owany i przebudowywany, gdy któryś z plików klienta się
     * zmieni. Przy braku/niedostępności certyfikatu cofa się do klienta bez mTLS.
     */
    public synchronized HttpClient httpClient() {
        ClientIdentity ident = resolveIdentity();

        // The cache key is the mtime and size of both files, so a renewal that rewrites them
        // forces a rebuild; "plain" means no usable identity.
        String key = ident == null ? "plain"
                : fingerprint(ident.cert()) + "|" + fingerprint(ident.key());
        if (cached != null && key.equals(cachedKey)) return cached;

        // The key is stored even when the mTLS build below fails, so a broken cert isn't retried
        // on every call, only after the files change.
        cachedKey = key;
        // Reset first so that a failed mTLS build leaves the flag false.
        cachedWithCertificate = false;

        if (ident != null) {
            try {
                SSLContext ctx = MqttSslSupport.createSslContext(
                        mqttProperties.getCaCertPath(),
                        ident.cert().toString(),
                        ident.key().toString());
                cached = HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .sslContext(ctx)
                        .build();
                cachedWithCertificate = true;
                log.info("HTTP do cloud: mTLS z certem klienta {}", ident.cert());
                return cached;
            } catch (Exception e) {
                log.warn("HTTP do cloud: nie udało się użyć certu klienta {} — połączenie bez mTLS: {}",
                        ident.cert(), e.toString());
            }
        }

        cached = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
        return cached;
    }

    /**
     * Czy aktualny klient niesie cert klienta, więc renew da się przejść bez
     * gateway-secret. Czyta świeży stan certów.
     */
    public synchronized boolean hasClientCertificate() {
        // Because the cache is refreshed first, the answer reflects the files currently on disk
        // and not the last built client.
        httpClient(); // odświeża cache i cachedWithCertificate
        return cachedWithCertificate;
    }

    /** Ścieżki certu i klucza klienta z konfiguracji mqtt, o ile oba pliki są czytelne. */
    private ClientIdentity resolveIdentity() {
        Path cert = path(mqttProperties.getClientCertPath());
        Path key = path(mqttProperties.getClientKeyPath());
        if (isUsable(cert, key)) return new ClientIdentity(cert, key);
        return null;
    }

    private static Path path(String raw) {
        return (raw == null || raw.isBlank()) ? null : Path.of(raw.trim());
    }

    private static boolean isUsable(Path cert, Path key) {
        return cert != null && key != null
                && Files.isReadable(cert) && Files.isReadable(key);
    }

    private static String fingerprint(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis() + ":" + Files.size(path);
        } catch (Exception e) {
            // If the file can't be read, "?" is returned, so repeated failures yield the same key
            // and the cached client is kept.
            return "?";
        }
    }
}
