/*
 * Builds a Swing tab where the user collects files in a one-column table, picks a certificate, a
 * destination and signature options, and then sends the files to a remote signing client. Adding
 * or removing rows recomputes which formats are allowed: PAdES only when every row ends in "pdf",
 * embedded XAdES only when no file exceeds 100 KB. The format, type and "separate" controls are
 * chained by listeners, so each choice narrows the next one. Pressing Sign checks the inputs, asks
 * for a certificate if none is set, and then runs one of three background workers chosen from the
 * format and the separate flag. Each worker shows its progress and final report through a progress
 * dialog. The PDF and separate-XAdES workers remove the rows they signed.
 */
package md.cts.moldsign.msccm.panels;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DebugGraphics;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import md.cts.moldsign.msccm.ConvertDocToPdf;
import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.FileDragDropListener;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;
import md.cts.moldsign.msccm.popups.FileExistsSelectAction;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

/**
 * Signing tab that also acts as the certificate observer. A certificate dialog calls
 * onCertificateSelected on it, and that call is the only place selectedCertificate is set.
 */
public class SignMultipleFilesPanel extends TabPanel implements SelectCertificateObserver {

    private ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private CertificateModel selectedCertificate;
    /**
     * Holds a reference to this panel so the anonymous SwingWorker bodies, where "this" means the
     * worker, can register the panel as observer and position dialogs relative to it.
     */
    private SignMultipleFilesPanel self;
    /**
     * Input model passed to the constructor. It seeds the table and destination, and the XAdES
     * workers then overwrite its fields in place before each request.
     */
    private SignFileInputModel sfim;
    private DefaultTableModel model;
    /**
     * Last XAdES result from the server, exposed through getResult. The separate-signature worker
     * overwrites it for each file, so after a batch it holds only the last one returned.
     */
    private XadesSignatureModelContainer result;
    /**
     * True while every table row ends in "pdf". When false, correctSigningOptions leaves the PAdES
     * formats out of the format list.
     */
    private boolean pdfEnabled = true;
    /**
     * True while no listed file is larger than 100 KB. When false, setSignatureType forces the
     * type to Detached for XAdES formats.
     */
    private boolean xadesEmbeddedEnabled = true;
    private JButton browseCertificates;
    private JButton btnAddFile;
    private JButton btnRemoveFile;
    private JButton btnSaveFileTo;
    private JButton btnSignFile;
    private JCheckBox cbxSeparate;
    private JComboBox cmbSignatureAlgorithm;
    private JComboBox cmbSignatureFormat;
    private JComboBox cmbSignatureType;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JTextField jtfCertificate;
    private JTextField jtfSaveFileTo;
    private JLabel lblSignatureAlgorithm;
    private JLabel lblSignatureFormat;
    private JLabel lblSignatureType;
    private JTable tblFiles;

    /**
     * Creates new form SignMultipleFilesPanel
     */
    public SignMultipleFilesPanel() {
        // An empty input model gives an empty table and an empty destination field.
        this(new SignFileInputModel());
    }

    public SignMultipleFilesPanel(SignFileInputModel sfim) {
        self = this;
        this.sfim = sfim;
        // The order matters: initTable adds listeners and items to the components built here, and
        // fillComponents adds rows to the model that initTable creates.
        initComponents();
        this.initTable();
        this.fillComponents();
    }

    /**
     * Builds and lays out every widget and wires each button to its handler. The table model set
     * here is replaced in initTable.
     */
    private void initComponents() {
        jLabel2 = new JLabel();
        jPanel6 = new JPanel();
        cmbSignatureFormat = new JComboBox<String>();
        lblSignatureFormat = new JLabel();
        cmbSignatureType = new JComboBox<String>();
        lblSignatureAlgorithm = new JLabel();
        cmbSignatureAlgorithm = new JComboBox<String>();
        lblSignatureType = new JLabel();
        btnSignFile = new JButton();
        jtfCertificate = new JTextField();
        browseCertificates = new JButton();
        jLabel3 = new JLabel();
        jtfSaveFileTo = new JTextField();
        btnSaveFileTo = new JButton();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tblFiles = new JTable();
        btnRemoveFile = new JButton();
        btnAddFile = new JButton();
        cbxSeparate = new JCheckBox();

        setAutoscrolls(true);

        // Labels come from the "translations" bundle, so every key used here must exist in each
        // locale's bundle or getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("translations"); //NOI18N
        jLabel2.setText(bundle.getString("choose certificate")); // NOI18N

        jPanel6.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("sign.border.title.signFormat"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.BLACK)); // NOI18N

        lblSignatureFormat.setText(bundle.getString("sign.lbl.sign_format")); // NOI18N

        lblSignatureAlgorithm.setText(bundle.getString("sign.lbl.algorithm")); // NOI18N

        lblSignatureType.setText(bundle.getString("sign.lbl.sign_type")); // NOI18N

        // Options row: format, algorithm and type combo boxes, each next to its label, with
        // flexible gaps between the pairs.
        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblSignatureFormat, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cmbSignatureFormat, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lblSignatureAlgorithm)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cmbSignatureAlgorithm, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lblSignatureType, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cmbSignatureType, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
                );
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(cmbSignatureType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(cmbSignatureAlgorithm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(lblSignatureType))
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(cmbSignatureFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(lblSignatureFormat)
                .addComponent(lblSignatureAlgorithm)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

        btnSignFile.setText(bundle.getString("sign.btn.sign")); // NOI18N
        btnSignFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSignFileActionPerformed(evt);
            }
        });

        jtfCertificate.setEditable(false);

        browseCertificates.setText(bundle.getString("btn.choose")); // NOI18N
        browseCertificates.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                browseCertificatesActionPerformed(evt);
            }
        });

        jLabel3.setText(bundle.getString("saveFileTo")); // NOI18N

        btnSaveFileTo.setText(bundle.getString("btn.browse")); // NOI18N
        btnSaveFileTo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSaveFileToActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("title.border.addFilestoSign"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.BLACK)); // NOI18N
        jPanel1.setDebugGraphicsOptions(DebugGraphics.NONE_OPTION);

        // This placeholder model has no listeners; initTable swaps in the model that the rest of
        // the panel reads.
        tblFiles.setModel(new DefaultTableModel(
                new Object[][] {

                },
                new String [] {
                        "File Path"
                }
                ));
        tblFiles.setFillsViewportHeight(true);
        tblFiles.setMinimumSize(null);
        // A fixed preferred height of 30 makes the scroll pane, rather than the table's own size,
        // decide how much of the list is visible.
        tblFiles.setPreferredSize(new Dimension(100, 30));
        jScrollPane1.setViewportView(tblFiles);

        btnRemoveFile.setText(bundle.getString("btn.removefile")); // NOI18N
        btnRemoveFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnRemoveFileActionPerformed(evt);
            }
        });

        btnAddFile.setText(bundle.getString("btn.addfile")); // NOI18N
        btnAddFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnAddFileActionPerformed(evt);
            }
        });

        cbxSeparate.setText(bundle.getString("sign.signFilesSeparately")); // NOI18N
        cbxSeparate.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cbxSeparateActionPerformed(evt);
            }
        });

        // File list area: the table on top, and the separate checkbox with the add and remove
        // buttons on a row below.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jScrollPane1)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(cbxSeparate)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnAddFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRemoveFile)))
                .addContainerGap())
                );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAddFile)
                .addComponent(btnRemoveFile)
                .addComponent(cbxSeparate))
                .addContainerGap())
                );

        // Outer layout, top to bottom: file list, certificate row, destination row, options panel,
        // then the Sign button aligned right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel2)
                .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jtfSaveFileTo)
                .addComponent(jtfCertificate))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(browseCertificates, GroupLayout.Alignment.TRAILING)
                .addComponent(btnSaveFileTo, GroupLayout.Alignment.TRAILING)))
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(btnSignFile)))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2)
                .addComponent(jtfCertificate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(browseCertificates))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel3)
                .addComponent(jtfSaveFileTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnSaveFileTo))
                .addGap(18, 18, 18)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSignFile)
                .addContainerGap()));
    }
    /**
     * Checks run in order: at least one file, then a destination unless the field is disabled,
     * then a certificate. The first failed check shows a message or opens the certificate picker,
     * and only when all pass is the signing worker started.
     */
    private void btnSignFileActionPerformed(ActionEvent evt) {
        if (tblFiles.getRowCount() < 1) {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_select_file_to_sign"), rbundle.getString("sign.err_msg.please_select_file_to_sign"), JOptionPane.ERROR_MESSAGE);
            tblFiles.requestFocus();
            return;
        }

        // The destination field is disabled while "sign separately" is checked, because each file
        // then gets its own output name, so a blank value is accepted in that mode.
        if (jtfSaveFileTo.isEnabled() && "".equals(jtfSaveFileTo.getText().trim())) {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.save_signed_file_to"), rbundle.getString("sign.err_msg.save_signed_file_to"), JOptionPane.ERROR_MESSAGE);
            jtfSaveFileTo.requestFocus();
            return;
        }

        // With no certificate yet, the user is sent through the same picker as the Choose button
        // before signing goes on.
        if (selectedCertificate == null) {
            SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

                @Override
                protected ProgressBarModel doInBackground() {
                    firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.reading_certificates"));
                    CertificateTableSelectorDialog csd = new CertificateTableSelectorDialog(null, true);
                    // Registering the panel means the dialog's selection comes back through
                    // onCertificateSelected, which sets selectedCertificate.
                    csd.registerObserver(self);
                    csd.setLocationRelativeTo(self);
                    csd.setVisible(true);
                    return null;
                }
            };
            ProgressBarDialog pbd = new ProgressBarDialog(worker);
            pbd.setLocationRelativeTo(this);
            pbd.setVisible(true);
            // Checked again once the progress dialog returns; if the picker was closed without a
            // choice the field is still null, and signing stops here.
            if (selectedCertificate == null) {
                return;
            }
        }
        // The worker is picked from the current format and separate flag at the moment Sign is
        // pressed.
        SwingWorker<ProgressBarModel, String> worker = getAppropriateWorker();
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Opens the certificate picker inside a progress dialog. The picker reports back through
     * onCertificateSelected, which replaces any certificate chosen earlier.
     */
    private void browseCertificatesActionPerformed(ActionEvent evt) {

        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() {
                firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.reading_certificates"));
                CertificateTableSelectorDialog csd = new CertificateTableSelectorDialog(null, true);
                csd.registerObserver(self);
                csd.setLocationRelativeTo(self);
                csd.setVisible(true);
                return null;
            }
        };
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Lets the user choose a single destination file. A path equal to one of the listed inputs is
     * refused and the field is cleared, so a source is never named as its own output.
     */
    private void btnSaveFileToActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        int dialogResult = jfc.showSaveDialog(this);
        if (dialogResult == JFileChooser.APPROVE_OPTION) {
            String fileName = jfc.getSelectedFile().toString();
            List<String> filesToSign = new ArrayList<String>();
            // Collects the exact path strings in the table. The comparison below is plain string
            // equality, so the same file written with different case or separators is not caught.
            for (int i = 0; i < tblFiles.getRowCount(); i++) {
                Object object = model.getValueAt(i, 0);
                if (object instanceof String) {
                    filesToSign.add((String) object);
                }
            }
            if (filesToSign.contains(fileName)) {
                JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.destination_sign_file_error"), rbundle.getString("sign.err_msg.destination_sign_file_error"), JOptionPane.ERROR_MESSAGE);
                jtfSaveFileTo.setText("");
            } else {
                jtfSaveFileTo.setText(fileName);
            }
        }
    }

    /**
     * Removes only the row that getSelectedRow returns, which is the lowest selected index when
     * several rows are selected. With nothing selected it shows an error instead.
     */
    private void btnRemoveFileActionPerformed(ActionEvent evt) {
        int selectedRow = tblFiles.getSelectedRow();
        if (selectedRow != -1) {
            model.removeRow(selectedRow);
            // The extra data-changed event also reaches the model listener, which recomputes the
            // allowed formats.
            model.fireTableDataChanged();
        } else {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_select_file_to_remove"), rbundle.getString("sign.err_msg.please_select_file_to_remove"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Multi-select chooser. Each chosen file is appended as its absolute path, so choosing a file
     * twice gives duplicate rows.
     */
    private void btnAddFileActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        jfc.setAcceptAllFileFilterUsed(false);
        jfc.setMultiSelectionEnabled(true);
        int openDialogResponse = jfc.showOpenDialog(this);
        if (openDialogResponse == JFileChooser.APPROVE_OPTION) {
            for (File f : jfc.getSelectedFiles()) {
                model.addRow(new String[]{f.getAbsolutePath()});
                // Only the first file can fill the destination, because the field is no longer
                // blank after that call.
                autoFillDestinationFile(f.getAbsolutePath());
            }
            // Fires one more full change so the format options reflect the whole batch of new
            // rows.
            model.fireTableDataChanged();
        }
    }

    /**
     * Turning separate signing on clears the single destination, since each file will get its own
     * name instead.
     */
    private void cbxSeparateActionPerformed(ActionEvent evt) {
        if (cbxSeparate.isSelected()) {
            jtfSaveFileTo.setText("");
        }
    }

    /**
     * Suggests a destination by appending ".xades" to the original path, for example "C:/in/a.txt"
     * becomes "C:/in/a.txt.xades". It does nothing in separate mode, for a null or blank original,
     * or when the field already holds text, so a value the user typed is never overwritten.
     */
    public void autoFillDestinationFile(String originalFile) {
        if (cbxSeparate.isSelected()) {
            return;
        }
        if (originalFile != null && !"".equals(originalFile.trim()) && jtfSaveFileTo.getText() != null && "".equals(jtfSaveFileTo.getText().trim())) {
            jtfSaveFileTo.setText(originalFile + ".xades");
        }
    }

    /**
     * Replaces the table model, wires the format, type and separate controls into a chain of
     * dependent options, and fills the format list once so the combo is not empty at start-up.
     */
    private void initTable() {
        model = new DefaultTableModel();
        model.addColumn("File path");
        // Every change to the model, including adds, removals, cell edits and drops, recalculates
        // the allowed formats and types.
        model.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                setSigningPossibilities();
            }
        });
        tblFiles.setModel(model);

        // Drag and drop onto the table is handed to FileDragDropListener with the same model, so
        // dropped files also pass through the listener above.
        new DropTarget(tblFiles, new FileDragDropListener(model));

        // The item text "Detached" and "Embedded" is matched by string in the listeners and in
        // setSignatureType, so renaming an item here breaks those checks.
        cmbSignatureType.addItem("Detached");
        cmbSignatureType.addItem("Embedded");

        cmbSignatureAlgorithm.addItem("SHA-256");
        cmbSignatureAlgorithm.addItem("SHA-1");

        // Whenever the selected format changes, including when correctSigningOptions refills the
        // list, the type combo is adjusted. A null selection happens while the list is emptied and
        // is ignored.
        cmbSignatureFormat.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedFormat = (String) cmbSignatureFormat.getSelectedItem();
                if (selectedFormat == null) {
                    return;
                }
                setSignatureType(selectedFormat);
            }
        });

        // Embedded signatures force separate mode and lock the checkbox. Through the change
        // listener below, this also disables the single destination field.
        cmbSignatureType.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedType = (String) cmbSignatureType.getSelectedItem();
                if ("Embedded".equals(selectedType)) {
                    cbxSeparate.setSelected(true);
                    cbxSeparate.setEnabled(false);
                } else {
                    cbxSeparate.setEnabled(true);
                }
            }
        });

        // The destination field and its Browse button are enabled only in single-output mode, and
        // btnSignFileActionPerformed relies on this to skip the destination check.
        cbxSeparate.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                jtfSaveFileTo.setEnabled(!cbxSeparate.isSelected());
                btnSaveFileTo.setEnabled(!cbxSeparate.isSelected());
            }
        });

        // With an empty table both flags stay true, so the first format in the list, PAdES-T, is
        // selected at start-up and the type is locked to Embedded.
        setSigningPossibilities();

    }

    /**
     * Resets both flags to true and clears them as rows fail a test. For example, a.pdf and b.docx
     * clear pdfEnabled, and a 150 KB a.pdf (more than 102400 bytes) clears xadesEmbeddedEnabled.
     */
    private void setSigningPossibilities() {
        pdfEnabled = true;
        xadesEmbeddedEnabled = true;
        for (int i = 0; i < model.getRowCount(); i++) {
            if (!(model.getValueAt(i, 0) instanceof String) || model.getValueAt(i, 0) != null) {
                String fileName = (String) model.getValueAt(i, 0);
                // The test is on the trimmed, lower-cased text ending, so "SCAN.PDF" counts as
                // PDF, and so does any name ending in "pdf" even without a dot.
                if (!fileName.trim().toLowerCase().endsWith("pdf")) {
                    pdfEnabled = false;
                }
                File f = new File(fileName);
                // File.length returns 0 for a path that does not exist, so missing files never
                // disable embedded XAdES.
                if (f.length() > 100 * 1024) {
                    xadesEmbeddedEnabled = false;
                }
            }
        }
        // Rebuilds the format list from the flags just computed.
        correctSigningOptions();
    }

    /**
     * Rebuilds the format combo from scratch each time the table changes. The user's previous
     * format choice is lost and the first allowed entry becomes selected.
     */
    private void correctSigningOptions() {
        // format
        List<String> possibleFormatValues = new ArrayList<String>();
        // The PAdES entries come first, so whenever they are allowed, PAdES-T is the format
        // selected after a rebuild.
        if (pdfEnabled) {
            possibleFormatValues.add("PAdES-T");
            possibleFormatValues.add("PAdES");
        }

        // The XAdES formats are always offered, whatever the files are.
        possibleFormatValues.add("XAdES-T");
        possibleFormatValues.add("XAdES-BES");
        possibleFormatValues.add("XAdES-C");

        // Emptying the combo and adding the first item changes the selection, and each change runs
        // the format listener and so setSignatureType.
        cmbSignatureFormat.removeAllItems();
        for (String item : possibleFormatValues) {
            cmbSignatureFormat.addItem(item);
        }
    }

    /**
     * For PAdES the type is fixed to Embedded. For XAdES the type stays free unless a file is over
     * 100 KB, in which case it is fixed to Detached.
     */
    private void setSignatureType(String selectedFormat) {
        if ("PAdES".equals(selectedFormat) || "PAdES-T".equals(selectedFormat)) {
            cmbSignatureType.setSelectedItem("Embedded");
            cmbSignatureType.setEnabled(false);
        } else {
            // When the type is unlocked again, the earlier value is kept rather than reset.
            if (xadesEmbeddedEnabled) {
                cmbSignatureType.setEnabled(true);
            } else {
                cmbSignatureType.setSelectedItem("Detached");
                cmbSignatureType.setEnabled(false);
            }
        }
    }

    /**
     * Copies the input model into the form: the destination first, so that autoFillDestinationFile
     * then sees a non-empty field and keeps the given destination, and then one row per file.
     */
    private void fillComponents() {
        if (sfim.getDestinationFile() != null) {
            jtfSaveFileTo.setText(sfim.getDestinationFile());
        }
        if (sfim.getFilesToSign() != null) {
            for (String str : sfim.getFilesToSign()) {
                model.addRow(new String[]{str});
                autoFillDestinationFile(str);
            }
            model.fireTableDataChanged();
        }
    }

    /**
     * Gives the last XAdES result. It is null until a XAdES worker gets a non-null answer, and PDF
     * signing never sets it.
     */
    public XadesSignatureModelContainer getResult() {
        return result;
    }

    /**
     * Paths of temporary PDFs made by convertDocToPdf. getAppropriateWorker clears the list and
     * PdfSigningWorker deletes the files after its run.
     */
    private List<String> filesDocToPdf = new ArrayList<String>();

    /**
     * Called by the certificate dialog. The field shows only the name part extracted from the
     * certificate's subject DN, while the full model is kept for the workers.
     */
    public void onCertificateSelected(CertificateModel cm) {
        selectedCertificate = cm;
        jtfCertificate.setText(CustomCertificatePopupTableModel.getNameFromDN(selectedCertificate.getCertificate().getSubjectDN()));
    }

    /**
     * XAdES formats use the per-file worker in separate mode and the single-request worker
     * otherwise; any other selection, meaning a PAdES format, uses the PDF worker.
     */
    private SwingWorker<ProgressBarModel, String> getAppropriateWorker() {
        // The temporary-file list is reset before each signing run, so only files from this run
        // are deleted.
        filesDocToPdf.clear();
        SwingWorker<ProgressBarModel, String> worker;
        if ("XAdES-BES".equals(this.cmbSignatureFormat.getSelectedItem()) || "XAdES-T".equals(this.cmbSignatureFormat.getSelectedItem()) || "XAdES-C".equals(this.cmbSignatureFormat.getSelectedItem())) {
            if (cbxSeparate.isSelected()) {
                worker = new XadesMultipleSignatureWorker();
            } else {
                worker = new XadesSingleSignatureWorker();
            }

        } else {
            worker = new PdfSigningWorker();
        }
        return worker;
    }

    /**
     * Replaces each Word path in the table with a converted PDF and records the new paths for
     * later deletion. It returns false when a row is neither Word nor PDF by name.
     */
    private boolean convertDocToPdf() {
        String fileNamePdf = "";
        boolean onlyPdf = true;
        for (int i = 0; i < tblFiles.getRowCount(); i++) {
            Object object = model.getValueAt(i, 0);
            if (object instanceof String) {
                fileNamePdf = (String) object;
                // A path counts as Word when the text after its last ".doc" is at most five
                // characters: "r.doc" (".doc", 4) and "r.docx" (".docx", 5) are converted, while
                // "r.doc.bak" (8) is left alone and still does not count against onlyPdf.
                if (fileNamePdf.contains(".doc")) {
                    if (fileNamePdf.substring(fileNamePdf.lastIndexOf(".doc")).length() <= 5) {
                        fileNamePdf = new ConvertDocToPdf(".tmp").convert(fileNamePdf);
                        // Writing into the model fires the table listener, so the format options
                        // are recomputed against the converted names.
                        model.setValueAt(fileNamePdf, i, 0);
                        filesDocToPdf.add(fileNamePdf);
                    }
                } else if (!fileNamePdf.contains(".pdf")) {
                    onlyPdf = false;
                }
            }
        }
        return onlyPdf;
    }

    /**
     * Entry point used from outside the panel to add one file; the action argument is not read.
     * The row is added and the destination is suggested as for a manual add.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        model.addRow(new String[]{fileName});
        autoFillDestinationFile(fileName);
        model.fireTableDataChanged();
    }

    /** Thread and worker classes */
    /* *********************************************************************** */
    /**
     * Class for creation of xades signatures, both embedded and detached
     */
    private class XadesSingleSignatureWorker extends SwingWorker<ProgressBarModel, String> {

        /**
         * Sends every listed file in one request and writes the result to the single destination.
         * The XAdES model returned is stored in result.
         */
        @Override
        protected ProgressBarModel doInBackground() {
            firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.setting_params"));
            List<String> filesToSign = new ArrayList<String>();
            for (int i = 0; i < tblFiles.getRowCount(); i++) {
                Object object = model.getValueAt(i, 0);
                if (object instanceof String) {
                    filesToSign.add((String) object);
                }
            }
            // One destination serves both the destination and the signature file of the request.
            String destFileName = jtfSaveFileTo.getText();
            // If the file exists, the user may choose to delete it before the request is sent; any
            // other choice leaves the existing file in place.
            checkDestFileAlreadyExists(destFileName);
            sfim.setDestinationFile(destFileName);
            sfim.setSignatureFile(destFileName);
            sfim.setCertificate(selectedCertificate);
            sfim.setFilesToSign(filesToSign);
            sfim.setSignFormat((String) cmbSignatureFormat.getSelectedItem());
            sfim.setType((String) cmbSignatureType.getSelectedItem());
            sfim.setSignAlgorithm((String) cmbSignatureAlgorithm.getSelectedItem());
            SignFileClient sfc = new SignFileClient();
            firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.signing_file"));
            // The null argument means no earlier session is passed, so this one request starts on
            // its own.
            ClientResponse cr = sfc.signFilePost(sfim,null);

            // A null response, a server exception or a null result are each reported as failure.
            // Only a server exception adds its message to the report.
            if (cr != null) {
                try {
                    result = sfc.signFileGet(cr.getLocation(),false);
                } catch (ServerException ex) {
                    // TODO handle server exceptions
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n"+ex.getMessage(), JOptionPane.ERROR_MESSAGE);


                }
                if (result != null) {
                    // Progress jumps straight to 100 because the whole batch is a single request.
                    setProgress(100);
                    return new ProgressBarModel(rbundle.getString("sign.succes.file_signed"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed"), JOptionPane.ERROR_MESSAGE);
                }
            } else {
                return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Class for creation of multiple xades signatures, each in a different
     * signature file
     */
    private class XadesMultipleSignatureWorker extends SwingWorker<ProgressBarModel, String> {

        /**
         * Signs each row in its own request, writing "<path>.xades" beside the source. It counts
         * successes, removes the signed rows on the event thread, and returns a summary report.
         */
        @Override
        protected ProgressBarModel doInBackground() {
            firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.setting_params"));
            List<String> filesToSign = new ArrayList<String>();

            // This value is overwritten inside the loop for every file, so only the per-file names
            // reach the server.
            sfim.setDestinationFile(jtfSaveFileTo.getText());
            sfim.setCertificate(selectedCertificate);
            sfim.setSignFormat((String) cmbSignatureFormat.getSelectedItem());
            sfim.setType((String) cmbSignatureType.getSelectedItem());
            sfim.setSignAlgorithm((String) cmbSignatureAlgorithm.getSelectedItem());
            SignFileClient sfc = new SignFileClient();
            // The row count is read once. Rows added while the worker runs are not signed, and the
            // indexes recorded below refer to this snapshot.
            int nrFilesToSign = tblFiles.getRowCount();
            List<Integer> filesToRemove = new ArrayList<Integer>(nrFilesToSign);
            // The session id from the first response is reused for every later post, so all files
            // share one server session.
            String previousSession = null;
            for (int i = 0; i < nrFilesToSign; i++) {
                Object object = model.getValueAt(i, 0);
                String fileName = "";
                if (object instanceof String) {
                    fileName = (String) object;
                }
                filesToSign.clear();
                filesToSign.add(fileName);
                firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.signing_file") + " : " + fileName);
                sfim.setFilesToSign(filesToSign);
                // For example, "C:/in/a.pdf" becomes "C:/in/a.pdf.xades". A non-string cell gives
                // the empty path and so ".xades".
                String destFileName = fileName + ".xades";
                checkDestFileAlreadyExists(destFileName);
                sfim.setDestinationFile(destFileName);
                sfim.setSignatureFile(destFileName);
                ClientResponse cr = sfc.signFilePost(sfim,previousSession);
                // Progress is reported before each result: with four files it moves through 0, 25,
                // 50 and 75, and reaches 100 after the loop.
                setProgress(i * 100 / nrFilesToSign);
                if (cr != null) {
                    // The header is read only from the first response that arrives; if the first
                    // post returns null, the next successful one provides it.
                    if (previousSession == null) {
                        previousSession = cr.getHeaders().getFirst("sessionId");
                    }
                    try {
                        // The flag is true for every file except the last, so the final call is
                        // the only one made with false.
                        result = sfc.signFileGet(cr.getLocation(),(i < nrFilesToSign-1));
                    } catch (ServerException ex) {
                        // TODO Handle server errors
                        continue;
                    }
                    // A server exception or a null result leaves the row in the table, so the user
                    // can retry just the failed files.
                    if (result != null) {
                        filesToRemove.add(i);
                    }

                }
            }

            // Failures count every file not recorded as signed, including null responses and
            // server exceptions.
            int nrFilesSignedSuccess = filesToRemove.size();
            int nrFilesSignedProblem = nrFilesToSign - nrFilesSignedSuccess;
            setProgress(100);
            // Rows are removed on the event thread, from the highest recorded index down. Removing
            // rows 1 and 3 in ascending order would move row 3 to index 2 and delete the wrong
            // file.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int i = filesToRemove.size() - 1; i >= 0; i--) {
                        int nrFile = filesToRemove.get(i);
                        model.removeRow(nrFile);
                    }
                    model.fireTableDataChanged();
                }
            });
            // The localized pattern receives the total, success and failure counts as arguments 0,
            // 1 and 2.
            String report = rbundle.getString("sign.multiple.report");
            report = MessageFormat.format(report, nrFilesToSign, nrFilesSignedSuccess, nrFilesSignedProblem);
            return new ProgressBarModel(report, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Class for singning the pdf files. It is capable of signing multiple
     * files. Each file is signed independently
     */
    private class PdfSigningWorker extends SwingWorker<ProgressBarModel, String> {

        /**
         * Signs each row as its own PDF request, writing "<name>.signed.pdf". It removes the
         * signed rows, deletes any temporary converted PDFs, and returns a summary report.
         */
        @Override
        protected ProgressBarModel doInBackground() {
            SignPdfInputModel spim = new SignPdfInputModel() ;
            firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.setting_params"));
            spim.setCertificate(selectedCertificate);
            spim.setFormat((String) cmbSignatureFormat.getSelectedItem());
            spim.setAlgorithm((String) cmbSignatureAlgorithm.getSelectedItem());
            int nrFilesToSign = tblFiles.getRowCount();
            List<Integer> filesToRemove = new ArrayList<Integer>(nrFilesToSign);
            String previousSession = null;
            // The session id of the first successful get is kept and sent with every later post.
            // previousSession only holds the latest header.
            String defaultSession = null;
            for (int i = 0; i < nrFilesToSign; i++) {
                Object object = model.getValueAt(i, 0);
                String fileName = "";
                if (object instanceof String) {
                    fileName = (String) object;
                }
                spim.setOriginalFile(fileName);
                // The destination depends only on the source name, so two sources that differ only
                // in extension map to the same output.
                String destFileName = getDestinationFileName(fileName);
                checkDestFileAlreadyExists(destFileName);
                spim.setSignedFile(destFileName);
                SignFileClient sfc = new SignFileClient();
                firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.signing_file"));
                // The first post goes out with a null session, and later ones carry the id
                // captured below.
                ClientResponse cr = sfc.signPdfPost(spim, defaultSession);

                // Progress goes up in equal steps per file: with five files it reads 0, 20, 40, 60
                // and 80, then 100 after the loop.
                setProgress(i * 100 / nrFilesToSign);
                // A null response skips the file without counting it as signed.
                if (cr == null) {
                    continue;
                }
                SignPdfResponseModel signPdfGet;
                try {
                    // The flag is true for every file except the last, matching the XAdES per-file
                    // worker.
                    signPdfGet = sfc.signPdfGet(cr.getLocation(), i < nrFilesToSign-1);
                } catch (ServerException ex) {
                    // TODO Handle server errors
                    continue;
                }
                // The session header is read only after a successful get, so a file that fails
                // with a server exception does not provide the shared session.
                previousSession = cr.getHeaders().getFirst("sessionId");
                // Only the first successful response sets the shared session. Later ids are read
                // into previousSession but not used for posts.
                if (defaultSession == null) {
                    defaultSession = previousSession;
                }
                if (signPdfGet != null) {
                    filesToRemove.add(i);
                }
            }

            int nrFilesSignedSuccess = filesToRemove.size();
            int nrFilesSignedProblem = nrFilesToSign - nrFilesSignedSuccess;
            setProgress(100);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int i = filesToRemove.size() - 1; i >= 0; i--) {
                        int nrFile = filesToRemove.get(i);
                        model.removeRow(nrFile);
                    }
                    model.fireTableDataChanged();
                }
            });
            String report = rbundle.getString("sign.multiple.report");
            report = MessageFormat.format(report, nrFilesToSign, nrFilesSignedSuccess, nrFilesSignedProblem);
            // Temporary PDFs from Word conversion are deleted whether or not their signing worked;
            // the return value of delete is ignored.
            if (!filesDocToPdf.isEmpty()) {
                for (String fileName : filesDocToPdf) {
                    File file = new File(fileName);
                    file.delete();
                }
            }
            return new ProgressBarModel(report, JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Drops the text after the last dot and adds ".signed.pdf": "C:/in/r.pdf" becomes
         * "C:/in/r.signed.pdf", and "notes" becomes "notes.signed.pdf". A null or blank name gives
         * the empty string.
         */
        private String getDestinationFileName(String originalName) {
            String newFileName = "";
            if (originalName != null && !"".equals(originalName.trim())) {
                // The last dot is searched over the whole path, directory names included.
                int fileExtensionStart = originalName.lastIndexOf(".");
                if (fileExtensionStart < 0) {
                    newFileName = originalName;
                } else {
                    newFileName = originalName.substring(0, fileExtensionStart);
                }
                newFileName = newFileName.concat(".signed.pdf");
            }

            return newFileName;
        }
    }

    /**
     * Asks the user what to do when the destination already exists, and deletes the file only when
     * the answer is OVERWRITE. The workers call it from their background threads before each
     * request.
     */
    private void checkDestFileAlreadyExists(String destFileName) {
        File destFile = new File(destFileName);
        // A missing destination needs no decision, and the request goes ahead directly.
        if (destFile.exists()) {
            FileExistsSelectAction fesa = new FileExistsSelectAction(destFile.getName());
            fesa.setLocationRelativeTo(this);
            fesa.setVisible(true);

            // Any answer other than OVERWRITE leaves the existing file untouched and lets signing
            // go on.
            if (FileExistsSelectAction.Action.OVERWRITE.equals(fesa.getResult())) {
                destFile.delete();
            }
        }
    }

}
