/*
 * A JAXB request bean for signing: the files to sign, destination and signature file strings, a
 * signature reference, the signer's CertificateModel, and three strings naming format, type and
 * algorithm. It only carries data. Nothing checks that fields agree or are present, so the code
 * that uses it must handle nulls.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SignFileInputModel {

    /**
     * Unlike CertificatesModel, this getter does no lazy creation and returns null until the list
     * is set.
     */
    private List<String> filesToSign;
    private String destinationFile;
    private String signatureFile;
    private String signatureReference;
    private CertificateModel certificate;
    /**
     * These three are free-form strings, and this bean checks none of them against any set of
     * allowed values.
     */
    private String signFormat;
    private String type;
    private String signAlgorithm;

    public List<String> getFilesToSign() {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign) {
        this.filesToSign = filesToSign;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }
}
