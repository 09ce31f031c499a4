/*
 * A JAXB bean with one string, file.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ImportCertificateModel {

    private String file;

    /**
     * JAXB needs this no-argument constructor to create the object before it calls setFile.
     */
    public ImportCertificateModel() {
    }

    public ImportCertificateModel(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
