package md.cts.moldsign.transferobjects.models;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A certificate as the crypto server lists it: its DER bytes, the provider that holds it and whether its
 * private key is there.
 */
@XmlRootElement
public class CertificateModel {

    private byte[] encoded;
    private String providerId;
    private boolean privateKeyPresent;

    @XmlTransient
    public X509Certificate getCertificate() {
        try {
            return new X509Certificate(encoded);
        } catch (CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    public void setPrivateKeyPresent(boolean privateKeyPresent) {
        this.privateKeyPresent = privateKeyPresent;
    }

    /** The subject's name: the label of the certificate chain tree. */
    @Override
    public String toString() {
        return getCertificate().getSubjectDN().getName();
    }
}
