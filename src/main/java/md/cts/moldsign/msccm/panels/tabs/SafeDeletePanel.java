/*
 * Keeps a one-column table of file paths, filled by the file chooser, by dropping files on the
 * table, or by setSelectedFile. After the user confirms, it sends every listed path to the
 * server's safe-delete service in a SwingWorker handed to a ProgressBarDialog. The worker posts
 * the list and then fetches the result from the location the post returns. It removes the reported
 * deleted paths from the table on the event thread and ends with a ProgressBarModel that counts
 * the files, the deleted ones and the rest.
 */
package md.cts.moldsign.msccm.panels.tabs;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.FileDragDropListener;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SafeDeleteClient;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

/**
 * Overwrites and removes the files of a list, after confirmation.
 */
public class SafeDeletePanel extends TabPanel {

    /**
     * Every label and message comes from the "translations" bundle for the default locale.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * The only column holds path strings; the delete action reads column 0 of each row and
     * compares those strings with the server's list.
     */
    private final DefaultTableModel model = new DefaultTableModel(new String[]{"File path"}, 0);
    private final JTable tblFiles = new JTable(model);
    private JButton btnAddFile;
    private JButton btnRemoveFile;
    private JButton btnDelete;

    public SafeDeletePanel() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tblFiles.setFillsViewportHeight(true);
        // Dropped files go straight into the same model the buttons edit.
        new DropTarget(tblFiles, new FileDragDropListener(model));
        btnAddFile = new JButton();
        btnRemoveFile = new JButton();
        btnDelete = new JButton();

        btnAddFile.setText(rbundle.getString("btn.addfile"));
        btnAddFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnAddFileActionPerformed(evt);
            }
        });

        btnRemoveFile.setText(rbundle.getString("btn.removefile"));
        btnRemoveFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnRemoveFileActionPerformed(evt);
            }
        });

        btnDelete.setText(rbundle.getString("btn.safe_delete"));
        btnDelete.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAddFile);
        buttons.add(btnRemoveFile);
        buttons.add(btnDelete);
        add(new JScrollPane(tblFiles), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private void btnRemoveFileActionPerformed(ActionEvent evt) {
        // getSelectedRow returns the first selected row, or -1 when none is selected, so with
        // several rows selected only the lowest one is removed. The table has no sorter, so the
        // view index is also the model index.
        if (tblFiles.getSelectedRow() != -1) {
            model.removeRow(tblFiles.getSelectedRow());
        }
    }

    private void btnAddFileActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(true);
        // Cancelling or closing the chooser adds nothing. With several files chosen, each is
        // appended as an absolute path, and paths already in the table are added again.
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File f : jfc.getSelectedFiles()) {
                model.addRow(new String[]{f.getAbsolutePath()});
            }
        }
    }

    private void btnDeleteActionPerformed(ActionEvent evt) {
        // An empty list ends with an error message before any question is asked.
        if (model.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, rbundle.getString("delete.err_msg.no_files"), rbundle.getString("application.name"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Any answer but Yes, closing the dialog included, leaves the files and the table
        // untouched.
        if (JOptionPane.showConfirmDialog(this, rbundle.getString("delete.confirm"), rbundle.getString("application.name"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The paths are copied here on the event thread, because the worker runs off it and must
        // not read the Swing model.
        final List<String> files = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            files.add((String) model.getValueAt(i, 0));
        }
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                // Announces the operation as a "currentOperation" property change to whatever
                // listens on the worker.
                firePropertyChange("currentOperation", null, rbundle.getString("delete.progress"));
                SafeDeleteInputModel sdim = new SafeDeleteInputModel();
                sdim.setFiles(files);
                SafeDeleteClient client = new SafeDeleteClient();
                ClientResponse cr = client.safeDeletePost(sdim);
                SafeDeleteResponseModel response;
                try {
                    // A null post response skips the fetch and ends as a plain failure below;
                    // otherwise the result is fetched from the Location the post returned.
                    response = cr == null ? null : client.safeDeleteGet(cr.getLocation());
                } catch (ServerException ex) {
                    // A server error ends with the failure text followed by the exception's own
                    // message on a new line.
                    return new ProgressBarModel(rbundle.getString("delete.err_msg.failed") + "\n" + ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                }
                if (response == null) {
                    return new ProgressBarModel(rbundle.getString("delete.err_msg.failed"), JOptionPane.ERROR_MESSAGE);
                }
                // A null list from the server is read as nothing deleted, so every file counts as
                // failed.
                final List<String> deleted = response.getDeletedFiles() == null ? new ArrayList<>() : response.getDeletedFiles();
                // Rows are removed on the event thread. The loop runs from the last row down, so
                // removing one row does not shift the rows still to be checked. A row goes only if
                // its string equals a returned path exactly.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        for (int i = model.getRowCount() - 1; i >= 0; i--) {
                            if (deleted.contains(model.getValueAt(i, 0))) {
                                model.removeRow(i);
                            }
                        }
                    }
                });
                // The report takes three numbers: listed, deleted, and their difference. With 3
                // files and 2 reported deleted, it gets 3, 2 and 1.
                return new ProgressBarModel(MessageFormat.format(rbundle.getString("delete.report"), files.size(), deleted.size(),
                        files.size() - deleted.size()), JOptionPane.INFORMATION_MESSAGE);
            }
        };
        // The worker is handed to the dialog, which is placed over this panel before it is shown.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * The operation name is not used; the name is appended as one row as it stands, without being
     * made absolute.
     */
    @Override
    public void setSelectedFile(String operation, String name) {
        model.addRow(new String[]{name});
    }
}
