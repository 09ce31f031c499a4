/*
 * Takes a SignFileInputModel prepared by the caller and lets the user choose a certificate with a
 * private key, a signature format and a digest algorithm. Sign writes these choices into that same
 * input model, posts it to the signing client, fetches the result from the returned location and
 * keeps it. The dialog closes only when a result comes back; on any failure it shows an error and
 * stays open. After the modal dialog returns, the caller reads getResult, which is null if no
 * signature was made.
 */
package md.cts.moldsign.msccm.popups;

import com.sun.jersey.api.client.ClientResponse;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

/**
 * Co-signs or counter-signs (as the prepared input says) with a chosen certificate, format and algorithm.
 */
public class CounterSignDialog extends JDialog implements SelectCertificateObserver {

    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * This is the caller's own object, and each press of Sign writes into it.
     */
    private final SignFileInputModel sfim;
    private final JTextField jtfCertificate = new JTextField(30);
    /**
     * The selected format and algorithm strings are passed to the input model unchanged; the first
     * item of each list is preselected.
     */
    private final JComboBox<String> cmbSignatureFormat = new JComboBox<>(new String[]{"XAdES-BES", "XAdES-T", "XAdES-C"});
    private final JComboBox<String> cmbSignatureAlgorithm = new JComboBox<>(new String[]{"SHA-256", "SHA-1"});
    private CertificateModel selectedCertificate;
    /**
     * Stays null until a signature succeeds, and is set back to null after a failure.
     */
    private XadesSignatureModelContainer result;
    private JButton btnChoose;
    private JButton btnSign;

    public CounterSignDialog(Frame parent, boolean modal, SignFileInputModel sfim) {
        super(parent, modal);
        this.sfim = sfim;
        setTitle(rbundle.getString("application.name"));
        jtfCertificate.setEditable(false);
        btnChoose = new JButton();
        btnSign = new JButton();

        btnChoose.setText(rbundle.getString("btn.choose"));
        btnChoose.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnChooseActionPerformed(evt);
            }
        });

        btnSign.setText(rbundle.getString("sign.btn.sign"));
        btnSign.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSignActionPerformed(evt);
            }
        });

        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(jtfCertificate);
        panel.add(btnChoose);
        panel.add(new JLabel(rbundle.getString("sign.lbl.sign_format")));
        panel.add(cmbSignatureFormat);
        panel.add(new JLabel(rbundle.getString("sign.lbl.algorithm")));
        panel.add(cmbSignatureAlgorithm);
        panel.add(new JLabel());
        panel.add(btnSign);
        setContentPane(panel);
        pack();
    }

    private void btnChooseActionPerformed(ActionEvent evt) {
        // The two-argument constructor limits the list to certificates that have a private key.
        CertificateTableSelectorDialog csd = new CertificateTableSelectorDialog(null, true);
        csd.registerObserver(this);
        csd.setLocationRelativeTo(this);
        csd.setVisible(true);
    }

    private void btnSignActionPerformed(ActionEvent evt) {
        if (selectedCertificate == null) {
            JOptionPane.showMessageDialog(this, rbundle.getString("certificate.err_msg.select"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Each press writes the current choices into the model, so a retry overwrites the values
        // from the previous attempt.
        sfim.setCertificate(selectedCertificate);
        sfim.setSignFormat((String) cmbSignatureFormat.getSelectedItem());
        sfim.setSignAlgorithm((String) cmbSignatureAlgorithm.getSelectedItem());
        SignFileClient sfc = new SignFileClient();
        ClientResponse cr = sfc.signFilePost(sfim, null);
        try {
            // The get is made only if the post returned a response. A null response leaves result
            // null, which is reported below.
            result = cr == null ? null : sfc.signFileGet(cr.getLocation(), false);
        } catch (ServerException ex) {
            // The result is cleared so that getResult reports no signature after a server error.
            result = null;
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.sign_failed") + "\n" + ex.getLocalizedMessage(),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (result == null) {
            JOptionPane.showMessageDialog(this, rbundle.getString("sign.err_msg.sign_failed"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only on success. Every error path above returns and keeps the dialog open for
        // another attempt.
        dispose();
    }

    /**
     * Returns null if the window was closed without a successful signature.
     */
    public XadesSignatureModelContainer getResult() {
        return result;
    }

    @Override
    public void onCertificateSelected(CertificateModel cm) {
        // Unlike the encryption panel, choosing a certificate only stores it and shows its name.
        selectedCertificate = cm;
        jtfCertificate.setText(CustomCertificatePopupTableModel.getNameFromDN(cm.getCertificate().getSubjectDN()));
    }
}
