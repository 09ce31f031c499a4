/*
 * A JAXB root wrapping the top-level XAdESSignatureModel list; countersignatures sit inside each
 * entry, and the getter returns null until set.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XadesSignatureModelContainer {

    private List<XAdESSignatureModel> signatures;

    public List<XAdESSignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }
}
