/*
 * Shows a list of key and value details in a scrolling table that is built once around a single
 * model. Calls to refreshInfo pass a new list to that same model, so the table and its scroll pane
 * stay in place.
 */
package md.cts.moldsign.msccm.panels;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import md.cts.moldsign.msccm.models.CertificateTableModel;
import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;

/**
 * The details of the selected signature, in a key and value table.
 */
public class DetailsCertInfoTab extends JPanel {

    private final CertificateTableModel model;

    public DetailsCertInfoTab(List<CertificateDetailsModel> details) {
        super(new BorderLayout());
        model = new CertificateTableModel(details);
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    }

    public void refreshInfo(List<CertificateDetailsModel> details) {
        model.setCerts(details);
    }
}
