// Stand-in for IAIK-JCE's iaik.x509.X509Certificate: the members this project calls, on the JDK's certificate
// parser; subject and issuer come back as iaik.asn1.structures.Name.
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

/**
 * Unlike IAIK's class, which extends java.security.cert.X509Certificate, this stub extends nothing
 * and just delegates to a JDK certificate.
 */
public class X509Certificate {

    private final java.security.cert.X509Certificate certificate;

    public X509Certificate(byte[] encoded) throws CertificateException {
        certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public Principal getSubjectDN() {
        return new Name(certificate.getSubjectX500Principal());
    }

    public Principal getIssuerDN() {
        return new Name(certificate.getIssuerX500Principal());
    }

    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return certificate.getEncoded();
    }
}
