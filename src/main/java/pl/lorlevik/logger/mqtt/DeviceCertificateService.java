package pl.lorlevik.logger.mqtt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.lorlevik.logger.config.MqttProperties;
import pl.lorlevik.logger.service.DeviceIdService;

/**
 * Provisioning certyfikatu klienta mTLS dla loggera.
 *
 * Sprawdza, czy w {@code mqtt.client-cert-path} + {@code mqtt.client-key-path}
 * jest sensowny cert. Jeśli nie istnieje albo wygasa w ciągu
 * {@code RENEWAL_THRESHOLD_DAYS} dni — generuje nowy klucz EC P-256, robi
 * CSR, POST-uje go pod {@code lorlevik.cert-renew-url} (mTLS bieżącym certem
 * i/lub z {@code X-Gateway-Secret}) i zapisuje odebrany cert pod ścieżki docelowe.
 *
 * Bez certu klienta i bez gateway-secret pierwszy cert trzeba wydać ręcznie.
 * CN certu = {@code deviceSerial}.
 */
@Service
public class DeviceCertificateService {

    private static final Logger log = LoggerFactory.getLogger(DeviceCertificateService.class);

    /**
     * Renewal starts once fewer than 30 days remain before notAfter.
     */
    private static final long RENEWAL_THRESHOLD_DAYS = 30;
    private static final String EC_CURVE = "secp256r1"; // P-256

    private final MqttProperties mqttProperties;
    private final DeviceIdService deviceIdService;
    private final ObjectMapper objectMapper;
    private final String certRenewUrl;
    private final String gatewaySecret;
    private final DeviceHttpClientFactory httpClientFactory;

    public DeviceCertificateService(
            MqttProperties mqttProperties,
            DeviceIdService deviceIdService,
            ObjectMapper objectMapper,
            @Value("${lorlevik.cert-renew-url:http://localhost:8080/api/devices/certs/renew}") String certRenewUrl,
            @Value("${lorlevik.gateway-secret:}") String gatewaySecret,
            DeviceHttpClientFactory httpClientFactory) {
        this.mqttProperties = mqttProperties;
        this.deviceIdService = deviceIdService;
        this.objectMapper = objectMapper;
        this.certRenewUrl = certRenewUrl;
        // A null secret is normalised to "", so the later isBlank() checks need no null guard.
        this.gatewaySecret = gatewaySecret == null ? "" : gatewaySecret;
        this.httpClientFactory = httpClientFactory;
    }

    /**
     * Upewnij się, że na dysku jest świeży cert klienta. Idempotentne —
     * jeśli istniejący cert ma &gt; {@code RENEWAL_THRESHOLD_DAYS} dni
     * życia, no-op.
     *
     * <p>Gdy odnowienie się nie uda, a istniejący cert jeszcze nie wygasł —
     * zostajemy przy nim zamiast rzucać. Wyjątek leci dalej tylko wtedy,
     * gdy faktycznie nie ma już czego użyć.
     *
     * @return {@code true}, jeśli cert właśnie został wygenerowany/odnowiony na
     *         dysku; {@code false} gdy istniejący cert jest wciąż ważny, ścieżki
     *         są puste LUB odnowienie się nie udało, a istniejący cert nadal żyje.
     */
    public synchronized boolean ensureCertificate() throws Exception {
        // The method is synchronized so two callers can't renew at once and interleave writes to
        // the same key and cert files.
        String certPathValue = mqttProperties.getClientCertPath();
        String keyPathValue = mqttProperties.getClientKeyPath();
        // Blank paths turn provisioning off entirely, with no disk or network access.
        if (certPathValue == null || certPathValue.isBlank()
                || keyPathValue == null || keyPathValue.isBlank()) {
            log.debug("mqtt.client-cert-path / mqtt.client-key-path puste — pomijam provisioning mTLS");
            return false;
        }

        Path certPath = Path.of(certPathValue);
        Path keyPath = Path.of(keyPathValue);
        // A cert without its key, or a key without its cert, counts as missing, so the catch below
        // has no fallback and rethrows.
        boolean existing = Files.isRegularFile(certPath) && Files.isRegularFile(keyPath);

        // isStillValid is also false when the cert can't be parsed, which forces a renewal.
        if (existing && isStillValid(certPath)) {
            log.debug("Certyfikat klienta mTLS wciąż ważny ({})", certPath);
            return false;
        }

        try {
            renew(certPath, keyPath);
            return true;
        } catch (Exception e) {
            // The fallback uses the real expiry and not the 30-day window, so a cert inside the
            // window keeps being used until notAfter if renewal fails.
            if (existing && notExpired(certPath)) {
                log.warn("Odnowienie certyfikatu nieudane — zostaję przy obecnym (ważny do {}): {}",
                        readLeafCertificate(certPath).getNotAfter().toInstant(), e.getMessage());
                return false;
            }
            throw e;
        }
    }

    /**
     * Any read or parse error counts as expired, so the caller rethrows the renewal failure.
     */
    private static boolean notExpired(Path certPath) {
        try {
            return readLeafCertificate(certPath).getNotAfter().toInstant().isAfter(Instant.now());
        } catch (Exception ignored) {
            return false;
        }
    }

    // -------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------

    private boolean isStillValid(Path certPath) {
        try {
            X509Certificate cert = readLeafCertificate(certPath);
            Instant notAfter = cert.getNotAfter().toInstant();
            // e.g. notAfter 45 days ahead → still valid; 20 days ahead → renew.
            Instant threshold = Instant.now().plus(RENEWAL_THRESHOLD_DAYS, ChronoUnit.DAYS);
            boolean valid = notAfter.isAfter(threshold);
            if (!valid) {
                log.info("Certyfikat klienta mTLS wygasa {} (< {} dni) — odnawiam", notAfter, RENEWAL_THRESHOLD_DAYS);
            }
            return valid;
        } catch (Exception e) {
            log.warn("Nie udało się odczytać istniejącego certyfikatu klienta ({}) — wygeneruję nowy: {}",
                    certPath, e.toString());
            return false;
        }
    }

    /** Pierwszy cert z pliku PEM (leaf) → notAfter do wykrywania wygaśnięcia. */
    private static X509Certificate readLeafCertificate(Path certPath) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (InputStream in = Files.newInputStream(certPath)) {
            // generateCertificate reads only the first certificate in the stream; renew writes the
            // leaf first and its issuing CA after it.
            return (X509Certificate) factory.generateCertificate(in);
        }
    }

    private void renew(Path certPath, Path keyPath) throws Exception {
        HttpClient httpClient = httpClientFactory.httpClient();
        // Renew idzie mTLS z bieżącym certem, gdy ten jest dostępny — wtedy
        // gateway-secret nie jest potrzebny. Bez żadnego z tych elementów nie
        // mamy czym udowodnić tożsamości.
        boolean mtls = httpClientFactory.hasClientCertificate();
        // Checked before a key is generated, so a device with no way to prove its identity fails
        // without creating anything.
        if (gatewaySecret.isBlank() && !mtls) {
            throw new IllegalStateException(
                    "Brak certu klienta mTLS i lorlevik.gateway-secret — pierwszy cert " +
                    "wydaj ręcznie (POST /api/cloud/devices/{serial}/certs) albo ustaw sekret: " + certRenewUrl);
        }

        // The same sanitised value becomes both the CSR's CN and X-Device-Serial, so the two
        // always match.
        String deviceSerial = MqttTopics.sanitizeId(deviceIdService.getDeviceId());
        log.info("Provisioning certyfikatu klienta mTLS dla urządzenia {} (CN={}, url={}, przez={})",
                deviceSerial, deviceSerial, certRenewUrl,
                mtls ? "mTLS bieżącym certem" : "gateway-secret");

        // A fresh key pair on every renewal; the old key file is replaced only after the response
        // has passed validation.
        KeyPair keyPair = generateKeyPair();
        String csrPem = buildCsrPem(keyPair, deviceSerial);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(certRenewUrl))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "text/plain")
                .header("X-Device-Serial", deviceSerial);
        // The secret is sent whenever it is configured, even when mTLS is also in use.
        if (!gatewaySecret.isBlank()) {
            builder.header("X-Gateway-Secret", gatewaySecret);
        }

        HttpRequest req = builder
                .POST(HttpRequest.BodyPublishers.ofString(csrPem, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        // Only 200 is accepted; the response body in the message is clipped to 300 characters.
        if (resp.statusCode() != 200) {
            throw new IllegalStateException(
                    "Odnowienie certyfikatu nieudane (HTTP " + resp.statusCode() + ", url="
                            + certRenewUrl + "): " + clip(resp.body()));
        }

        RenewResponse body = objectMapper.readValue(resp.body(), RenewResponse.class);
        // Validation happens before any file is written, so a bad response leaves the existing
        // cert and key in place for the fallback in ensureCertificate.
        if (body.certificate() == null || body.certificate().isBlank()
                || body.issuingCa() == null || body.issuingCa().isBlank()) {
            throw new IllegalStateException(
                    "Odpowiedź " + certRenewUrl + " bez certificate/issuingCa"
                            + " (certLen=" + fieldLength(body.certificate())
                            + ", caLen=" + fieldLength(body.issuingCa())
                            + ", bodyLen=" + resp.body().length() + ")");
        }

        // Decoding also happens before the writes; invalid Base64 throws here and leaves the files
        // untouched.
        String leafPem = derBase64ToPem(body.certificate(), "CERTIFICATE");
        String issuingCaPem = derBase64ToPem(body.issuingCa(), "CERTIFICATE");
        String caBundlePem = buildCaBundlePem(body);
        String keyPem = toPkcs8Pem(keyPair.getPrivate());

        // Zapis obok siebie (klucz 0600, cert/ca 0640).
        Files.createDirectories(certPath.toAbsolutePath().getParent());
        // Plik certu = liść + CA, które go wystawiło; bundle CA trafia osobno do mqtt-ca.pem.
        writeFile(certPath, leafPem + issuingCaPem, false);
        // true gives the key owner-only permissions (0600).
        writeFile(keyPath, keyPem, true);
        // The CA bundle always goes next to the cert file under the fixed name mqtt-ca.pem,
        // replacing that file's contents.
        writeFile(certPath.resolveSibling("mqtt-ca.pem"), caBundlePem, false);

        log.info("Certyfikat klienta mTLS zapisany: {} (klucz: {}, caBundleCerts={})",
                certPath, keyPath, countPemCertificates(caBundlePem));
    }

    /**
     * Łańcuch CA z odpowiedzi renew jako PEM-bundle. Preferuje {@code caChain};
     * gdy pola brak albo jest puste, wraca do samego {@code issuingCa}.
     */
    private static String buildCaBundlePem(RenewResponse body) {
        StringBuilder bundle = new StringBuilder();
        if (body.caChain() != null) {
            for (String derBase64 : body.caChain()) {
                if (derBase64 != null && !derBase64.isBlank()) {
                    bundle.append(derBase64ToPem(derBase64, "CERTIFICATE"));
                }
            }
        }
        // issuingCa is used when caChain is absent, empty or contains only blank entries.
        if (bundle.isEmpty()) {
            bundle.append(derBase64ToPem(body.issuingCa(), "CERTIFICATE"));
        }
        return bundle.toString();
    }

    /** Liczba certów w PEM-bundle — do loga. */
    private static int countPemCertificates(String pem) {
        int count = 0;
        int from = 0;
        final String marker = "-----BEGIN CERTIFICATE-----";
        // Counts non-overlapping occurrences of the BEGIN marker.
        while ((from = pem.indexOf(marker, from)) >= 0) {
            count++;
            from += marker.length();
        }
        return count;
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(EC_CURVE));
        return generator.generateKeyPair();
    }

    private static String buildCsrPem(KeyPair keyPair, String commonName) throws Exception {
        X500Name subject = new X500Name("CN=" + commonName);
        JcaPKCS10CertificationRequestBuilder csrBuilder =
                new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = csrBuilder.build(signer);

        StringWriter out = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(out)) {
            // JcaPEMWriter.writeObject(Object) emituje PEM PKCS#10 ("CERTIFICATE REQUEST").
            pemWriter.writeObject(csr);
        }
        return out.toString();
    }

    /** PKCS#8 PEM ("PRIVATE KEY"). */
    private static String toPkcs8Pem(PrivateKey key) {
        return pemBlock("PRIVATE KEY", key.getEncoded());
    }

    private static String derBase64ToPem(String base64Der, String type) {
        // trim() tolerates surrounding whitespace; the basic decoder rejects line breaks inside
        // the value with IllegalArgumentException.
        byte[] der = Base64.getDecoder().decode(base64Der.trim());
        return pemBlock(type, der);
    }

    private static String pemBlock(String type, byte[] der) {
        // 64-character lines separated by \n, the usual PEM layout; the encoder adds no trailing
        // separator, so "\n" is added before the END line.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    private static void writeFile(Path path, String content, boolean restrictive) throws IOException {
        // PEM text is pure ASCII; CREATE plus TRUNCATE_EXISTING replaces any previous contents.
        // A new file is created with its final permissions, so a key is never readable by others,
        // not even before the write; applyPermissions below covers a file that already existed.
        if (Files.notExists(path) && path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(permissions(restrictive)));
        }
        Files.writeString(path, content, StandardCharsets.US_ASCII,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        applyPermissions(path, restrictive);
    }

    /** POSIX chmod — best-effort. Klucz tylko owner (0600), cert/ca owner+group (0640). */
    private static void applyPermissions(Path path, boolean restrictive) {
        try {
            // On non-POSIX filesystems the permissions are left at their defaults.
            if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) return;
            Files.setPosixFilePermissions(path, permissions(restrictive));
        } catch (IOException e) {
            log.warn("Nie udało się ustawić uprawnień pliku {}", path, e);
        }
    }

    private static Set<PosixFilePermission> permissions(boolean restrictive) {
        return PosixFilePermissions.fromString(restrictive ? "rw-------" : "rw-r-----");
    }

    private static String clip(String s) {
        if (s == null) return "";
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    private static int fieldLength(String s) {
        // -1 marks a missing field, so it can be told apart from an empty string (0) in the error
        // message.
        return s == null ? -1 : s.length();
    }

    /**
     * Unknown response fields are ignored; a missing caChain arrives as null, and buildCaBundlePem
     * handles that.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RenewResponse(String certificate, String issuingCa, List<String> caChain) {}
}
