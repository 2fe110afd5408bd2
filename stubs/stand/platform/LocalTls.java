package stand.platform;

/*
 * STAND-IN support for the local InBlue key platform server (InBluePlatformServer), which stands in
 * for the real platform that cannot be had: a self-signed EC certificate for localhost/127.0.0.1,
 * made at run time with plain JDK APIs (a small DER writer, since JDK 17 has no public certificate
 * builder), and the helper that makes the run's JVM trust it.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LocalTls {

    private static final char[] PASSWORD = "inblue-local".toCharArray();
    private static final String ALIAS = "inblue-platform";

    private final KeyStore keyStore;
    private final X509Certificate certificate;

    private LocalTls(KeyStore keyStore, X509Certificate certificate) {
        this.keyStore = keyStore;
        this.certificate = certificate;
    }

    /** Makes a fresh P-256 key and a self-signed certificate for CN=localhost, SAN localhost + 127.0.0.1. */
    public static LocalTls generate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        byte[] sigAlg = seq(oid(1, 2, 840, 10045, 4, 3, 2));                      // ecdsa-with-SHA256
        byte[] name = seq(set(seq(oid(2, 5, 4, 3), tlv(0x0C, "localhost".getBytes(StandardCharsets.UTF_8)))));
        byte[] san = seq(tlv(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)), tlv(0x87, new byte[]{127, 0, 0, 1}));
        byte[] extensions = tlv(0xA3, seq(
                seq(oid(2, 5, 29, 17), tlv(0x04, san)),
                seq(oid(2, 5, 29, 19), tlv(0x04, seq()))));                           // basicConstraints: end entity
        byte[] tbs = seq(
                tlv(0xA0, integer(BigInteger.valueOf(2))),
                integer(new BigInteger(64, new SecureRandom()).add(BigInteger.ONE)),
                sigAlg, name,
                seq(utcTime(new Date(now - 3600_000L)), utcTime(new Date(now + 3650L * 86400_000L))),
                name, kp.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(kp.getPrivate());
        signer.update(tbs);
        byte[] sig = signer.sign();
        byte[] bitString = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bitString, 1, sig.length);
        byte[] der = seq(tbs, sigAlg, tlv(0x03, bitString));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        cert.verify(kp.getPublic());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(ALIAS, kp.getPrivate(), PASSWORD, new Certificate[]{cert});
        return new LocalTls(ks, cert);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Server side: a TLS 1.2 context from the JDK's own provider holding the key and certificate. */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2", tlsProvider());
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    /**
     * Makes this JVM trust the certificate (only it: no other host is trusted through this store):
     * javax.net.ssl.trustStore points at a PKCS12 file holding it (read by the platform
     * TrustManagerFactory OkHttp builds when the app's client has no SSL factory of its own), and
     * the default SSLContext and HttpsURLConnection factory (Volley's HurlStack) use it as well.
     */
    public void trustInThisJvm() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, certificate);
        File file = File.createTempFile("inblue-platform-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS", tlsProvider());
        ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** A trust manager that accepts exactly this certificate (for test clients built by hand). */
    public X509TrustManager trustManager() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new CertificateException("No X509TrustManager");
    }

    /**
     * Conscrypt when it is installed (Robolectric puts it first, and then the JDK's own TLS engine
     * fails in its static set-up on Conscrypt's EC parameters), else the JDK's SunJSSE.
     */
    static String tlsProvider() {
        return Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE";
    }

    // ---- minimal DER writer ----

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int off = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - off));
            out.write(l, off, l.length - off);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts) {
        return tlv(0x31, concat(parts));
    }

    private static byte[] integer(BigInteger v) {
        return tlv(0x02, v.toByteArray());
    }

    private static byte[] utcTime(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(d).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(40 * arcs[0] + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            List<Integer> groups = new ArrayList<>();
            int v = arcs[i];
            do {
                groups.add(v & 0x7F);
                v >>>= 7;
            } while (v != 0);
            for (int j = groups.size() - 1; j >= 0; j--) out.write(groups.get(j) | (j > 0 ? 0x80 : 0));
        }
        return tlv(0x06, out.toByteArray());
    }
}
