/*
 * Imitates the Android key store JCA provider with software RSA pairs kept in one map that the
 * provider's KeyStore and KeyPairGenerator services share.
 */
package stand.keystore;

/*
 * STAND-IN for the device's "AndroidKeyStore" (the hardware-backed key store behind the JCA
 * provider of that name), which Robolectric does not have. A JCA provider named "AndroidKeyStore"
 * with what the callers use (MIB SecurityHelper):
 * - KeyPairGenerator "RSA" initialized with an android.security.KeyPairGeneratorSpec (or a
 *   KeyGenParameterSpec): generates a real RSA pair and stores it under the spec's alias with a
 *   self-signed X.509 certificate (subject, serial and validity from the spec), as the device does;
 * - KeyStore "AndroidKeyStore": load(null), containsAlias, getKey, getCertificate(Chain), aliases,
 *   deleteEntry. Entries live in memory, in this provider instance.
 * The run registers it once: AndroidKeyStoreProvider.install().
 */

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final PrivateKey key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Local stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store(entries);
            }
        });
        // Only RSA pair generation is registered, while the device's AndroidKeyStore provider also
        // offers EC pairs, KeyGenerator for symmetric keys and its own Cipher and Signature
        // services.
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator(entries);
            }
        });
    }

    /**
     * Registers the provider, replacing one left by another class loader (each Robolectric sandbox
     * has its own android.security classes).
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, Entry> entries;

        Store(Map<String, Entry> entries) {
            this.entries = entries;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The device key store has no file: only load(null) is allowed.
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // The key returned is the platform's software RSA private key, whose encoded form is
            // readable, unlike a device key store private key, whose getEncoded gives null.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Only private keys are accepted here, whereas the device key store also imports
            // secret keys.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("Only a private key with its certificate chain can be stored");
            }
            entries.put(alias, new Entry((PrivateKey) key, chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Trusted certificate entries are refused here, unlike the device key store, which
            // stores them.
            throw new KeyStoreException("Trusted certificate entries are not supported by this stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false because certificate entries cannot be stored here, whereas the device
            // key store reports true for a trusted certificate entry.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, Entry> entries;
        private String alias;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;
        private SecureRandom random;

        Generator(Map<String, Entry> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("cannot initialize with only a key size; use a KeyPairGeneratorSpec or KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Purposes, digests, paddings and user authentication settings in the spec are ignored
            // here, while the device enforces them each time the key is used.
            if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported params class: " + (params == null ? null : params.getClass().getName())
                        + ". Supported: KeyPairGeneratorSpec, KeyGenParameterSpec");
            }
            if (alias == null || subject == null || serial == null || notBefore == null || notAfter == null) {
                throw new InvalidAlgorithmParameterException("alias, subject, serial number and validity dates are required");
            }
            // The spec leaves the size at -1 when it is not set: the device default for RSA is 2048.
            if (keySize <= 0) {
                keySize = 2048;
            }
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", softwareProvider("KeyPairGenerator.RSA"));
                rsa.initialize(keySize, random);
                KeyPair pair = rsa.generateKeyPair();
                Certificate certificate = selfSigned(pair);
                entries.put(alias, new Entry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }

        /** X.509 v3 certificate of the pair's public key, signed SHA256withRSA by its private key. */
        private Certificate selfSigned(KeyPair pair) throws GeneralSecurityException {
            byte[] sha256WithRsa = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B}), der(0x05));
            byte[] tbs = der(0x30,
                    der(0xA0, der(0x02, new byte[]{2})),
                    der(0x02, serial.toByteArray()),
                    sha256WithRsa,
                    subject.getEncoded(),
                    der(0x30, time(notBefore), time(notAfter)),
                    subject.getEncoded(),
                    pair.getPublic().getEncoded());
            Signature signer = Signature.getInstance("SHA256withRSA", softwareProvider("Signature.SHA256withRSA"));
            signer.initSign(pair.getPrivate());
            signer.update(tbs);
            byte[] signature = signer.sign();
            byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            byte[] encoded = der(0x30, tbs, sha256WithRsa, der(0x03, bits));
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        }

        /** UTCTime for 1950..2049, GeneralizedTime otherwise (RFC 5280 4.1.2.5). */
        private static byte[] time(Date date) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            boolean utc = year >= 1950 && year < 2050;
            SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return der(utc ? 0x17 : 0x18, format.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }

        private static byte[] der(int tag, byte[]... parts) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                content.write(part, 0, part.length);
            }
            int length = content.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            if (length < 0x80) {
                out.write(length);
            } else {
                int bytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
                out.write(0x80 | bytes);
                for (int i = bytes - 1; i >= 0; i--) {
                    out.write(length >>> (8 * i));
                }
            }
            byte[] body = content.toByteArray();
            out.write(body, 0, body.length);
            return out.toByteArray();
        }

        /** A provider of the algorithm other than this one (the platform's software crypto). */
        private static Provider softwareProvider(String filter) throws GeneralSecurityException {
            Provider[] providers = Security.getProviders(filter);
            if (providers != null) {
                for (Provider provider : providers) {
                    if (!NAME.equals(provider.getName())) {
                        return provider;
                    }
                }
            }
            throw new GeneralSecurityException("No software provider for " + filter);
        }
    }
}
