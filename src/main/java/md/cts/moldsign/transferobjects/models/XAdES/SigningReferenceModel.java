/*
 * A JAXB bean that pairs a reference string with a path string.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SigningReferenceModel {

    private String reference;
    private String path;

    /**
     * JAXB needs this no-argument constructor to create the bean before filling it through the
     * setters.
     */
    public SigningReferenceModel() {
    }

    /**
     * Lets code build a filled pair in one step; it does no checks on either argument.
     */
    public SigningReferenceModel(String reference, String path) {
        this.reference = reference;
        this.path = path;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
