// Stand-in for the smart card of the MoldSign crypto server: a PKCS#12 keystore with a software key. Where the
// file is missing it makes one: a small CA and a signer certificate it issued (CN, SERIALNUMBER and O).
package md.cts.moldsign.cryptoserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SoftCard {

    static final String PROVIDER = "MoldSign stand-in keystore";
    static final String SIGNER = "signer";

    private final File file;
    private final char[] password;
    private KeyStore keyStore;
    /** Certificates imported through /certificates/cache. */
    private final List<X509Certificate> imported = Collections.synchronizedList(new ArrayList<>());

    public SoftCard(File file, char[] password) throws IOException, GeneralSecurityException {
        this.file = file;
        this.password = password;
        if (!file.exists()) {
            create();
        }
        reload();
    }

    public final synchronized void reload() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        keyStore = ks;
    }

    private void create() throws IOException, GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair caKeys = kpg.generateKeyPair();
        KeyPair signerKeys = kpg.generateKeyPair();
        X500Name caName = new X500Name("CN=MoldSign Test CA,O=MoldSign Test,C=MD");
        X509Certificate ca = issue(caName, caKeys, caName, caKeys.getPrivate(), true);
        X509Certificate signer = issue(new X500Name("CN=Test Signer,SERIALNUMBER=2001000000001,O=MoldSign Test,C=MD"),
                signerKeys, caName, caKeys.getPrivate(), false);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(SIGNER, signerKeys.getPrivate(), password, new X509Certificate[]{signer, ca});
        ks.setCertificateEntry("ca", ca);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, password);
        }
    }

    private static X509Certificate issue(X500Name subject, KeyPair keys, X500Name issuer, PrivateKey issuerKey, boolean ca)
            throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 5 * 365 * 86400000L), subject, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        try {
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (org.bouncycastle.operator.OperatorCreationException ex) {
            throw new GeneralSecurityException(ex);
        }
    }

    /** The keystore's certificates, then the imported ones; with privateOnly those with a private key only. */
    public synchronized List<CertificateModel> certificates(boolean privateOnly) throws GeneralSecurityException {
        List<CertificateModel> list = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (!privateOnly || keyStore.isKeyEntry(alias)) {
                list.add(model((X509Certificate) keyStore.getCertificate(alias)));
            }
        }
        if (!privateOnly) {
            for (X509Certificate c : imported) {
                list.add(model(c));
            }
        }
        return list;
    }

    /** The model of a certificate, saying whether the keystore holds its private key. */
    public synchronized CertificateModel model(X509Certificate certificate) throws GeneralSecurityException {
        CertificateModel cm = new CertificateModel();
        cm.setEncoded(certificate.getEncoded());
        String alias = keyStore.getCertificateAlias(certificate);
        cm.setPrivateKeyPresent(alias != null && keyStore.isKeyEntry(alias));
        cm.setProviderId(alias != null ? PROVIDER : "Imported");
        return cm;
    }

    /** The private key of the certificate, or null where the keystore has none. */
    public synchronized PrivateKey privateKey(CertificateModel cm) throws GeneralSecurityException {
        String alias = cm == null ? null : keyStore.getCertificateAlias(certificate(cm.getEncoded()));
        return alias != null && keyStore.isKeyEntry(alias) ? (PrivateKey) keyStore.getKey(alias, password) : null;
    }

    /** The certificate and its issuers, as far as the keystore and the imported certificates hold them. */
    public synchronized List<X509Certificate> chain(X509Certificate certificate) throws GeneralSecurityException {
        List<X509Certificate> known = new ArrayList<>(imported);
        for (String alias : Collections.list(keyStore.aliases())) {
            known.add((X509Certificate) keyStore.getCertificate(alias));
        }
        List<X509Certificate> chain = new ArrayList<>(List.of(certificate));
        X509Certificate last = certificate;
        while (!last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
            X509Certificate issuer = null;
            for (X509Certificate c : known) {
                if (c.getSubjectX500Principal().equals(last.getIssuerX500Principal()) && !chain.contains(c)) {
                    issuer = c;
                }
            }
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
            last = issuer;
        }
        return chain;
    }

    /** The keystore's certificates that have a private key. */
    public synchronized List<X509Certificate> keyCertificates() throws GeneralSecurityException {
        List<X509Certificate> list = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                list.add((X509Certificate) keyStore.getCertificate(alias));
            }
        }
        return list;
    }

    public X509Certificate importCertificate(File certificateFile) throws IOException, GeneralSecurityException {
        X509Certificate c;
        try (InputStream in = new FileInputStream(certificateFile)) {
            c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        for (X509Certificate known : imported) {
            if (Arrays.equals(known.getEncoded(), c.getEncoded())) {
                return c;
            }
        }
        imported.add(c);
        return c;
    }

    public static X509Certificate certificate(byte[] encoded) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(encoded));
    }
}
