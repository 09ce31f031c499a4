/*
 * Subject side of an observer pattern: SelectCertificateObserver instances register, unregister,
 * and are notified together.
 */
package md.cts.moldsign.msccm.subjects;

import md.cts.moldsign.msccm.observers.SelectCertificateObserver;

public interface SelectCertificateSubject {
    public void registerObserver(SelectCertificateObserver o);
    public void removeObserver(SelectCertificateObserver o);
    public void notifyObservers();
}
