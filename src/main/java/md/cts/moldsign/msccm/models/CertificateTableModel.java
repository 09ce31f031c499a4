/*
 * Provides a two-column key/value table over a list of certificate detail entries, one row per
 * entry, with the key name in column 0 and the value in column 1. setCerts replaces the contents
 * and fires a data-changed event so an attached JTable redraws.
 */
package md.cts.moldsign.msccm.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;

public class CertificateTableModel extends AbstractTableModel
{
	private String[] columnNames = {"Key", "Value"};
	private List<CertificateDetailsModel> certDetails = new ArrayList<>();
	
	public CertificateTableModel()
	{
	}
	
	public CertificateTableModel(Collection<CertificateDetailsModel> certs)
	{
		// Copies into a new list, so later changes to the caller's collection do not reach the
		// model.
		certDetails = new ArrayList<>(certs);
	}

	public void setCerts(Collection<CertificateDetailsModel> certs)
	{
		// Refills the existing list instead of replacing it, and fires the event so views re-read
		// every row.
		certDetails.clear();
		certDetails.addAll(certs);
		
		fireTableDataChanged();
	}
	
	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public int getRowCount()
	{
		return certDetails.size();
	}

	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}
	
	@Override
	public Object getValueAt(int row, int col)
	{
		CertificateDetailsModel cert = certDetails.get(row);
		Object retVal = null;
		
		// A column index other than 0 or 1 yields null.
		switch(col) {
			case 0:
				retVal = cert.getKeyName();
			break;
			case 1:
				retVal = cert.getValue();
			break;
		}
		
		
		return retVal;
	}
	
	/**
	 * Takes a model row index; a view row from a sorted or filtered JTable has to be converted
	 * before it is passed in.
	 */
	public CertificateDetailsModel getCertificateAt(int selectedRow){
		return certDetails.get(selectedRow);
	}
	
	public boolean isEmpty(){
		return certDetails.isEmpty();
	}
}
