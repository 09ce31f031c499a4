/*
 * Shows the certificates fetched from the certificates client in a single-selection table.
 * Selecting a row stores that certificate and loads its chain into an expanded tree below the
 * table. OK passes the stored certificate to every registered observer and then closes the dialog.
 * Refresh asks the client to refresh, then reloads the list and clears the selection and the tree.
 * Callers register as observers after construction and before setVisible; the dialog is modal, so
 * the callback runs while the caller is still blocked.
 */
package md.cts.moldsign.msccm.popups;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeModel;

import md.cts.moldsign.msccm.models.CustomCertificatePopupTableModel;
import md.cts.moldsign.msccm.models.CustomTreeModel;
import md.cts.moldsign.msccm.observers.SelectCertificateObserver;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.msccm.subjects.SelectCertificateSubject;
import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * Lists the server's certificates (for signing only those with a private key), shows the selected one's chain
 * and hands the chosen certificate to its observers.
 */
public class CertificateTableSelectorDialog extends JDialog implements SelectCertificateSubject {

    private final ResourceBundle rbundle = ResourceBundle.getBundle("translations");
    /**
     * Observers are notified in the order they registered, and an observer registered twice is
     * notified twice.
     */
    private final List<SelectCertificateObserver> observers = new ArrayList<>();
    private final CertificatesClient client = new CertificatesClient();
    /**
     * True limits the list to certificates that have a private key; false lists all of them.
     */
    private final boolean privateOnly;
    private final CustomCertificatePopupTableModel model = new CustomCertificatePopupTableModel(new ArrayList<>());
    private final JTable tblCertificates = new JTable(model);
    /**
     * The tree starts with no model, so it is empty until a row is selected.
     */
    private final JTree chainTree = new JTree((TreeModel) null);
    /**
     * Null until a row is selected, and reset by every reload, so OK cannot return a certificate
     * from an earlier list.
     */
    private CertificateModel selectedCertificate;
    private JButton btnRefresh;
    private JButton btnOk;
    private JButton btnCancel;

    public CertificateTableSelectorDialog(Frame parent, boolean modal) {
        // The two-argument form lists only certificates that have a private key.
        this(parent, modal, true);
    }

    public CertificateTableSelectorDialog(Frame parent, boolean modal, boolean privateOnly) {
        super(parent, modal);
        this.privateOnly = privateOnly;
        setTitle(rbundle.getString("choose certificate"));
        tblCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first column is drawn with the table's icon renderer and kept narrow.
        tblCertificates.getColumnModel().getColumn(0).setCellRenderer(tblCertificates.getDefaultRenderer(Icon.class));
        tblCertificates.getColumnModel().getColumn(0).setMaxWidth(30);
        tblCertificates.setRowHeight(22);
        tblCertificates.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent evt) {
                // The selection listener can also fire with no row selected; showChain handles
                // that case.
                showChain();
            }
        });
        btnRefresh = new JButton();
        btnOk = new JButton();
        btnCancel = new JButton();

        btnRefresh.setText(rbundle.getString("btn.refresh"));
        btnRefresh.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });

        btnOk.setText(rbundle.getString("btn.ok"));
        btnOk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        btnCancel.setText(rbundle.getString("btn.cancel"));
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnRefresh);
        buttons.add(btnOk);
        buttons.add(btnCancel);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tblCertificates), new JScrollPane(chainTree));
        split.setResizeWeight(0.6);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(760, 420));
        pack();
        // The list is fetched during construction, before the dialog is shown.
        loadCertificates();
    }

    private void btnRefreshActionPerformed(ActionEvent evt) {
        // The refresh happens before the reload so that the table shows the refreshed list.
        client.refreshCertificates();
        loadCertificates();
    }

    private void btnOkActionPerformed(ActionEvent evt) {
        // Pressing OK with nothing selected shows an error and leaves the dialog open.
        if (selectedCertificate == null) {
            JOptionPane.showMessageDialog(this, rbundle.getString("certificate.err_msg.select"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Observers are notified before dispose, so the caller's state is already updated when its
        // blocking setVisible call returns.
        notifyObservers();
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void loadCertificates() {
        model.setCerts(privateOnly ? client.getListOfCertificatesPrivateOnly().getCertificateModel()
                : client.getListOfCertificatesAll().getCertificateModel());
        // A reload replaces the rows, so the old selection and its chain no longer apply.
        selectedCertificate = null;
        chainTree.setModel(null);
    }

    private void showChain() {
        int row = tblCertificates.getSelectedRow();
        // When no row is selected, the method returns and leaves selectedCertificate unchanged.
        if (row == -1) {
            return;
        }
        // The view row is used directly as the model index, which holds as long as the table is
        // not sorted or filtered.
        selectedCertificate = model.getCertificateAt(row);
        chainTree.setModel(new CustomTreeModel(client.getCertificateChain(selectedCertificate)));
        // Each expansion adds rows, so getRowCount grows during the loop and every level of the
        // chain ends up expanded.
        for (int i = 0; i < chainTree.getRowCount(); i++) {
            chainTree.expandRow(i);
        }
    }

    @Override
    public void registerObserver(SelectCertificateObserver o) {
        observers.add(o);
    }

    @Override
    public void removeObserver(SelectCertificateObserver o) {
        observers.remove(o);
    }

    @Override
    public void notifyObservers() {
        for (SelectCertificateObserver o : observers) {
            o.onCertificateSelected(selectedCertificate);
        }
    }
}
