/*
 * A Swing tab for inspecting signed files in two modes, XAdES and PDF. In XAdES mode, a chosen
 * signature file is read through SignaturesClient into a signature tree and a table of referenced
 * files. From there the user can verify, co-sign, counter-sign or delete signatures through REST
 * clients and the signing dialog. In PDF mode, the panel reads signatures locally with iText and
 * BouncyCastle into a list of opened files and a per-file signature table. loadPdfSignatures fills
 * the shared lists names, orgs, valid and dates, and the PDF table builders read those lists by
 * index and then clear them, so loading must come before each table refresh. xadesUiShown records
 * which layout is installed, and jbtnSelectFileActionPerformed switches layouts according to the
 * file filter the user picked.
 */
package md.cts.moldsign.msccm.panels;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.jersey.api.client.ClientResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomSignatureModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.models.SignaturesTableModel;
import md.cts.moldsign.msccm.popups.CounterSignDialog;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.msccm.rest.clients.VerifyFileClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Implements TreeSelectionListener so that setupTree can register the panel itself and receive
 * selection changes of signaturesTree in valueChanged.
 */
public class SignatureInfoPanel extends TabPanel implements TreeSelectionListener{
 
    /**
     * One entry per PDF signature, kept in step with orgs, dates and valid, so index i in each
     * list describes the same signature. The table builders read the lists by index and clear them
     * afterwards, so each file starts from empty lists.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> orgs = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private ArrayList<String> valid = new ArrayList<>();
    /**
     * Receives the file path only after loadPdfSignatures reads a file without an exception; it is
     * cleared along with the other lists.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private ResourceBundle rbundle= ResourceBundle.getBundle("translations");
    /**
     * A fresh instance replaces this model on every successful loadSignatures call. It is null
     * until the first such call, which leaves the tree without a real model at start-up.
     */
    CustomSignatureModel customSignatureModel;
    /**
     * Created on the first selection of a signature that has a signer, then reused through
     * refreshInfo. setXadesUi sets it back to null, so the next selection builds a new tab into
     * the emptied info panel.
     */
    DetailsCertInfoTab dcit;
    SignaturesTableModel stm;
    /**
     * The last signature node picked in the tree, set by valueChanged; the verify, co-sign,
     * counter-sign, delete and double-click actions all act on it.
     */
    XAdESSignatureModel selectedSignature = null;
    /**
     * Path of the currently chosen file; the signing and delete requests send it as both the
     * signature file and the destination file.
     */
    String signatureFile;
    PdfReader pdfFile;
    /**
     * True while the tree and reference-table layout is installed, false while the PDF layout is.
     * It starts true because the constructor builds the XAdES layout.
     */
    private boolean xadesUiShown;
    /**
     * PDF-mode model for the files table, with a name column and a path column. It is created in
     * setPdfUiInitial and stays null until the first PDF is opened through the PDF filter.
     */
    private DefaultTableModel mdl;
    /**
     * PDF-mode model for the signature table placed in pnlSignatureInfo; setPdfUiInitial creates
     * it, and the other PDF methods only empty and refill it.
     */
    private DefaultTableModel sigMdl;
    /**
     * Kept in a field so that setXadesUi can remove exactly the listener instance that
     * setPdfUiInitial added to the files table.
     */
    private MouseListener mdlml;
    
    JScrollPane tableContainer;
    JTable signatureInfoTable;
    /**
     * Headers of the PDF signature table: index, status, signer, organisation, date. The length of
     * this array, five, sizes the row arrays built in setPdfUi and updateSignatureInfoPanel.
     */
    private String[] signatureColumns ={"#", rbundle.getString("pdfverify.sigcolumn.signature"),
        rbundle.getString("pdfverify.sigcolumn.signer"), rbundle.getString("pdfverify.sigcolumn.org"), rbundle.getString("pdfverify.sigcolumn.date")};
    
    /**
     * initComponents must run first because every step after it uses the components it creates.
     */
    public SignatureInfoPanel() {
        initComponents();
        // stm replaces the placeholder one-column model from initComponents and lists the files
        // referenced by XAdES signatures.
        stm = new SignaturesTableModel();
        tblFilesPaths.setModel(stm);
        // setupTree attaches the selection listener and the icon renderer; tree nodes appear only
        // after loadSignatures installs a model.
        setupTree();     
        xadesUiShown = true;
    }
    
    /**
     * <p/>
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tblFilesPaths = new JTable();
        btnSetPath = new JButton();
        btnRemoveFile = new JButton();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        signaturesTree = new JTree();
        btnVerifySignature = new JButton();
        btnCoSign = new JButton();
        btnCounterSign = new JButton();
        btnDeleteSignature = new JButton();
        pnlSignatureInfo = new JPanel();
        jbtnSelectFile = new JButton();
        jtfSelectedFile = new JTextField();
        // The same translations bundle as rbundle, looked up again and used for most captions in
        // this method.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("border.title.filesSigned"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), Color.BLACK)); // NOI18N
        jPanel1.setEnabled(false);

        // Placeholder model with a single read-only column; the constructor swaps it for stm right
        // after this method returns.
        tblFilesPaths.setModel(new DefaultTableModel(
                new Object[0][],
                new String[]{
                    "File Path"
                }) {

                    // The flags are indexed by column, so this array must grow along with the
                    // header array if columns are added.
                    boolean[] canEdit = new boolean[]{
                false
                    };

                    @Override
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
        tblFilesPaths.setFillsViewportHeight(true);
        jScrollPane1.setViewportView(tblFilesPaths);

        btnSetPath.setText(bundle.getString("btn.setPath")); // NOI18N
        btnSetPath.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSetPathActionPerformed(evt);
            }
        });

        btnRemoveFile.setText(rbundle.getString("pdfverify.button.remove"));
        // Hidden at start because removing files only applies in PDF mode; setPdfUiInitial shows
        // the button and setXadesUi hides it again.
        btnRemoveFile.setVisible(false);
        btnRemoveFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnRemoveFileActionPerformed(evt);
            }
        });

        // Files panel layout: the table stretches across the panel, with the remove and set-path
        // buttons right-aligned beneath it.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 637, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
                .addComponent(btnRemoveFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSetPath)))
                .addContainerGap())
                );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnSetPath)
                .addComponent(btnRemoveFile)))
                );

        jPanel2.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("title.border.signatures"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), Color.BLACK)); // NOI18N
        jPanel2.setEnabled(false);

        jScrollPane2.setMaximumSize(new Dimension(300, 150));
        jScrollPane2.setPreferredSize(new Dimension(300, 502));

        // customSignatureModel is still null at this point, so the tree shows nothing until
        // loadSignatures sets a real model.
        signaturesTree.setModel(customSignatureModel);
        signaturesTree.setMaximumSize(new Dimension(250, 100));
        signaturesTree.setRowHeight(25);
        // A press is forwarded to onMousePressed for double-click handling; selection itself is
        // reported separately through valueChanged.
        signaturesTree.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                onMousePressed(evt);
            }
        });
        jScrollPane2.setViewportView(signaturesTree);

        btnVerifySignature.setText(bundle.getString("btn.verifysignature")); // NOI18N
        btnVerifySignature.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnVerifySignatureActionPerformed(evt);
            }
        });

        btnCoSign.setText(bundle.getString("btn.co-sign")); // NOI18N
        btnCoSign.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnCoSignActionPerformed(evt);
            }
        });

        btnCounterSign.setText(bundle.getString("btn.counter-signature")); // NOI18N
        btnCounterSign.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnCounterSignActionPerformed(evt);
            }
        });

        btnDeleteSignature.setText(bundle.getString("btn.deletesignature")); // NOI18N
        btnDeleteSignature.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnDeleteSignatureActionPerformed(evt);
            }
        });

        // Signatures panel layout: the tree on top, verify and delete on one row, and counter-sign
        // and co-sign on the row below.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addComponent(btnCounterSign, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCoSign, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)))
                .addGap(0, 0, Short.MAX_VALUE))
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(btnVerifySignature, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnDeleteSignature, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
                );



        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnVerifySignature)
                .addComponent(btnDeleteSignature))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnCounterSign)
                .addComponent(btnCoSign))
                .addContainerGap())
                );

        // BorderLayout lets either the certificate details tab or the PDF signature table be
        // placed in CENTER and later removed.
        pnlSignatureInfo.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("title.border.info"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), Color.BLACK)); // NOI18N
        pnlSignatureInfo.setEnabled(false);
        pnlSignatureInfo.setMinimumSize(new Dimension(200, 30));
        pnlSignatureInfo.setLayout(new BorderLayout());

        jbtnSelectFile.setText(bundle.getString("btn.browse")); // NOI18N
        jbtnSelectFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jbtnSelectFileActionPerformed(evt);
            }
        });

        jtfSelectedFile.setEditable(false);

        // Tab layout: the path field and browse button on top, the files panel below them, then
        // the signatures panel beside the info panel.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSignatureInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jtfSelectedFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jbtnSelectFile)))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jbtnSelectFile)
                .addComponent(jtfSelectedFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(pnlSignatureInfo, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
                );
    }//GEN-END:initComponents

    /**
     * Lets the user point a referenced file at a local path, which the verify and signing actions
     * require for every row.
     */
    private void btnSetPathActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetPathActionPerformed
        // No row sorter is set on this table, so the view row index is used directly as the index
        // into stm.
        int selectedRow = tblFilesPaths.getSelectedRow();
        if (selectedRow != -1) {
            //if file selected in table
            JFileChooser jfc = new JFileChooser();
            jfc.setAcceptAllFileFilterUsed(false);
            int result = jfc.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                //add column with selectedFiles
                stm.getReferenceAt(selectedRow).setPath(jfc.getSelectedFile().getAbsolutePath());
                //refresh table
                stm.fireTableDataChanged();
            }
        } else {
            //message requesting to select files
            JOptionPane.showMessageDialog(this, rbundle.getString("nosfilepathselected"), rbundle.getString("nosfilepathselected"), JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnSetPathActionPerformed

    /**
     * Asks the server to verify the selected signature against the local copies of its referenced
     * files. The work runs in a SwingWorker shown by ProgressBarDialog, and the returned
     * ProgressBarModel carries the message and its JOptionPane message type.
     */
    private void btnVerifySignatureActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnVerifySignatureActionPerformed
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {

            @Override
            protected ProgressBarModel doInBackground() {

                // Reports the current step to listeners through the currentOperation property
                // before any request is built.
                firePropertyChange("currentOperation", null, rbundle.getString("sign.progress.setting_params"));

                VerifySignedFileInputModel vsfim = new VerifySignedFileInputModel();

                vsfim.setSignature(signatureFile);
                // A signature without an id cannot be addressed on the server, so it is treated
                // the same as no selection at all.
                if (selectedSignature != null && selectedSignature.getId() != null) {
                    vsfim.setSignatureId(selectedSignature.getId());
                } else {
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.please_select_signature"), JOptionPane.ERROR_MESSAGE);
                }

                // Every reference row must have a non-blank path. The paths are trimmed, so "
                // a.xml " is sent as "a.xml", while a row holding only spaces aborts with an
                // error.
                List<String> filePaths = new ArrayList<>();
                for (int i = 0; i < tblFilesPaths.getRowCount(); i++) {
                    SigningReferenceModel srm = stm.getReferenceAt(i);
                    if (srm == null || srm.getPath() == null || "".equals(srm.getPath().trim())) {
                        return new ProgressBarModel(rbundle.getString("sign.err_msg.please_set_paths_for_files_to_sign"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        filePaths.add(srm.getPath().trim());
                    }
                }
                vsfim.setSignedFiles(filePaths);
                
                VerifyFileClient vfc = new VerifyFileClient();
                // The request has two steps: the POST response carries a Location header, and that
                // location is then fetched to obtain the verification result.
                ClientResponse response = vfc.verifySignedFilePost(vsfim);
                VerifySignedFileResponseModel vsfrm;
                try {
                    vsfrm = vfc.verifySignedFileGet(response.getLocation());
                } catch(ServerException ex){
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);   
                }
                
                // The outcome depends only on the isValid flag of the response; a server error
                // reaches the user through the catch branch above instead.
                if (vsfrm.isValid()) {
                    return new ProgressBarModel(rbundle.getString("signature.valid"), JOptionPane.INFORMATION_MESSAGE);
                } else {
                    return new ProgressBarModel(rbundle.getString("signature.invalid"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }//GEN-LAST:event_btnVerifySignatureActionPerformed

    /**
     * Adds another signature alongside an existing one. The reference is whatever
     * customSignatureModel reports as the parent of the selected signature, and no reference is
     * set when it reports null.
     */
    private void btnCoSignActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCoSignActionPerformed
        // Prepare signature input model
        SignFileInputModel sfim = new SignFileInputModel();
        
        XAdESSignatureModel xmodel = customSignatureModel.getParent(selectedSignature);
        if(xmodel!=null){
            sfim.setSignatureReference(xmodel.getId());
        }

        

        // The chosen file is sent as both source and destination, so a successful result replaces
        // the tree contents with the updated signatures.
        List<String> filePaths = new ArrayList<>();
        sfim.setSignatureFile(signatureFile);
        sfim.setDestinationFile(signatureFile);
        // Add files and paths to parameters model
        for (int i = 0; i < tblFilesPaths.getRowCount(); i++) {
            SigningReferenceModel srm = stm.getReferenceAt(i);
            if (srm == null || srm.getPath() == null || "".equals(srm.getPath().trim())) {
                JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_set_paths_for_files_to_sign"),
                         rbundle.getString("sign.err_msg.please_set_paths_for_files_to_sign"), JOptionPane.ERROR_MESSAGE);
                tblFilesPaths.requestFocus();
                return;
            } else {
                filePaths.add(srm.getPath().trim());                
            }
        }
        // With no referenced files listed, the signature file itself becomes the only file to
        // sign.
        if(tblFilesPaths.getRowCount()==0){
            filePaths.add(signatureFile);
            sfim.setFilesToSign(filePaths);
        }

        sfim.setFilesToSign(filePaths);

        // The dialog receives the prepared input; its result is read as soon as setVisible
        // returns.
        CounterSignDialog counterSignDialog = new CounterSignDialog(null, true, sfim);
        counterSignDialog.setLocationRelativeTo(this);
        counterSignDialog.setVisible(true);

        // A null result leaves the current tree and reference table unchanged; a non-null
        // container reloads both.
        XadesSignatureModelContainer result = counterSignDialog.getResult();
        if (result != null) {
            loadSignatures(result);
        }

    }//GEN-LAST:event_btnCoSignActionPerformed

    /**
     * Differs from co-signing in that the selected signature itself, not its parent, becomes the
     * reference, which makes a tree selection mandatory.
     */
    private void btnCounterSignActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCounterSignActionPerformed
        // Prepare signature input model
        SignFileInputModel sfim = new SignFileInputModel();
        
        // Without a selection, the else branch shows an error and opens no dialog.
        if(selectedSignature!=null){
            sfim.setSignatureReference(selectedSignature.getId()); 
            List<String> filePaths = new ArrayList<>();
            sfim.setSignatureFile(signatureFile);
            sfim.setDestinationFile(signatureFile);

            // Add files and paths to parameters model
            for (int i = 0; i < tblFilesPaths.getRowCount(); i++) {
                SigningReferenceModel srm = stm.getReferenceAt(i);
                if (srm == null || srm.getPath() == null || "".equals(srm.getPath().trim())) {
                    JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_set_paths_for_files_to_sign"),
                         rbundle.getString("sign.err_msg.please_set_paths_for_files_to_sign"), JOptionPane.ERROR_MESSAGE);
                    tblFilesPaths.requestFocus();
                    return;
                } else {
                    filePaths.add(srm.getPath().trim());                
                }
            }
            // Paths are gathered in table order, and a blank or missing path aborts as in the
            // co-sign action.
            sfim.setFilesToSign(filePaths);

            CounterSignDialog counterSignDialog = new CounterSignDialog(null, true, sfim);
            counterSignDialog.setLocationRelativeTo(this);
            counterSignDialog.setVisible(true);

            XadesSignatureModelContainer result = counterSignDialog.getResult();
            if (result != null) {
                loadSignatures(result);
            }
        } else{
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_select_signature_to_counter-sign"),
                    rbundle.getString("sign.err_msg.please_select_signature_to_counter-sign"), JOptionPane.ERROR_MESSAGE);
            tblFilesPaths.requestFocus();
        }
    }//GEN-LAST:event_btnCounterSignActionPerformed

    /**
     * Deletes the selected signature after three guards and a confirmation, then reloads the tree
     * from the server's answer.
     */
    private void btnDeleteSignatureActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnDeleteSignatureActionPerformed
        
        if(selectedSignature==null){
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.please_select_signature"),
                         rbundle.getString("sign.err_msg.please_select_signature"), JOptionPane.ERROR_MESSAGE);
                signaturesTree.requestFocus();
                return;
        }
        // A signature that still has counter-signatures is refused, so counter-signatures have to
        // be deleted before the signature they sign.
        if(selectedSignature.getCounterSignatures()!=null 
                && !selectedSignature.getCounterSignatures().isEmpty()){
            JOptionPane.showMessageDialog(this, rbundle.getString("delete_signature.cannotdelete.notempty"),
                         rbundle.getString("delete_signature.cannotdelete.title"), JOptionPane.ERROR_MESSAGE);
                signaturesTree.requestFocus();
                return;
        }
        // Refuses when the file holds one signature with a null counter-signature list. For
        // example, a list of size 1 whose first entry has getCounterSignatures() == null stops
        // here, so the last signature is never removed.
        if(customSignatureModel.getSignatures()!=null 
                && customSignatureModel.getSignatures().size()<=1
                && customSignatureModel.getSignatures().get(0).getCounterSignatures()==null){
            JOptionPane.showMessageDialog(this, rbundle.getString("delete_signature.cannotdelete.onlyone"),
                         rbundle.getString("delete_signature.cannotdelete.title"), JOptionPane.ERROR_MESSAGE);
                signaturesTree.requestFocus();
                return;
        }
        
        //asking user for confirmation
        int result = JOptionPane.showConfirmDialog(this, rbundle.getString("confirm.message.deletesignature"), rbundle.getString("confirm.message.deletesignature.title"), JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves the file untouched.
        if (result == JOptionPane.YES_OPTION) {
        //creating swingworker for delete opperation
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>(){
            @Override
            protected ProgressBarModel doInBackground(){
                // Reports the operation name to the progress dialog through the currentOperation
                // property.
                firePropertyChange("currentOperation", null, rbundle.getString("delete_signature.operation.progress"));
            
                DeleteSignatureInputModel dsim = new DeleteSignatureInputModel();
                dsim.setSignatureFile(signatureFile);
                dsim.setDestinationFile(signatureFile);        
                dsim.setSignatureReference(selectedSignature.getId());
                
                //delete request
                SignaturesClient sc = new SignaturesClient();
                // Same two-step pattern as verification: the delete POST returns a Location that
                // is then fetched for the updated signature container.
                ClientResponse response = sc.deleteSignature(dsim);
                final XadesSignatureModelContainer dsrm;
                try{

                    dsrm = sc.deleteSignatureResult(response.getLocation());
                } catch(ServerException ex){
                    return new ProgressBarModel(rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);   
                }
                
                if(dsrm != null) {
                    // loadSignatures changes Swing models and components, so it is posted to the
                    // event dispatch thread rather than run on the worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            loadSignatures(dsrm);
                        }
                    });
                    return new ProgressBarModel(rbundle.getString("delete_signature.operation.success"), JOptionPane.INFORMATION_MESSAGE);    
                } else {
                    // A null container is reported as a failure message but with the information
                    // icon.
                    return new ProgressBarModel(rbundle.getString("delete_signature.operation.failure"), JOptionPane.INFORMATION_MESSAGE);                    
                }
            }
        };
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
        }
}//GEN-LAST:event_btnDeleteSignatureActionPerformed

    /**
     * The chosen file filter, not the file's extension, decides whether the file is handled as
     * XAdES or PDF, and whether the layout must switch.
     */
    private void jbtnSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbtnSelectFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        // Turning off the all-files filter forces one of the two filters below to be active when a
        // file is approved.
        jfc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("Pdf file(.pdf)", "pdf");
        FileNameExtensionFilter xadesFilter = new FileNameExtensionFilter("XAdES signature", "xades");
        jfc.addChoosableFileFilter(xadesFilter);
        jfc.addChoosableFileFilter(pdfFilter);
        int result = jfc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Stored before loading because initFileNames and the signing actions read the field,
            // not the text box.
            signatureFile = jfc.getSelectedFile().toString();

            jtfSelectedFile.setText(signatureFile);

            // Switch to XAdES: the signatures are loaded first, so that setXadesUi reinstalls stm
            // already holding the new references.
            if (jfc.getFileFilter().equals(xadesFilter) && !xadesUiShown) {
                loadSignatures(signatureFile);
                setXadesUi();
                xadesUiShown=true;
            } else if (jfc.getFileFilter().equals(pdfFilter) && xadesUiShown){
                loadPdfSignatures(signatureFile);
                setPdfUiInitial(signatureFile);
                xadesUiShown=false;
            }else if(xadesUiShown){
                loadSignatures(signatureFile);
            } else {
                loadPdfSignatures(signatureFile);
                setPdfUi(signatureFile);
            }
        }
    }//GEN-LAST:event_jbtnSelectFileActionPerformed

    /**
     * Handles a double-click on a tree row by opening the signer certificate of selectedSignature.
     * This is the signature recorded by valueChanged, not one looked up from the clicked row.
     */
    private void onMousePressed(MouseEvent evt) {// GEN-FIRST:event_onMousePressed
        int selRow = signaturesTree.getRowForLocation(evt.getX(), evt.getY());
        // A press outside any row gives -1 and is ignored, as is any click count other than two.
        if (selRow != -1 && evt.getClickCount() == 2 && selectedSignature.getSigner() != null) {
            displayCertificateData(selectedSignature.getSigner());
        }
    }// GEN-LAST:event_onMousePressed

    /**
     * PDF-mode removal is handled by the listener that setPdfUiInitial attaches to the same
     * button.
     */
    private void btnRemoveFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveFileActionPerformed
    }//GEN-LAST:event_btnRemoveFileActionPerformed
    
    

    /**
     * Writes the certificate in DER form to a new file in the system temp directory and asks the
     * desktop to open it with the default handler for .der files.
     */
    public void displayCertificateData(CertificateModel certificate) {
        Random r = new Random();
        File tempDerFile;
        // Draws random integer names until one is not already taken, for example 12345.der, so an
        // existing file is never overwritten.
        do {
            String randomS = Integer.toString(r.nextInt());
            tempDerFile = new File(System.getProperty("java.io.tmpdir") + File.separator + randomS + ".der");
        } while (tempDerFile.exists());

        OutputStream fos = null;

        try {
            // Encoding and write failures are logged at WARNING, and the stream is closed in
            // finally whether or not writing succeeded.
            byte[] encoded = certificate.getCertificate().getEncoded();
            fos = new FileOutputStream(tempDerFile);
            fos.write(encoded);

        } catch (CertificateEncodingException ex) {
            Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, null, ex);

        } catch (IOException ex) {
            Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, null, ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, null, ex);
            }
        }

        try {
            // Failure to open the file, for instance when no handler is registered, is logged at
            // SEVERE without any dialog.
            Desktop.getDesktop().open(tempDerFile);
        } catch (IOException ex) {
            Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Configures the tree once: single selection, a hidden root, this panel as its selection
     * listener, and the same certificate icon for leaves and folders.
     */
    public final void setupTree() {
        signaturesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // With the root hidden, the signature nodes of the model appear as the top rows.
        signaturesTree.setRootVisible(false);
        signaturesTree.addTreeSelectionListener(this);
        DefaultTreeCellRenderer renderer = null;
        ImageIcon leafIcon = new ImageIcon(getClass().getResource("/md/cts/moldsign/msccm/resources/icon_certificate_no_key.png"));
        if (leafIcon != null) {
            renderer = new DefaultTreeCellRenderer();
            renderer.setLeafIcon(leafIcon);
            renderer.setOpenIcon(leafIcon);
            renderer.setClosedIcon(leafIcon);
            signaturesTree.setCellRenderer(renderer);
            // Expands whatever rows exist now; loadSignatures repeats the expansion after each
            // model change.
            expandTreeNodes();
            signaturesTree.setEditable(false);
        }
    }

    /**
     * Expanding row i inserts its children right after it, and getRowCount is read again on every
     * pass. The loop therefore also reaches the new rows and opens every level of the tree.
     */
    private void expandTreeNodes() {
        for (int i = 0; i < signaturesTree.getRowCount(); i++) {
            signaturesTree.expandRow(i);
        }
    }

    /**
     * Fetches signature information for a file from the server and shows it. Returns false after
     * showing a dialog on a server error; otherwise it returns the result of the container
     * overload.
     */
    public boolean loadSignatures(String signatureFile) {
        // The field is set first because initFileNames, reached through the overload, resolves
        // referenced files relative to this path.
        this.signatureFile = signatureFile;

        // Prepare signature input model
        GetSignatureFileInputModel gsfim = new GetSignatureFileInputModel();
        gsfim.setSignatureFile(signatureFile);

        // Start get signature process
        SignaturesClient sc = new SignaturesClient();
        // Two-step request: the initial POST response carries a Location, and fetching that
        // location yields the signature container.
        ClientResponse cr = sc.getSignatureInfo(gsfim);
        XadesSignatureModelContainer xadesSignatureContainer;
        try{
            xadesSignatureContainer = sc.signatureFileResult(cr.getLocation());
        } catch(ServerException ex){
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), rbundle.getString("application.name"), JOptionPane.ERROR_MESSAGE);
            return false;            
        }
        
        return loadSignatures(xadesSignatureContainer);
    }

    /**
     * Rebuilds the reference table and the tree from a signature container. A null container, or
     * one with no signatures, returns false and leaves both views as they were.
     */
    public boolean loadSignatures(XadesSignatureModelContainer xadesSignatureContainer) {
 
        if (xadesSignatureContainer == null
                || xadesSignatureContainer.getSignatures()== null
                || xadesSignatureContainer.getSignatures().size()<1) {
            return false;
        }
        
        // References are taken from every signature before the tree changes, and stm receives the
        // deduplicated list.
        ArrayList<SigningReferenceModel> listRef = initFileNames(xadesSignatureContainer.getSignatures());
        stm.setRefs(listRef);

        // A new model per load, so no nodes from an earlier file remain.
        customSignatureModel = new CustomSignatureModel();

        customSignatureModel.setSignatures(xadesSignatureContainer.getSignatures());
        signaturesTree.setModel(customSignatureModel);
        // Expansion has to follow setModel, because the new model starts with collapsed rows.
        expandTreeNodes();
        signaturesTree.repaint();
        return true;
    }

    /**
     * Updates selectedSignature and the details view whenever the tree selection changes.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // Selections of nodes that are not signatures, and cleared selections, leave
        // selectedSignature and the details untouched.
        if (!(signaturesTree.getLastSelectedPathComponent() instanceof XAdESSignatureModel)) {
            return;
        }

        selectedSignature = (XAdESSignatureModel) signaturesTree.getLastSelectedPathComponent();
        // A signature without a signer becomes selectedSignature, but no details are shown for it.
        if (selectedSignature.getSigner() == null) {
            return;
        }

        // On first use, or after setXadesUi has cleared dcit, the info panel is emptied and a new
        // details tab is placed in its centre. Later selections just refresh that tab.
        if (dcit == null) {
            dcit = new DetailsCertInfoTab(selectedSignature.getSignatureDetails());
            dcit.setVisible(true);

            pnlSignatureInfo.removeAll();
            pnlSignatureInfo.add(dcit, BorderLayout.CENTER);
            pnlSignatureInfo.repaint();
            // After children change, revalidate makes the layout pick up the new component.
            pnlSignatureInfo.revalidate();
        } else {
            dcit.refreshInfo(selectedSignature.getSignatureDetails());
        }
    }

    /**
     * Collects the unique external file references of all signatures, presetting each path when a
     * file of the same name sits beside the signature file.
     */
    private ArrayList<SigningReferenceModel> initFileNames(List<XAdESSignatureModel> list) {

        ArrayList<SigningReferenceModel> allRefModels = new ArrayList<>();
        List<String> tmpFileNames = new ArrayList<>();

        for (XAdESSignatureModel sigModel : list) {

            List<SigningReferenceModel> refModel = sigModel.getReferences();

            for (SigningReferenceModel signingReferenceModel : refModel) {
                // A reference string already seen is skipped, so each file appears once.
                // References starting with "#" point inside the signature document and are skipped
                // as well.
                if (tmpFileNames.contains(signingReferenceModel.getReference())
                        || signingReferenceModel.getReference().startsWith("#")) {
                    continue;
                }

                File destination = null;
                try {

                    // The reference is read as a URI and only its file name is kept. For example,
                    // with reference file:/tmp/a.pdf and signature file /home/u/sig/s.xades, the
                    // candidate is /home/u/sig/a.pdf.
                    File f = new File(new java.net.URI(signingReferenceModel.getReference()));
                    destination = new File(new File(signatureFile).getParent(),  f.getName());
                } catch (URISyntaxException | IllegalArgumentException ex) {
                    Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Remembered even when no local file was found, so that later duplicates are still
                // skipped.
                tmpFileNames.add(signingReferenceModel.getReference());
                // The path is filled in only if the candidate file exists; otherwise the user sets
                // it with the set-path button.
                if (destination != null && destination.exists()) {
                    signingReferenceModel.setPath(destination.getAbsolutePath());
                }
                allRefModels.add(signingReferenceModel);
            }
        }
        return allRefModels;
    }
    
    /**
     * Adds a PDF to the files table and redraws the signature table from the lists that
     * loadPdfSignatures has just filled. The lists are cleared on every exit.
     */
    public void setPdfUi(String signaturePath) {
        File file = new File(signaturePath);
        String fileName = file.getName();
        String[] rowToAdd = {fileName, signaturePath};
        
        // The path column, index 1, identifies a file. A path already listed clears the lists and
        // returns, leaving both tables as they were.
        if(mdl.getRowCount() > 0){  
            //check if file already exists in table, so we can't add it again
            for(int i = mdl.getRowCount() - 1; i > -1; i--){          
                if(mdl.getValueAt(i, 1).equals(signaturePath)){
                    valid.clear();
                    names.clear();
                    orgs.clear();
                    dates.clear();
                    paths.clear();
                    
                    return;
                }
            }
            mdl.addRow(rowToAdd);
        }
        else{
            mdl.addRow(rowToAdd);          
        }    
        
        // Rows are removed from the end toward the start, so the remaining indexes stay valid
        // while the loop runs.
        if(sigMdl.getRowCount() > 0){
                for(int i = sigMdl.getRowCount() - 1; i > -1; i--){
                    sigMdl.removeRow(i);
                }
        }
        // Row i pairs names, valid, orgs and dates at the same index with the 1-based number i +
        // 1, so all four lists must be the same length.
        Object[][] data = new Object[names.size()][signatureColumns.length];
        for(int i = 0; i < names.size(); i++){
            data[i][0] = i + 1;
            data[i][1] = valid.get(i);
            data[i][2] = names.get(i);
            data[i][3] = orgs.get(i);
            data[i][4] = dates.get(i);
            sigMdl.addRow(data[i]);
        } 
        
        if(sigMdl.getRowCount() > 0){
            
            // Automatic resizing is switched off so that the preferred widths computed below take
            // effect, and the table scrolls sideways when it is wide.
            signatureInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            for (int i = 0; i < signatureInfoTable.getColumnCount(); i++) {
                TableColumn col = signatureInfoTable.getColumnModel().getColumn(i);
                int width = 0;

                TableCellRenderer renderer = col.getHeaderRenderer();
                // A column's width is the largest preferred width of its rendered cells. Each
                // column gets that width plus 40 pixels, so a widest cell of 120 becomes 160.
                for(int r = 0; r < signatureInfoTable.getRowCount(); r++){
                    renderer = signatureInfoTable.getCellRenderer(r,i);
                    Component comp = renderer.getTableCellRendererComponent(signatureInfoTable, signatureInfoTable.getValueAt(r, i), false, false, r, i);
                    width = Math.max(width, comp.getPreferredSize().width);            
                }   
                col.setPreferredWidth(width + 40);
            }
            signatureInfoTable.getTableHeader().setReorderingAllowed(false);

        }       
        // Clearing here keeps the next load from adding its signatures onto this file's entries.
        valid.clear();
        names.clear();
        orgs.clear();
        dates.clear(); 
        paths.clear(); 
    }
    
    /**
     * Shows the signatures of one file already listed in PDF mode: empties the table, reads the
     * file again, and refills the table from the lists.
     */
    public void updateSignatureInfoPanel(String path){
        if(sigMdl.getRowCount() > 0){
                for(int i = sigMdl.getRowCount() - 1; i > -1; i--){
                    sigMdl.removeRow(i);
                }
        }
        
        // A failed or password-protected load leaves dates empty, so the guard below adds no rows.
        loadPdfSignatures(path);
        
        Object[][] data = new Object[names.size()][signatureColumns.length];
        if(dates.size() > 0){
            for(int i = 0; i < names.size(); i++){
                data[i][0] = i + 1;
                data[i][1] = valid.get(i);
                data[i][2] = names.get(i);
                data[i][3] = orgs.get(i);
                data[i][4] = dates.get(i);
                sigMdl.addRow(data[i]);          
            } 
        }
        valid.clear();
        names.clear();
        orgs.clear();
        dates.clear();
    }
    
    /**
     * Switches the panel into PDF mode: hides the signature tree and set-path button, shows the
     * remove button, and installs new models for the files and signature tables. It then adds the
     * first file and its signatures.
     */
    public void setPdfUiInitial(String signaturePath){
        jPanel2.setVisible(false);
        btnSetPath.setVisible(false);
        btnRemoveFile.setVisible(true);
        // Removes whatever the info panel held, including a certificate details tab from XAdES
        // mode.
        pnlSignatureInfo.removeAll();
        // Cells are read-only. The files table switches from stm to this model, which setXadesUi
        // later switches back.
        mdl = new DefaultTableModel(){
              @Override
              public boolean isCellEditable(int row, int column) {
                       return false;
              }
        };      
        String[] pathHeaders = {rbundle.getString("pdfverify.pathcolumn.name"), rbundle.getString("pdfverify.pathcolumn.path")};
        mdl.setColumnIdentifiers(pathHeaders);
        tblFilesPaths.setModel(mdl);
        
        // One click on a row reads the path from model column 1 and reloads the signature table
        // for that file.
        mdlml = new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent evnt){
                if(evnt.getClickCount() == 1){
                    int row = tblFilesPaths.rowAtPoint(evnt.getPoint());
                    if(row != -1){
                        String tempPath = (String)tblFilesPaths.getModel().getValueAt(row, 1);
                        updateSignatureInfoPanel(tempPath);
                    }
                }
            }
        };
        
        tblFilesPaths.addMouseListener(mdlml);
        
        // Removing the selected file also empties the signature table, since it may be showing
        // that file.
        btnRemoveFile.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                int selectedRow = tblFilesPaths.getSelectedRow();
                if(selectedRow != -1 && mdl.getRowCount() > 0){
                    mdl.removeRow(selectedRow);
                    mdl.fireTableDataChanged();
                    if(sigMdl.getRowCount() > 0){
                        for(int i = sigMdl.getRowCount() - 1; i > -1; i--){
                            sigMdl.removeRow(i);
                        }
                    }
                }
            }
        });
        
      
        //Create row in unactive path table
        File file = new File(signaturePath);
        String fileName = file.getName();

        String[] rowToAdd = {fileName, signaturePath};

        // The opened file becomes the first row of the files table.
        mdl.addRow(rowToAdd);        
        
        //create table with signature info
        String[] columns ={"#", rbundle.getString("pdfverify.sigcolumn.signature"),
            rbundle.getString("pdfverify.sigcolumn.signer"), rbundle.getString("pdfverify.sigcolumn.org"), rbundle.getString("pdfverify.sigcolumn.date")};
        signatureInfoTable = new JTable();
        // A new table and model on each call to this method; the earlier table's scroll pane is
        // dropped when setXadesUi removes it from the info panel.
        sigMdl = new DefaultTableModel(){
            @Override
            public boolean isCellEditable(int row, int column){
                return false;
            }
        };
        
        signatureInfoTable.setModel(sigMdl);
        sigMdl.setColumnIdentifiers(columns);
                
        //add data to table
        Object[][] data = new Object[names.size()][columns.length];
        // When the lists are empty, the table stays with headers only; the lists are still cleared
        // in the else branch.
        if(dates.size() > 0){
            for(int i = 0; i < names.size(); i++){
                data[i][0] = i + 1;
                data[i][1] = valid.get(i);
                data[i][2] = names.get(i);
                data[i][3] = orgs.get(i);
                data[i][4] = dates.get(i);
                sigMdl.addRow(data[i]);            
            }
            valid.clear();
            names.clear();
            orgs.clear();
            dates.clear(); 
            paths.clear();
            
            // Same sizing as in setPdfUi: the widest rendered cell per column plus 40 pixels, with
            // header reordering turned off.
            signatureInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            for (int i = 0; i < signatureInfoTable.getColumnCount(); i++) {
                TableColumn col = signatureInfoTable.getColumnModel().getColumn(i);
                int width = 0;

                TableCellRenderer renderer = col.getHeaderRenderer();
                for(int r = 0; r < signatureInfoTable.getRowCount(); r++){
                    renderer = signatureInfoTable.getCellRenderer(r,i);
                    Component comp = renderer.getTableCellRendererComponent(signatureInfoTable, signatureInfoTable.getValueAt(r, i), false, false, r, i);
                    width = Math.max(width, comp.getPreferredSize().width);            
                }   
                col.setPreferredWidth(width + 40);
            }
            signatureInfoTable.getTableHeader().setReorderingAllowed(false);

        }
        else{
            valid.clear();
            names.clear();
            orgs.clear();
            dates.clear(); 
            paths.clear();
        }
        //show table with signature data to corpospondent panel
        tableContainer = new JScrollPane(signatureInfoTable);
        // tableContainer is kept in a field so that setXadesUi can later remove this exact scroll
        // pane.
        pnlSignatureInfo.add(tableContainer, BorderLayout.CENTER);
    }
    
    /**
     * Restores the XAdES layout. It expects setPdfUiInitial to have run, because it uses mdl,
     * sigMdl, mdlml and tableContainer.
     */
    public void setXadesUi(){
        jPanel2.setVisible(true);
        btnSetPath.setVisible(true);
        btnRemoveFile.setVisible(false);
        // Empties the PDF files model row by row from the end, so reopening PDF mode starts with
        // an empty list.
        if(mdl.getRowCount() > 0){
            for(int i = mdl.getRowCount() - 1; i > -1; i--){
                mdl.removeRow(i);
     
            }

        }
        
        //table should be redrawn

        tblFilesPaths.removeMouseListener(mdlml);
        // The listener is removed before stm is reinstalled, so clicks in XAdES mode no longer
        // reload PDF signatures.
        tblFilesPaths.setModel(stm);

        if(sigMdl.getRowCount() > 0){
                for(int i = sigMdl.getRowCount() - 1; i > -1; i--){
                    sigMdl.removeRow(i);
                }
        }          
        // Taking the PDF table out of the info panel leaves it empty until a signature is selected
        // again.
        pnlSignatureInfo.remove(tableContainer);
        // Clearing dcit makes the next tree selection build and add a new details tab, instead of
        // refreshing one that is no longer in the panel.
        dcit = null;
           
    }
    
    /**
     * Reads every signature of a PDF and appends one entry per signature to names, orgs, valid and
     * dates. Callers build tables from those lists and must clear them afterwards.
     */
    public void loadPdfSignatures(String file){        
            try {
                PdfReader reader = null;
                try {
                    // A password-protected file shows a dialog and returns before any list
                    // changes.
                    reader = new PdfReader(file);
                } catch (BadPasswordException ex) {
                    Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, "Password protected file");
                    JOptionPane.showMessageDialog(jPanel1, rbundle.getString("pdfverify.error.protected"), rbundle.getString("pdfverify.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (IOException ex) {
                     Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, "IOException");
                }

                AcroFields af = reader.getAcroFields();

                ArrayList<String> signatureNames = af.getSignatureNames();

                // A file with no signatures shows a dialog; the loop then runs over an empty list
                // and adds nothing.
                if (signatureNames == null || signatureNames.isEmpty()) {
                    JOptionPane.showMessageDialog(jPanel1, rbundle.getString("pdfverify.error.nosig"), rbundle.getString("pdfverify.error"), JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, "The file doesn't contain any signatures");
                }

                for (String signatureName : signatureNames) {
                    // BouncyCastle is registered under the name "BC", which verifySignature then
                    // uses; the finally block removes it again.
                    Security.addProvider(new BouncyCastleProvider());

                    PdfPKCS7 pk = af.verifySignature(signatureName, "BC");

                    //signature info is loaded here
                    X509CertificateObject pdfCert = (X509CertificateObject) pk.getSigningCertificate();
                    // The subject name is split by text. For example, "CN=Test User,
                    // SERIALNUMBER=42, O=Org" gives the name "Test User 42" and the organisation
                    // "Org".
                    Principal principal = pdfCert.getSubjectDN();
                    String tempString = null;
                    // Takes the text after the first "CN=" up to the next comma. A subject without
                    // "CN=" makes parts[1] throw, and the outer catch reports that as a corrupted
                    // file.
                    String[] parts = principal.getName().split("CN=");
                    tempString = parts[1];
                    parts = tempString.split(",");
                    tempString = parts[0];
                    String tempName = tempString;
                    // The serial number is optional; when present, it is appended after a space to
                    // tell signers with the same common name apart.
                    parts = principal.getName().split("SERIALNUMBER=");
                    if(parts.length > 1){
                        tempString = parts[1];
                        parts = tempString.split(",");
                        tempString = parts[0];
                        tempName = tempName + " " + tempString;
                    }
                    names.add(tempName);

                    // Without an "O=" attribute the organisation column shows "-".
                    if(principal.getName().split("O=").length > 1){
                        parts = principal.getName().split("O=");
                        tempString = parts[1];
                        parts = tempString.split(",");
                        tempString = parts[0];
                    }
                    else{
                        tempString = "-";
                    }

                    orgs.add(tempString);

                    // The status entry is added at the same index as this signature's name and
                    // organisation.
                    boolean res = pk.verify();
                    if (!res) {
                        valid.add(rbundle.getString("pdfverify.status.notvalid"));
                    } else {
                        valid.add(rbundle.getString("pdfverify.status.valid"));
                    }

                    //get and show signing date
                    Calendar cal = pk.getSignDate();
                    // The date comes from the signature dictionary and is formatted with
                    // Date.toString unless a valid timestamp replaces it below.
                    Date time = cal.getTime();
                    String finalTime = time.toString();

                    TimeStampToken timeStampToken = pk.getTimeStampToken();

                    // Only a regular signature that carries a timestamp token is checked here. A
                    // matching imprint replaces the date with the timestamp's date, and a mismatch
                    // turns the status just added into not valid.
                    if (!pk.isTsp() && timeStampToken != null) {

                        boolean stampres = pk.verifyTimestampImprint();

                        if (stampres) {
                            cal = pk.getTimeStampDate();
                            finalTime = cal.getTime().toString();
                        } else {
                            valid.set(valid.size() - 1, rbundle.getString("pdfverify.status.notvalid"));
                        }
                    }

                    // The date is added last, so all four lists grow by one for each signature.
                    dates.add(finalTime);
                }
                reader.close();
                // Reached only when every signature was read without an exception.
                paths.add(file);             
            } catch (Exception e) {
                // Any failure while reading signatures clears all four lists so they never stay
                // out of step, then shows the corrupted-file message and logs the details.
                valid.clear();
                names.clear();
                orgs.clear();
                dates.clear();
                JOptionPane.showMessageDialog(jPanel1, rbundle.getString("pdfverify.error.corrupted"), rbundle.getString("pdfverify.error"), JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, "General uknown problem / Corrupted file");
                Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, e.getMessage());
                Logger.getLogger(SignatureInfoPanel.class.getName()).log(Level.WARNING, e.getLocalizedMessage());
            } finally{
                try{
                    // Runs on every exit path; a SecurityException from removing the provider is
                    // ignored.
                    Security.removeProvider("BC");
                } catch(SecurityException e){}
            }
    }

    /**
     * Entry point from the tab framework: a non-null file name is shown in the path field and
     * loaded as an XAdES signature file.
     */
    @Override
    public void setSelectedFile(String action, String fileName) {
        // A null name leaves the current file and views unchanged.
        if (fileName == null) {
            return;
        }
        signatureFile = fileName;
        jtfSelectedFile.setText(signatureFile);

        loadSignatures(signatureFile);

    }// GEN-BEGIN:variables
    /**
     * Components created in initComponents; tblFilesPaths switches between stm in XAdES mode and
     * mdl in PDF mode.
     */
    private JButton btnSetPath;
    private JButton btnCoSign;
    private JButton btnCounterSign;
    private JButton btnDeleteSignature;
    private JButton btnVerifySignature;
    private JButton btnRemoveFile;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JButton jbtnSelectFile;
    private JTextField jtfSelectedFile;
    private JPanel pnlSignatureInfo;
    private JTree signaturesTree;
    private JTable tblFilesPaths;
    // End of variables declaration//GEN-END:variables
}
