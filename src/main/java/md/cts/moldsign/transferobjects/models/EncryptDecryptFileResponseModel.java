/*
 * A JAXB response bean with one string, destinationFile, stored as given and null until set.
 */
package md.cts.moldsign.transferobjects.models;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptDecryptFileResponseModel {

    private String destinationFile;

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }
}
