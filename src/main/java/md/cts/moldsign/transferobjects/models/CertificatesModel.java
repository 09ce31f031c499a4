/*
 * A JAXB root that wraps a list of CertificateModel entries, so a set of certificates travels as
 * one XML document.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CertificatesModel {

    private List<CertificateModel> certificateModel;

    public List<CertificateModel> getCertificateModel() {
        // Creates an empty list on first read, so callers can add to it and never get null back.
        if (certificateModel == null) {
            certificateModel = new ArrayList<>();
        }
        return certificateModel;
    }

    public void setCertificateModel(List<CertificateModel> certificateModel) {
        this.certificateModel = certificateModel;
    }
}
