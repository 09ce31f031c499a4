/*
 * A JAXB root holding one CertificateModel rather than CertificatesModel's list; its getter
 * returns null until set.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SingleCertificatesModel {

    private CertificateModel certificateModel;

    public CertificateModel getCertificateModel() {
        return certificateModel;
    }

    public void setCertificateModel(CertificateModel certificateModel) {
        this.certificateModel = certificateModel;
    }
}
