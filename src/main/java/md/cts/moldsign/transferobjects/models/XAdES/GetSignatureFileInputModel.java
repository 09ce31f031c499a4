/*
 * A JAXB request bean carrying one string, signatureFile, stored as given with no checks.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GetSignatureFileInputModel {

    private String signatureFile;

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }
}
