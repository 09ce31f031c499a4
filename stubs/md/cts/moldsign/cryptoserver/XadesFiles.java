// Part of the stand-in for the MoldSign crypto server: makes, reads, verifies and edits .xades signature files
// with the JDK's XML signature API. A file holds <SignatureFile>: the embedded contents (<Content Id>) and the
// ds:Signature elements; each signature signs its references (a signed file's file: URI, or #id of a content)
// and its XAdES SignedProperties; a counter-signature signs its parent's SignatureValue and is kept in the
// parent's UnsignedSignatureProperties.
package md.cts.moldsign.cryptoserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XadesFiles {

    static final String NS = "urn:moldsign:signature-file";
    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

    private final SoftCard card;
    private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

    public XadesFiles(SoftCard card) {
        this.card = card;
    }

    /** Signs into a new file, co-signs into an existing one, or counter-signs the signature named by signatureReference. */
    public XadesSignatureModelContainer sign(SignFileInputModel in) throws Exception {
        PrivateKey key = card.privateKey(in.getCertificate());
        if (key == null) {
            throw new ServerError("CERTIFICATE_NOT_FOUND");
        }
        X509Certificate certificate = SoftCard.certificate(in.getCertificate().getEncoded());
        String signatureFile = in.getSignatureFile() != null ? in.getSignatureFile() : in.getDestinationFile();
        Document doc;
        Element parent;
        List<String> uris = new ArrayList<>();
        Map<String, File> files = new HashMap<>();
        Map<String, String> known = new HashMap<>();
        if (new File(signatureFile).exists()) {
            doc = read(signatureFile);
            parent = doc.getDocumentElement();
            if (in.getSignatureReference() != null) {
                Element target = byId(doc, in.getSignatureReference());
                if (target == null || !"Signature".equals(target.getLocalName())) {
                    throw new ServerError("SIGNATURE_NOT_FOUND");
                }
                Element value = (Element) target.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
                uris.add("#" + value.getAttribute("Id"));
                Element unsigned = (Element) target.getElementsByTagNameNS(XADES, "UnsignedSignatureProperties").item(0);
                parent = (Element) unsigned.appendChild(doc.createElementNS(XADES, "xades:CounterSignature"));
            } else {
                for (Element content : children(parent, NS, "Content")) {
                    uris.add("#" + content.getAttribute("Id"));
                }
                for (String uri : signedUris(doc)) {
                    known.put(new File(URI.create(uri)).getName(), uri);
                }
            }
        } else {
            doc = newDocument();
            parent = (Element) doc.appendChild(doc.createElementNS(NS, "SignatureFile"));
        }
        if (in.getSignatureReference() == null) {
            for (String path : in.getFilesToSign()) {
                File file = new File(path).getAbsoluteFile();
                if (file.equals(new File(signatureFile).getAbsoluteFile())) {
                    continue;
                }
                if (!file.isFile()) {
                    throw new ServerError("FILE_NOT_FOUND");
                }
                if ("Embedded".equals(in.getType())) {
                    Element content = doc.createElementNS(NS, "Content");
                    content.setAttributeNS(null, "Id", "C-" + UUID.randomUUID());
                    content.setAttributeNS(null, "Name", file.getName());
                    content.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                    parent.insertBefore(content, firstChild(parent, XMLSignature.XMLNS, "Signature"));
                    content.setIdAttributeNS(null, "Id", true);
                    uris.add("#" + content.getAttribute("Id"));
                } else {
                    // a co-signature signs a file under the URI the file is already signed under
                    String uri = known.getOrDefault(file.getName(), file.toURI().toString());
                    uris.add(uri);
                    files.put(uri, file);
                }
            }
        }
        signInto(doc, parent, uris, files, in, key, certificate);
        write(doc, in.getDestinationFile() != null ? in.getDestinationFile() : signatureFile);
        return info(in.getDestinationFile() != null ? in.getDestinationFile() : signatureFile);
    }

    private void signInto(Document doc, Element parent, List<String> uris, Map<String, File> files, SignFileInputModel in,
            PrivateKey key, X509Certificate certificate) throws Exception {
        String id = "S-" + UUID.randomUUID().toString().substring(0, 8);
        boolean sha1 = "SHA-1".equals(in.getSignAlgorithm());
        DigestMethod dm = fac.newDigestMethod(sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256, null);
        List<Transform> c14n = List.of(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        List<Reference> refs = new ArrayList<>();
        for (String uri : uris) {
            refs.add(uri.startsWith("#") ? fac.newReference(uri, dm, c14n, null, null) : fac.newReference(uri, dm));
        }
        refs.add(fac.newReference("#" + id + "-props", dm, c14n, SIGNED_PROPERTIES, null));

        String format = in.getSignFormat() == null ? "XAdES-BES" : in.getSignFormat();
        Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
        qp.setAttributeNS(null, "Target", "#" + id);
        Element sp = (Element) qp.appendChild(doc.createElementNS(XADES, "xades:SignedProperties"));
        sp.setAttributeNS(null, "Id", id + "-props");
        Element ssp = (Element) sp.appendChild(doc.createElementNS(XADES, "xades:SignedSignatureProperties"));
        ssp.appendChild(doc.createElementNS(XADES, "xades:SigningTime"))
                .setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
        ssp.appendChild(doc.createElementNS(NS, "Format")).setTextContent("XAdES-BES".equals(format) ? format
                : format + " (signed as XAdES-BES: no time-stamp authority)");
        qp.appendChild(doc.createElementNS(XADES, "xades:UnsignedProperties"))
                .appendChild(doc.createElementNS(XADES, "xades:UnsignedSignatureProperties"));

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        XMLSignature signature = fac.newXMLSignature(
                fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(sha1 ? SignatureMethod.RSA_SHA1 : SignatureMethod.RSA_SHA256, null), refs),
                kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificate)))),
                List.of(fac.newXMLObject(List.of(new DOMStructure(qp)), null, null, null)), id, id + "-value");
        DOMSignContext context = new DOMSignContext(key, parent);
        context.setDefaultNamespacePrefix("ds");
        context.setURIDereferencer(dereferencer(files));
        registerIds(doc, context);
        context.setIdAttributeNS(sp, null, "Id");
        signature.sign(context);
    }

    /** The signatures of a file, with their signers, details, references and counter-signatures. */
    public XadesSignatureModelContainer info(String signatureFile) throws Exception {
        Document doc = read(signatureFile);
        List<XAdESSignatureModel> signatures = new ArrayList<>();
        for (Element signature : children(doc.getDocumentElement(), XMLSignature.XMLNS, "Signature")) {
            signatures.add(model(signature));
        }
        XadesSignatureModelContainer container = new XadesSignatureModelContainer();
        container.setSignatures(signatures);
        return container;
    }

    private XAdESSignatureModel model(Element signature) throws GeneralSecurityException {
        XAdESSignatureModel model = new XAdESSignatureModel();
        model.setId(signature.getAttribute("Id"));
        X509Certificate certificate = signer(signature);
        model.setSigner(card.model(certificate));
        List<SigningReferenceModel> references = new ArrayList<>();
        NodeList refs = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            if (owner(ref) == signature && !SIGNED_PROPERTIES.equals(ref.getAttribute("Type"))) {
                references.add(new SigningReferenceModel(ref.getAttribute("URI"), null));
            }
        }
        model.setReferences(references);
        List<CertificateDetailsModel> details = new ArrayList<>();
        details.add(new CertificateDetailsModel("Signer", certificate.getSubjectX500Principal().toString()));
        details.add(new CertificateDetailsModel("Issuer", certificate.getIssuerX500Principal().toString()));
        details.add(new CertificateDetailsModel("Serial number", certificate.getSerialNumber().toString(16)));
        details.add(new CertificateDetailsModel("Valid from", certificate.getNotBefore().toString()));
        details.add(new CertificateDetailsModel("Valid to", certificate.getNotAfter().toString()));
        details.add(new CertificateDetailsModel("Signing time", text(signature, XADES, "SigningTime")));
        details.add(new CertificateDetailsModel("Format", text(signature, NS, "Format")));
        details.add(new CertificateDetailsModel("Signature algorithm",
                ((Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0)).getAttribute("Algorithm")));
        model.setSignatureDetails(details);
        List<XAdESSignatureModel> counterSignatures = new ArrayList<>();
        NodeList counters = signature.getElementsByTagNameNS(XADES, "CounterSignature");
        for (int i = 0; i < counters.getLength(); i++) {
            if (owner(counters.item(i)) == signature) {
                counterSignatures.add(model(firstChild((Element) counters.item(i), XMLSignature.XMLNS, "Signature")));
            }
        }
        model.setCounterSignatures(counterSignatures.isEmpty() ? null : counterSignatures);
        return model;
    }

    /**
     * Verifies one signature; the signed files are read from the given paths, in the order in which the
     * signatures of the file first reference them (the order of the client's table of signed files).
     */
    public boolean verify(String signatureFile, String signatureId, List<String> signedFiles) throws Exception {
        Document doc = read(signatureFile);
        Element signature = byId(doc, signatureId);
        if (signature == null || !"Signature".equals(signature.getLocalName())) {
            throw new ServerError("SIGNATURE_NOT_FOUND");
        }
        List<String> uris = signedUris(doc);
        Map<String, File> files = new HashMap<>();
        for (int i = 0; i < uris.size() && signedFiles != null && i < signedFiles.size(); i++) {
            files.put(uris.get(i), new File(signedFiles.get(i)));
        }
        DOMValidateContext context = new DOMValidateContext(signer(signature).getPublicKey(), signature);
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        context.setURIDereferencer(dereferencer(files));
        registerIds(doc, context);
        return fac.unmarshalXMLSignature(context).validate(context);
    }

    /** The file: URIs that the signatures of the file sign, each once, in the order in which they first come. */
    private List<String> signedUris(Document doc) throws GeneralSecurityException {
        List<String> uris = new ArrayList<>();
        for (Element top : children(doc.getDocumentElement(), XMLSignature.XMLNS, "Signature")) {
            for (SigningReferenceModel ref : model(top).getReferences()) {
                if (!ref.getReference().startsWith("#") && !uris.contains(ref.getReference())) {
                    uris.add(ref.getReference());
                }
            }
        }
        return uris;
    }

    /** Removes a signature (a counter-signature with its CounterSignature element) and writes the file anew. */
    public XadesSignatureModelContainer delete(String signatureFile, String signatureId, String destinationFile) throws Exception {
        Document doc = read(signatureFile);
        Element signature = byId(doc, signatureId);
        if (signature == null || !"Signature".equals(signature.getLocalName())) {
            throw new ServerError("SIGNATURE_NOT_FOUND");
        }
        Node removed = "CounterSignature".equals(signature.getParentNode().getLocalName()) ? signature.getParentNode() : signature;
        removed.getParentNode().removeChild(removed);
        String destination = destinationFile != null ? destinationFile : signatureFile;
        write(doc, destination);
        return info(destination);
    }

    private URIDereferencer dereferencer(final Map<String, File> files) {
        final URIDereferencer standard = fac.getURIDereferencer();
        return (uriReference, context) -> {
            String uri = uriReference.getURI();
            if (uri == null || !uri.startsWith("file:")) {
                return standard.dereference(uriReference, context);
            }
            File file = files.containsKey(uri) ? files.get(uri) : new File(URI.create(uri));
            try {
                return new OctetStreamData(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), uri, null);
            } catch (IOException ex) {
                throw new URIReferenceException(ex);
            }
        };
    }

    private static X509Certificate signer(Element signature) throws GeneralSecurityException {
        Element encoded = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0);
        return SoftCard.certificate(Base64.getMimeDecoder().decode(encoded.getTextContent()));
    }

    /** The nearest ds:Signature around a node. */
    private static Node owner(Node node) {
        Node n = node.getParentNode();
        while (n != null && !(XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName()))) {
            n = n.getParentNode();
        }
        return n;
    }

    private static String text(Element signature, String ns, String name) {
        Node node = signature.getElementsByTagNameNS(ns, name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static List<Element> children(Element parent, String ns, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstChild(Element parent, String ns, String name) {
        List<Element> list = children(parent, ns, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element byId(Document doc, String id) {
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            if (id != null && id.equals(((Element) all.item(i)).getAttribute("Id"))) {
                return (Element) all.item(i);
            }
        }
        return null;
    }

    private static void registerIds(Document doc, DOMCryptoContext context) {
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttributeNS(null, "Id")) {
                context.setIdAttributeNS(e, null, "Id");
            }
        }
    }

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().newDocument();
    }

    private static Document read(String file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            return dbf.newDocumentBuilder().parse(new File(file));
        } catch (org.xml.sax.SAXException ex) {
            throw new ServerError("INVALID_SIGNATURE_FILE");
        }
    }

    private static void write(Document doc, String file) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(file)));
    }
}
