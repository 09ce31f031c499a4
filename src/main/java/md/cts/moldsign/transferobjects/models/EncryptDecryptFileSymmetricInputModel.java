/*
 * A JAXB request bean with three strings, sourceFile, destinationFile and password, stored without
 * any check.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptDecryptFileSymmetricInputModel {

    private String sourceFile;
    private String destinationFile;
    /**
     * A plain String with a public getter and setter, so JAXB marshals it into the XML like the
     * other two fields.
     */
    private String password;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
