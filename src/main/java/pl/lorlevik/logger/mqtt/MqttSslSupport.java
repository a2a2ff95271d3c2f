package pl.lorlevik.logger.mqtt;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS loggera do cloud (MQTT i HTTP): zaufane CA z bundla PEM oraz opcjonalny cert
 * klienta mTLS (łańcuch PEM + klucz EC w PEM PKCS#8, tak jak zapisuje go
 * {@link DeviceCertificateService}). Pusta ścieżka CA → domyślny truststore JVM;
 * pusta ścieżka certu lub klucza → bez certu klienta.
 */
public final class MqttSslSupport {

    /** Hasło tylko dla keystore'u w pamięci — nic nie trafia na dysk. */
    private static final char[] KEYSTORE_PASSWORD = "lorlevik".toCharArray();

    private MqttSslSupport() {}

    public static SocketFactory createSocketFactory(String caPath, String certPath, String keyPath) throws Exception {
        return createSslContext(caPath, certPath, keyPath).getSocketFactory();
    }

    public static SSLContext createSslContext(String caPath, String certPath, String keyPath) throws Exception {
        // A null keystore makes the factory fall back to the JVM's default CA set.
        KeyStore trustStore = null;
        if (!isBlank(caPath)) {
            trustStore = emptyKeyStore();
            List<Certificate> cas = readCertificates(caPath);
            for (int i = 0; i < cas.size(); i++) {
                trustStore.setCertificateEntry("ca-" + i, cas.get(i));
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        KeyManager[] keyManagers = null;
        if (!isBlank(certPath) && !isBlank(keyPath)) {
            KeyStore keyStore = emptyKeyStore();
            keyStore.setKeyEntry("client", readPrivateKey(keyPath), KEYSTORE_PASSWORD,
                    readCertificates(certPath).toArray(Certificate[]::new));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            keyManagers = kmf.getKeyManagers();
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyManagers, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore emptyKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        return ks;
    }

    /** Wszystkie certy z pliku PEM, w kolejności z pliku (liść pierwszy). */
    private static List<Certificate> readCertificates(String path) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(path.trim()))) {
            List<Certificate> certs =
                    List.copyOf(CertificateFactory.getInstance("X.509").generateCertificates(in));
            if (certs.isEmpty()) {
                throw new IllegalArgumentException("Brak certyfikatów w pliku " + path);
            }
            return certs;
        }
    }

    /** Klucz EC w PEM PKCS#8 ("-----BEGIN PRIVATE KEY-----"). */
    private static PrivateKey readPrivateKey(String path) throws Exception {
        String base64 = Files.readString(Path.of(path.trim()), StandardCharsets.US_ASCII)
                .replaceAll("-----(BEGIN|END) [A-Z ]+-----", "")
                .replaceAll("\\s", "");
        return KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
