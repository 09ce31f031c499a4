/*
 * Callback through which a certificate chooser hands the chosen certificate to a listener.
 */
package md.cts.moldsign.msccm.observers;

import md.cts.moldsign.transferobjects.models.CertificateModel;

public interface SelectCertificateObserver {
    public void onCertificateSelected(CertificateModel cm);
}
