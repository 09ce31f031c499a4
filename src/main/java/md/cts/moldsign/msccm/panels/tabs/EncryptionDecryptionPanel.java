/*
 * Collects a source file, a destination file and either a password or a certificate, then encrypts
 * or decrypts the source in the background while a progress dialog is shown. A certificate reaches
 * selectedCertificate through onCertificateSelected, either from the selector dialog acting as its
 * observer or from a certificate file imported through the certificates client. A button press
 * first checks the inputs on the event thread and captures them, then builds a worker. The worker
 * posts an input model to the encrypt or decrypt client, fetches the response from the returned
 * location, and turns the outcome into the message the progress dialog shows at the end.
 */
package md.cts.moldsign.msccm.panels.tabs;

import com.sun.jersey.api.client.ClientResponse;

import iaik.asn1.DerInputException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import md.cts.moldsign.msccm.TabPanel;
import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.ProgressBarModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.rest.clients.DecryptClient;
import md.cts.moldsign.msccm.rest.clients.EncryptClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;

/**
 * Encrypts and decrypts a file, with a password or with a certificate.
 */
public class EncryptionDecryptionPanel extends TabPanel implements SelectCertificateObserver {

    /**
     * Every label, button text and message on this panel is looked up by key in the "translations"
     * bundle.
     */
    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    private final JTextField jtfFile = new JTextField(30);
    private final JTextField jtfDestination = new JTextField(30);
    private final JRadioButton rbPassword = new JRadioButton(rbundle.getString("encrypt.lbl.password"), true);
    private final JRadioButton rbCertificate = new JRadioButton(rbundle.getString("encrypt.lbl.certificate"));
    private final JPasswordField jpfPassword = new JPasswordField(30);
    private final JTextField jtfCertificate = new JTextField(30);
    /**
     * Null until a certificate is chosen or imported. It is only required when encrypting;
     * decryption looks up its certificate from the encrypted file instead.
     */
    private CertificateModel selectedCertificate;
    private JButton btnBrowseFile;
    private JButton btnBrowseDestination;
    private JButton btnChooseCertificate;
    private JButton btnImportCertificate;
    private JButton btnEncrypt;
    private JButton btnDecrypt;

    public EncryptionDecryptionPanel() {
        setLayout(new BorderLayout());
        // Zero rows with three columns lets the grid add rows as needed, so the order of the adds
        // below sets the layout, three cells per row.
        JPanel form = new JPanel(new GridLayout(0, 3, 5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The group keeps exactly one mode selected, with password selected at the start, so later
        // checks only need to ask whether password mode is on.
        ButtonGroup mode = new ButtonGroup();
        mode.add(rbPassword);
        mode.add(rbCertificate);
        // The field only displays a name; it is filled by onCertificateSelected and never parsed
        // back.
        jtfCertificate.setEditable(false);
        btnBrowseFile = new JButton();
        btnBrowseDestination = new JButton();
        btnChooseCertificate = new JButton();
        btnImportCertificate = new JButton();
        btnEncrypt = new JButton();
        btnDecrypt = new JButton();

        btnBrowseFile.setText(rbundle.getString("btn.browse"));
        btnBrowseFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnBrowseFileActionPerformed(evt);
            }
        });

        btnBrowseDestination.setText(rbundle.getString("btn.browse"));
        btnBrowseDestination.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnBrowseDestinationActionPerformed(evt);
            }
        });

        btnChooseCertificate.setText(rbundle.getString("btn.choose"));
        btnChooseCertificate.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnChooseCertificateActionPerformed(evt);
            }
        });

        btnImportCertificate.setText(rbundle.getString("btn.import"));
        btnImportCertificate.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnImportCertificateActionPerformed(evt);
            }
        });

        btnEncrypt.setText(rbundle.getString("btn.encrypt"));
        btnEncrypt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnEncryptActionPerformed(evt);
            }
        });

        btnDecrypt.setText(rbundle.getString("btn.decrypt"));
        btnDecrypt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnDecryptActionPerformed(evt);
            }
        });

        form.add(new JLabel(rbundle.getString("encrypt.lbl.file")));
        form.add(jtfFile);
        form.add(btnBrowseFile);
        form.add(new JLabel(rbundle.getString("saveFileTo")));
        form.add(jtfDestination);
        form.add(btnBrowseDestination);
        form.add(rbPassword);
        form.add(jpfPassword);
        // An empty cell completes the password row so that the certificate controls start on a new
        // row.
        form.add(new JLabel());
        form.add(rbCertificate);
        form.add(jtfCertificate);
        // Both certificate buttons share the third cell of their row.
        JPanel certButtons = new JPanel(new GridLayout(1, 2, 5, 0));
        certButtons.add(btnChooseCertificate);
        certButtons.add(btnImportCertificate);
        form.add(certButtons);
        // The leading empty cell places Encrypt and Decrypt under the second and third columns.
        form.add(new JLabel());
        form.add(btnEncrypt);
        form.add(btnDecrypt);
        add(form, BorderLayout.NORTH);
    }

    private void btnBrowseFileActionPerformed(ActionEvent evt) {
        chooseFile(jtfFile, false);
    }

    private void btnBrowseDestinationActionPerformed(ActionEvent evt) {
        chooseFile(jtfDestination, true);
    }

    private void btnEncryptActionPerformed(ActionEvent evt) {
        run(true);
    }

    private void btnDecryptActionPerformed(ActionEvent evt) {
        run(false);
    }

    /**
     * A save dialog is used for the destination so that a file that doesn't exist yet can be
     * named. Cancelling leaves the field's text unchanged.
     */
    private void chooseFile(JTextField field, boolean save) {
        JFileChooser jfc = new JFileChooser();
        int result = save ? jfc.showSaveDialog(this) : jfc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            field.setText(jfc.getSelectedFile().getAbsolutePath());
        }
    }

    private void btnChooseCertificateActionPerformed(ActionEvent evt) {
        // Passing false as the third argument lists all certificates, not only those with a
        // private key. The dialog is modal, so the observer callback runs before setVisible
        // returns.
        CertificateTableSelectorDialog csd = new CertificateTableSelectorDialog(null, true, false);
        csd.registerObserver(this);
        csd.setLocationRelativeTo(this);
        csd.setVisible(true);
    }

    private void btnImportCertificateActionPerformed(ActionEvent evt) {
        JFileChooser jfc = new JFileChooser();
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // An imported certificate takes the same path as one picked in the dialog, so it also
            // fills the field and switches the panel to certificate mode.
            onCertificateSelected(new CertificatesClient().importCertificate(jfc.getSelectedFile().getAbsolutePath()));
        }
    }

    @Override
    public void onCertificateSelected(CertificateModel cm) {
        selectedCertificate = cm;
        // Only the name taken from the subject DN is shown. Choosing a certificate also selects
        // certificate mode.
        jtfCertificate.setText(CustomCertificatePopupTableModel.getNameFromDN(cm.getCertificate().getSubjectDN()));
        rbCertificate.setSelected(true);
    }

    /**
     * The checks run in a fixed order and only the first missing input is reported. For example,
     * with both file fields empty the user sees only the select-file message. A missing
     * certificate blocks encryption only.
     */
    private void run(final boolean encrypt) {
        final String source = jtfFile.getText().trim();
        final String destination = jtfDestination.getText().trim();
        // All inputs, including the mode read further down, are captured as finals on the event
        // thread, so the worker never reads Swing components.
        final String password = new String(jpfPassword.getPassword());
        String missing = null;
        if (source.isEmpty()) {
            missing = "encrypt.err_msg.select_file";
        } else if (destination.isEmpty()) {
            missing = "sign.err_msg.save_signed_file_to";
        } else if (rbPassword.isSelected() && password.isEmpty()) {
            missing = "encrypt.err_msg.password";
        } else if (rbCertificate.isSelected() && encrypt && selectedCertificate == null) {
            missing = "certificate.err_msg.select";
        }
        if (missing != null) {
            JOptionPane.showMessageDialog(this, rbundle.getString(missing), rbundle.getString("application.name"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        final boolean withPassword = rbPassword.isSelected();
        SwingWorker<ProgressBarModel, String> worker = new SwingWorker<ProgressBarModel, String>() {
            @Override
            protected ProgressBarModel doInBackground() {
                // ProgressBarDialog listens for the "currentOperation" property and shows its
                // value as the label text.
                firePropertyChange("currentOperation", null, rbundle.getString(encrypt ? "encrypt.progress" : "decrypt.progress"));
                try {
                    EncryptDecryptFileResponseModel response = withPassword ? runWithPassword(encrypt, source, destination, password)
                            : runWithCertificate(encrypt, source, destination);
                    // A null response means the post returned no response, which is reported as a
                    // generic failure.
                    if (response == null) {
                        return new ProgressBarModel(rbundle.getString("encrypt.err_msg.failed"), JOptionPane.ERROR_MESSAGE);
                    }
                    return new ProgressBarModel(rbundle.getString(encrypt ? "encrypt.success" : "decrypt.success")
                            + "\n" + response.getDestinationFile(), JOptionPane.INFORMATION_MESSAGE);
                } catch (DerInputException ex) {
                    // A DER parsing failure gets the not-encrypted message instead of the generic
                    // one.
                    return new ProgressBarModel(rbundle.getString("decrypt.err_msg.not_encrypted"), JOptionPane.ERROR_MESSAGE);
                } catch (IOException | ServerException ex) {
                    // Other runtime exceptions are not caught here; they reach ProgressBarDialog
                    // as an ExecutionException.
                    return new ProgressBarModel(rbundle.getString("encrypt.err_msg.failed") + "\n" + ex.getLocalizedMessage(),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // The worker does not start here. The dialog starts it once its window opens, and the
        // dialog closes itself when the worker finishes.
        ProgressBarDialog pbd = new ProgressBarDialog(worker);
        pbd.setLocationRelativeTo(this);
        pbd.setVisible(true);
    }

    /**
     * Runs in two steps. The post submits the request and returns a location, and the get on that
     * location returns the response model. Decryption fetches its result with the same get call
     * that the certificate path uses.
     */
    private EncryptDecryptFileResponseModel runWithPassword(boolean encrypt, String source, String destination, String password)
            throws ServerException {
        EncryptDecryptFileSymmetricInputModel input = new EncryptDecryptFileSymmetricInputModel();
        input.setSourceFile(source);
        input.setDestinationFile(destination);
        input.setPassword(password);
        if (encrypt) {
            EncryptClient client = new EncryptClient();
            ClientResponse cr = client.encryptSymetricPost(input);
            return cr == null ? null : client.encryptSymetricGet(cr.getLocation());
        }
        DecryptClient client = new DecryptClient();
        ClientResponse cr = client.decryptSymetricPost(input);
        return cr == null ? null : client.decryptAsymetricSymetricGet(cr.getLocation());
    }

    /**
     * Encryption uses the certificate the user chose. Decryption ignores that choice and asks the
     * certificates client for the certificate that matches the encrypted source file.
     */
    private EncryptDecryptFileResponseModel runWithCertificate(boolean encrypt, String source, String destination)
            throws IOException, ServerException {
        if (encrypt) {
            EncryptFileAsymmetricInputModel input = new EncryptFileAsymmetricInputModel();
            input.setSourceFile(source);
            input.setDestinationFile(destination);
            input.setCertificate(selectedCertificate);
            EncryptClient client = new EncryptClient();
            ClientResponse cr = client.encryptAsymetricPost(input);
            return cr == null ? null : client.encryptAsymetricSymetricGet(cr.getLocation());
        }
        DecryptFileAsymmetricInputModel input = new DecryptFileAsymmetricInputModel();
        input.setSourceFile(source);
        input.setDestinationFile(destination);
        input.setCertificate(new CertificatesClient().findEncryptedFileCertificate(source));
        DecryptClient client = new DecryptClient();
        ClientResponse cr = client.decryptAsymetricPost(input);
        return cr == null ? null : client.decryptAsymetricSymetricGet(cr.getLocation());
    }

    @Override
    public void setSelectedFile(String operation, String name) {
        // Both the operation and the file name can come from outside the panel. A null operation
        // fails both equality checks and falls through to password mode.
        jtfFile.setText(name);
        // Only "-encr_cert" and "-decr_cert" select certificate mode; any other operation selects
        // password mode.
        if ("-encr_cert".equals(operation) || "-decr_cert".equals(operation)) {
            rbCertificate.setSelected(true);
        } else {
            rbPassword.setSelected(true);
        }
    }
}
