/*
 * Wires a listener to the worker and a window listener to itself. The worker starts only when the
 * modal window opens. Property changes update the label and the bar, and the DONE state closes the
 * dialog and then shows the worker's result.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.models.ProgressBarModel;

/**
 * Modal dialog that runs a worker once it is shown, shows its "currentOperation" text and its "progress", closes
 * when the worker is done and then shows the message the worker returned.
 */
public class ProgressBarDialog extends JDialog {

    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");

    public ProgressBarDialog(final SwingWorker<ProgressBarModel, String> worker) {
        super((Frame) null, true);
        setTitle(rbundle.getString("application.name"));
        // The user cannot close the dialog; only the worker's DONE state closes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        final JLabel lblOperation = new JLabel(" ");
        final JProgressBar progressBar = new JProgressBar(0, 100);
        // The bar stays indeterminate until the first progress event; progress values from 0 to
        // 100 then fill the bar's range.
        progressBar.setIndeterminate(true);
        getContentPane().setLayout(new BorderLayout(5, 5));
        lblOperation.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getContentPane().add(lblOperation, BorderLayout.NORTH);
        getContentPane().add(progressBar, BorderLayout.CENTER);
        setSize(400, 110);

        worker.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if ("currentOperation".equals(evt.getPropertyName())) {
                    lblOperation.setText((String) evt.getNewValue());
                } else if ("progress".equals(evt.getPropertyName())) {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue((Integer) evt.getNewValue());
                } else if (SwingWorker.StateValue.DONE == evt.getNewValue()) {
                    dispose();
                    showResult(worker);
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Starting the worker here, instead of in the constructor, means a worker that
                // finishes quickly cannot dispose the dialog before setVisible opens it. Otherwise
                // the dialog would open after the fact and never close.
                worker.execute();
            }
        });
    }

    private void showResult(SwingWorker<ProgressBarModel, String> worker) {
        ProgressBarModel result;
        try {
            // The worker is already DONE, so get returns at once without blocking.
            result = worker.get();
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(ProgressBarDialog.class.getName()).log(Level.SEVERE, null, ex);
            // An exception thrown by doInBackground arrives wrapped, and its cause's text becomes
            // the error message.
            result = new ProgressBarModel(String.valueOf(ex.getCause()), JOptionPane.ERROR_MESSAGE);
        }
        // A worker that returns null ends without showing a message.
        if (result != null) {
            JOptionPane.showMessageDialog(getOwner(), result.getMessage(), rbundle.getString("application.name"), result.getType());
        }
    }
}
