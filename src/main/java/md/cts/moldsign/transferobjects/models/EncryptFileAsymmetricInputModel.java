/*
 * A JAXB request bean pairing two file strings with the CertificateModel to use, all stored
 * unchecked.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptFileAsymmetricInputModel {

    private String sourceFile;
    private String destinationFile;
    private CertificateModel certificate;

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }
}
