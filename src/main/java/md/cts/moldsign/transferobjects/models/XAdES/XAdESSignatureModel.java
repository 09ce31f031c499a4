/*
 * Each XAdES signature is held as a JAXB bean: its id, the signer's CertificateModel, the
 * references it covers, CertificateDetailsModel entries and nested signatures of the same type.
 * Because of that nesting the model forms a tree. toString gives each node its label from the
 * signer certificate's common name.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;
import md.cts.moldsign.transferobjects.models.CertificateModel;

/** One signature of a XAdES file; counterSignatures is null when it has none. */
@XmlRootElement
public class XAdESSignatureModel {

    private String id;
    private CertificateModel signer;
    private List<SigningReferenceModel> references;
    private List<CertificateDetailsModel> signatureDetails;
    /**
     * Recursive: each entry is itself an XAdESSignatureModel and can hold its own
     * counterSignatures, so code walking the tree has to recurse.
     */
    private List<XAdESSignatureModel> counterSignatures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }

    public List<SigningReferenceModel> getReferences() {
        return references;
    }

    public void setReferences(List<SigningReferenceModel> references) {
        this.references = references;
    }

    public List<CertificateDetailsModel> getSignatureDetails() {
        return signatureDetails;
    }

    public void setSignatureDetails(List<CertificateDetailsModel> signatureDetails) {
        this.signatureDetails = signatureDetails;
    }

    public List<XAdESSignatureModel> getCounterSignatures() {
        return counterSignatures;
    }

    public void setCounterSignatures(List<XAdESSignatureModel> counterSignatures) {
        this.counterSignatures = counterSignatures;
    }

    /** The label of the signatures tree: the signer's common name and the signature's id. */
    @Override
    public String toString() {
        // With no signer the label starts with "?". Otherwise the certificate is parsed from its
        // bytes on each call, and bad bytes surface as IllegalStateException. For example, subject
        // "CN=Signer A, O=Org" with id "sig-1" gives "Signer A [sig-1]", and a null id prints
        // "[null]".
        String name = signer == null ? "?" : ((Name) signer.getCertificate().getSubjectDN()).getRDN(ObjectID.commonName);
        return name + " [" + id + "]";
    }
}
