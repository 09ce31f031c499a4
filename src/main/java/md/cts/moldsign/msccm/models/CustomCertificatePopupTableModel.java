/*
 * Supplies the rows of a certificate selection table with five columns: an icon showing whether a
 * private key is present, subject name, issuer name, validity period and provider id. setCerts
 * reorders the list so that every certificate whose provider id is "MSCSP" comes after all the
 * others. The constructor that takes a collection copies it without sorting. Subject and issuer
 * cells go through the static getNameFromDN, and dates go through formatDate in the default
 * locale.
 */
package md.cts.moldsign.msccm.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public class CustomCertificatePopupTableModel extends AbstractTableModel
{

	private String[] columnNames = {"", "Name", "Issuer", "Validity period", "Provider"};
	private List<CertificateModel> certs = new ArrayList<>();

	public CustomCertificatePopupTableModel()
	{
	}

	public CustomCertificatePopupTableModel(Collection<CertificateModel> certs)
	{
		this.certs = new ArrayList<>(certs);
	}

	public void setCerts(Collection<CertificateModel> certs)
	{
		this.certs.clear();
		this.certs.addAll(certs);

		// Collections.sort is stable, so the order within each group is kept: providers [MSCSP, X,
		// MSCSP, Y] end up as [X, Y, MSCSP, MSCSP].
		Collections.sort(this.certs, new Comparator<CertificateModel>() {
			@Override
			public int compare(CertificateModel o1, CertificateModel o2)
			{
				if ("MSCSP".equals(o1.getProviderId()) && !"MSCSP".equals(o2.getProviderId())) {
					return 1;
				}
				if ("MSCSP".equals(o2.getProviderId()) && !"MSCSP".equals(o1.getProviderId())) {
					return -1;
				}

				return 0;
			}
		});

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
		return certs.size();
	}

	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		CertificateModel cert = certs.get(row);
		Object retVal = null;

		switch (col) {
			case 0:
				// Builds a new ImageIcon from the classpath each time this cell is read.
				retVal = cert.isPrivateKeyPresent()
						? new ImageIcon(getClass().getResource("/md/cts/moldsign/msccm/resources/icon_certificate.png"))
						: new ImageIcon(getClass().getResource("/md/cts/moldsign/msccm/resources/icon_certificate_no_key.png"));
				break;
			case 1:
				// getNameFromDN casts the principal to the IAIK Name class, so the certificate's
				// subject and issuer DNs must be of that type or a ClassCastException is thrown.
				retVal = getNameFromDN(cert.getCertificate().getSubjectDN());
				break;
			case 2:
				retVal = getNameFromDN(cert.getCertificate().getIssuerDN());
				break;
			case 3:
				retVal = formatDate(cert.getCertificate().getNotBefore()) + " - "
						+ formatDate(cert.getCertificate().getNotAfter());
				break;
			case 4:
				retVal = cert.getProviderId();
				break;
		}

		return retVal;
	}

	/**
	 * Returns "common name (organization)", so CN=Alice, O=Org becomes "Alice (Org)". With no
	 * common name, or an empty one, it returns the organization alone, which may be null. A null
	 * principal gives an empty string.
	 */
	public static String getNameFromDN(Principal p)
	{
		String name = "";
		Name n = (Name) p;

		if (n != null) {
			name = n.getRDN(ObjectID.commonName);

			if (name != null && !"".equals(name)) {
				name += " (" + n.getRDN(ObjectID.organization) + ")";
			}
			else {
				name = n.getRDN(ObjectID.organization);
			}

		}

		return name;
	}

	/**
	 * A new DateFormat is built on each call, medium date and time in the default locale, so the
	 * format follows the locale set at startup and no formatter is shared.
	 */
	private String formatDate(Date d)
	{
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

		return df.format(d);
	}

	public CertificateModel getCertificateAt(int selectedRow)
	{
		return certs.get(selectedRow);
	}

	public boolean isEmpty()
	{
		return certs.isEmpty();
	}
}
