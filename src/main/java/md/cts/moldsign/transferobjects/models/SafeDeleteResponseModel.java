/*
 * A JAXB response bean with a list of strings, deletedFiles, kept as passed in; its getter gives
 * null until set.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SafeDeleteResponseModel {

    private List<String> deletedFiles;

    public List<String> getDeletedFiles() {
        return deletedFiles;
    }

    public void setDeletedFiles(List<String> deletedFiles) {
        this.deletedFiles = deletedFiles;
    }
}
