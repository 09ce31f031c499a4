/*
 * Key and value pair that JAXB binds to XML. The public no-argument constructor and the setters
 * let it be built from XML, and the two-argument constructor builds it directly in code.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CertificateDetailsModel {

    private String keyName;
    private String value;

    public CertificateDetailsModel() {
    }

    public CertificateDetailsModel(String keyName, String value) {
        this.keyName = keyName;
        this.value = value;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
