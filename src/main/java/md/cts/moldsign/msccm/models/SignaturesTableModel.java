/*
 * Provides a two-column table of signing references showing a file name and a file path. The name
 * column treats each reference as a URI and shows only the last path element. If the reference
 * cannot be read as a file URI, the error is logged and the raw reference string is shown instead.
 * setRefs swaps in the caller's list and fires a data-changed event.
 */
package md.cts.moldsign.msccm.models;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;

public class SignaturesTableModel extends AbstractTableModel {

    private String[] columnNames = {"File name", "File path"};
    private List<SigningReferenceModel> signingRefModel = new ArrayList<>();

    public SignaturesTableModel() {

    }

    public SignaturesTableModel(ArrayList<SigningReferenceModel> references) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up in the
        // table without any event being fired.
        signingRefModel = references;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SigningReferenceModel> getSigningRefModel() {
        return signingRefModel;
    }

    public void setRefs(ArrayList<SigningReferenceModel> references) {
        signingRefModel = references;
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return signingRefModel.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        SigningReferenceModel ref = signingRefModel.get(row);
        String retVal = null;

        switch (col) {
            case 0:
                retVal = ref.getReference();
                try {
                    // "file:/C:/docs/report.pdf" becomes "report.pdf". A badly formed URI, or one
                    // that File(URI) rejects (not absolute, not the file scheme, or with a query
                    // or fragment), leaves retVal as the raw reference. The error is logged every
                    // time this cell is read.
                    File f = new File(new URI(retVal));
                    retVal = f.getName();
                } catch (URISyntaxException | IllegalArgumentException ex) {
                    Logger.getLogger(SignaturesTableModel.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            case 1:
                retVal = ref.getPath();
                break;
        }

        return retVal;
    }

    /**
     * Takes a model row index, as getCertificateAt does in the other table models.
     */
    public SigningReferenceModel getReferenceAt(int selectedRow) {
        return signingRefModel.get(selectedRow);
    }

    public boolean isEmpty() {
        return signingRefModel.isEmpty();
    }

}
