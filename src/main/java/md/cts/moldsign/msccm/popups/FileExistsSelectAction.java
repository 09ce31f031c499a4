/*
 * Modal dialog built around a JOptionPane whose two buttons are labelled from the translations
 * bundle; the message fills in the file name through MessageFormat. A listener on the pane's value
 * maps the pressed button to an Action and closes the dialog. The caller shows the dialog and then
 * reads getResult.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Modal question asked when a destination file exists: overwrite it, or keep it and add the signature to it.
 */
public class FileExistsSelectAction extends JDialog {

    public enum Action {
        OVERWRITE, KEEP
    }

    /**
     * The default is KEEP, so closing the window without pressing a button keeps the file.
     */
    private Action result = Action.KEEP;

    public FileExistsSelectAction(String fileName) {
        super((Frame) null, true);
        ResourceBundle rbundle = ResourceBundle.getBundle("translations");
        setTitle(rbundle.getString("application.name"));
        final String overwrite = rbundle.getString("file_exists.overwrite");
        final JOptionPane pane = new JOptionPane(MessageFormat.format(rbundle.getString("file_exists.message"), fileName),
                JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                new String[]{overwrite, rbundle.getString("file_exists.keep")});
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // The pane's value is compared with the overwrite label. The keep button, or any
                // other value, maps to KEEP.
                result = overwrite.equals(pane.getValue()) ? Action.OVERWRITE : Action.KEEP;
                dispose();
            }
        });
        setContentPane(pane);
        pack();
    }

    public Action getResult() {
        return result;
    }
}
