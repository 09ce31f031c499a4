/*
 * A JAXB request bean carrying three strings, signatureFile, destinationFile and
 * signatureReference. Its setters store values unchecked, so each may be null or empty after
 * unmarshalling, and the code that uses the bean must handle that.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeleteSignatureInputModel {

    private String signatureFile;
    private String destinationFile;
    private String signatureReference;

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }
}
