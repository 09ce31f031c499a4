/*
 * A JAXB request bean for verification: a signature string, a signature id string and the list of
 * signed files, stored without checks.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VerifySignedFileInputModel {

    private String signature;
    private String signatureId;
    /**
     * No lazy default here, so the getter returns null when the XML has no entries.
     */
    private List<String> signedFiles;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }

    public List<String> getSignedFiles() {
        return signedFiles;
    }

    public void setSignedFiles(List<String> signedFiles) {
        this.signedFiles = signedFiles;
    }
}
