/*
 * A JAXB request bean with a list of strings, files, which stays null until it is set.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SafeDeleteInputModel {

    private List<String> files;

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }
}
