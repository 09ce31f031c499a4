/*
 * Tests the Verify tab's SignatureInfoPanel end to end against the crypto server. It covers
 * opening XAdES files and finding the files they sign, verifying before and after a signed file
 * changes, co-signing and counter-signing through the dialogs, and deleting signatures with their
 * confirmations and refusals. It also covers listing PDF signatures and writing the signer's
 * certificate to a .der file on a double-click. Three helpers are shared: open loads a signature
 * as the "-verify" command-line option does, select picks a tree row on the event thread, and tree
 * reads the panel's signature list. The test files are signed with SignTest's helpers.
 */
package md.cts.moldsign.msccm;

import static md.cts.moldsign.msccm.Gui.*;
import static org.junit.Assert.*;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreeModel;

import md.cts.moldsign.msccm.models.CustomSignatureModel;
import md.cts.moldsign.msccm.models.SignaturesTableModel;
import md.cts.moldsign.msccm.panels.SignatureInfoPanel;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;
import md.cts.moldsign.msccm.popups.CounterSignDialog;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Verify tab. */
public class VerifyTest {

    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /**
     * Goes through setSelectedFile with "-verify", the same entry the command line uses, so no
     * file chooser is needed.
     */
    static SignatureInfoPanel open(File signature) throws Exception {
        SignatureInfoPanel panel = onEdt(SignatureInfoPanel::new);
        onEdt(() -> {
            panel.setSelectedFile("-verify", signature.getPath());
            return null;
        });
        return panel;
    }

    /**
     * The row is a visible tree row, not a list index. Once a counter-signature is shown under its
     * parent, row 1 is that counter-signature and not the second top-level signature.
     */
    static void select(SignatureInfoPanel panel, int row) throws Exception {
        onEdt(() -> {
            ((JTree) field(panel, "signaturesTree")).setSelectionRow(row);
            return null;
        });
    }

    /**
     * Holds only top-level signatures. A counter-signature is reached through getCounterSignatures
     * on its parent, as the co-sign and delete tests rely on.
     */
    static List<XAdESSignatureModel> tree(SignatureInfoPanel panel) throws Exception {
        return ((CustomSignatureModel) field(panel, "customSignatureModel")).getSignatures();
    }

    @Test
    public void opensXadesFileWithSignedFilesFoundBesideItAndDetails() throws Exception {
        File a = file("open-a.txt", "first");
        File b = file("open-b.txt", "second");
        File elsewhere = new File(WORK, "elsewhere");
        elsewhere.mkdirs();
        File signature = new File(elsewhere, "open.xades");
        // The signature is placed in a folder that holds a copy of a only. The panel must find a
        // beside the signature and leave b unresolved.
        Files.copy(SignTest.signDetached("open", a, b).toPath(), signature.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(a.toPath(), new File(elsewhere, a.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        SignatureInfoPanel panel = onEdt(SignatureInfoPanel::new);
        click(field(panel, "jbtnSelectFile"));
        choose(signature, "XAdES signature");
        SignaturesTableModel files = field(panel, "stm");
        // One row per signed file: column 0 is the file name, and column 1 is the path found, or
        // null if none was found.
        waitUntil(() -> files.getRowCount() == 2);
        assertEquals("open-a.txt", files.getValueAt(0, 0));
        assertEquals(new File(elsewhere, a.getName()).getPath(), files.getValueAt(0, 1));
        assertNull("not beside the signature", files.getValueAt(1, 1));

        // Row 1 is b, the unresolved file. Set path lets the user point to it, and column 1 then
        // holds its path.
        onEdt(() -> {
            ((JTable) field(panel, "tblFilesPaths")).setRowSelectionInterval(1, 1);
            return null;
        });
        click(field(panel, "btnSetPath"));
        choose(b, null);
        waitUntil(() -> b.getPath().equals(files.getValueAt(1, 1)));

        select(panel, 0);
        // The predicate takes the first JTable inside the info panel, which is the details table.
        // Its row 0 names the signer by a distinguished name.
        JTable details = find((JPanel) field(panel, "pnlSignatureInfo"), JTable.class, t -> true);
        assertEquals("Signer", details.getValueAt(0, 0));
        assertTrue(((String) details.getValueAt(0, 1)).contains("CN=Test Signer"));

        File relative = new File(WORK, "relative.xades");
        // Rewrites the signature text, replacing a's file URI with its bare name, so that the
        // reference becomes relative. Row 0 must still list that name.
        Files.write(relative.toPath(), new String(Files.readAllBytes(signature.toPath())).replace(a.toURI().toString(), a.getName()).getBytes());
        SignaturesTableModel relativeFiles = field(open(relative), "stm");
        assertEquals("a reference by a relative name", a.getName(), relativeFiles.getValueAt(0, 0));
    }

    @Test
    public void verifiesValidThenInvalidAfterTheFileChanges() throws Exception {
        File a = file("verify-a.txt", "first");
        SignatureInfoPanel panel = open(SignTest.signDetached("verify", a));
        // With no signature selected, the panel shows a prompt instead of verifying.
        click(field(panel, "btnVerifySignature"));
        assertEquals("Please select a signature", message());
        select(panel, 0);
        click(field(panel, "btnVerifySignature"));
        assertEquals("The signature is valid", message());
        // The signature stays selected, so the third click checks it against the changed content
        // and reports it as not valid.
        Files.write(a.toPath(), "changed".getBytes());
        click(field(panel, "btnVerifySignature"));
        assertEquals("The signature is NOT valid", message());
    }

    /** Chooses the signer's certificate in the co-sign dialog and signs. */
    static void signInDialog() throws Exception {
        CounterSignDialog dialog = (CounterSignDialog) waitWindow(w -> w instanceof CounterSignDialog);
        click(button(dialog.getContentPane(), "Choose..."));
        CertificateTableSelectorDialog certificates = (CertificateTableSelectorDialog) waitWindow(w -> w instanceof CertificateTableSelectorDialog);
        // The selection and OK run in one block. The list holds one certificate with a private
        // key, so row 0 is the signer.
        onEdt(() -> {
            ((JTable) field(certificates, "tblCertificates")).setRowSelectionInterval(0, 0);
            button(certificates.getContentPane(), "OK").doClick();
            return null;
        });
        // Sign is pressed only after the selector has closed, once the chosen certificate has
        // reached the co-sign dialog.
        waitGone(certificates);
        click(button(dialog.getContentPane(), "Sign"));
        waitGone(dialog);
    }

    @Test
    public void coSignsAndCounterSignsThroughTheDialog() throws Exception {
        File text = file("cosign.txt", "co");
        File moved = new File(WORK, "cosigned");
        moved.mkdirs();
        File signature = new File(moved, "cosign.xades");
        // The signature is moved to a folder that also holds a copy of the text, so the panel
        // finds the signed file beside it.
        Files.move(SignTest.signDetached("cosign", text).toPath(), signature.toPath());
        Files.copy(text.toPath(), new File(moved, text.getName()).toPath());
        SignatureInfoPanel panel = open(signature);
        select(panel, 0);
        click(field(panel, "btnCoSign"));
        signInDialog();
        // Co-signing adds a second top-level signature. The file table keeps one row because both
        // signatures cover the same file.
        waitUntil(() -> tree(panel).size() == 2);
        assertEquals("the co-signature signs the same file", 1, ((SignaturesTableModel) field(panel, "stm")).getRowCount());

        // Row 0 is the first signature again, so the counter-signature goes under it.
        select(panel, 0);
        click(field(panel, "btnCounterSign"));
        signInDialog();
        waitUntil(() -> tree(panel).get(0).getCounterSignatures() != null);
        TreeModel model = ((JTree) field(panel, "signaturesTree")).getModel();
        // The second signature stays at root index 1, so the counter-signature sits under the
        // first one and not at the root.
        assertEquals(1, model.getIndexOfChild(model.getRoot(), tree(panel).get(1)));
        // The signature file on disk also holds the counter-signature, not only the panel's model.
        assertEquals(1, SignTest.signatures(signature).get(0).getCounterSignatures().size());
        // Row 1 is now the counter-signature, shown under its parent. Both it and its parent must
        // verify as valid.
        select(panel, 1);
        click(field(panel, "btnVerifySignature"));
        assertEquals("the counter-signature", "The signature is valid", message());
        select(panel, 0);
        click(field(panel, "btnVerifySignature"));
        assertEquals("its parent stays valid", "The signature is valid", message());
    }

    @Test
    public void deletesASignatureAfterConfirmationAndRefusesTheOthers() throws Exception {
        File text = file("delete.txt", "del");
        // Gives the file two top-level signatures and a counter-signature on the first one.
        File signature = SignTest.signDetached("delete", text);
        SignTest.sign(signature, null, text);
        SignTest.sign(signature, SignTest.signatures(signature).get(0).getId());
        SignatureInfoPanel panel = open(signature);
        // The first signature has a counter-signature, so its deletion is refused before any
        // confirmation is asked.
        select(panel, 0);
        click(field(panel, "btnDeleteSignature"));
        assertEquals("The signature has counter-signatures: delete them first", message());

        // Row 1 is the counter-signature. Answering NO must leave both the panel and the file
        // unchanged.
        select(panel, 1);
        click(field(panel, "btnDeleteSignature"));
        answer(JOptionPane.NO_OPTION);
        assertEquals(2, tree(panel).size());
        assertNotNull(SignTest.signatures(signature).get(0).getCounterSignatures());

        select(panel, 1);
        click(field(panel, "btnDeleteSignature"));
        answer(JOptionPane.YES_OPTION);
        assertEquals("The signature was deleted", message());
        // After a deletion, both the file and the panel give null and not an empty list of
        // counter-signatures.
        assertNull(SignTest.signatures(signature).get(0).getCounterSignatures());
        assertNull(tree(panel).get(0).getCounterSignatures());

        // With the counter-signature gone, row 1 is the second top-level signature. Deleting it
        // leaves one signature in the file, and that last one is refused.
        select(panel, 1);
        click(field(panel, "btnDeleteSignature"));
        answer(JOptionPane.YES_OPTION);
        assertEquals("The signature was deleted", message());
        assertEquals(1, SignTest.signatures(signature).size());
        select(panel, 0);
        click(field(panel, "btnDeleteSignature"));
        assertEquals("The only signature of a file can't be deleted", message());
    }

    static File signPdf(String name) throws Exception {
        SignPdfInputModel in = new SignPdfInputModel();
        in.setCertificate(signer());
        in.setFormat("PAdES");
        in.setOriginalFile(SignTest.pdf(name + ".pdf").getPath());
        in.setSignedFile(new File(WORK, name + ".signed.pdf").getPath());
        SignFileClient client = new SignFileClient();
        // Posts the request and then reads the result at the returned Location. A null result
        // fails the test.
        assertNotNull(client.signPdfGet(client.signPdfPost(in, null).getLocation(), false));
        return new File(in.getSignedFile());
    }

    @Test
    public void verifiesSignedPdfsAndSaysWhenOneIsUnsigned() throws Exception {
        File a = signPdf("verify-a");
        File b = signPdf("verify-b");
        SignatureInfoPanel panel = onEdt(SignatureInfoPanel::new);
        click(field(panel, "jbtnSelectFile"));
        choose(a, "Pdf file(.pdf)");
        // sigMdl is null until a PDF has been loaded, which is why it is checked before its rows
        // are counted.
        waitUntil(() -> field(panel, "sigMdl") != null && ((DefaultTableModel) field(panel, "sigMdl")).getRowCount() == 1);
        DefaultTableModel signatures = field(panel, "sigMdl");
        // The columns are number, status, signer and organisation. Compare the last case, whose
        // subject has no SERIALNUMBER and whose signer column is the name alone.
        assertEquals(Arrays.asList(1, "Valid", "Test Signer 2001000000001", "MoldSign Test"),
                Arrays.asList(signatures.getValueAt(0, 0), signatures.getValueAt(0, 1), signatures.getValueAt(0, 2), signatures.getValueAt(0, 3)));

        click(field(panel, "jbtnSelectFile"));
        choose(b, "Pdf file(.pdf)");
        DefaultTableModel files = field(panel, "mdl");
        // Adding a second PDF gives the files table two rows.
        waitUntil(() -> files.getRowCount() == 2);
        JTable table = field(panel, "tblFilesPaths");
        // The signature rows are cleared by hand, so the single row that comes back proves that
        // clicking file row 0 reloads its signatures.
        onEdt(() -> {
            signatures.setRowCount(0);
            return null;
        });
        clickRow(table, 0);
        assertEquals(1, signatures.getRowCount());
        // Removing the selected row 1 leaves only the first PDF.
        onEdt(() -> {
            table.setRowSelectionInterval(1, 1);
            ((javax.swing.JButton) field(panel, "btnRemoveFile")).doClick();
            return null;
        });
        assertEquals(1, files.getRowCount());

        click(field(panel, "jbtnSelectFile"));
        choose(SignTest.pdf("unsigned.pdf"), "Pdf file(.pdf)");
        assertEquals("The file contains no signatures", message());

        click(field(panel, "jbtnSelectFile"));
        choose(signedWithoutSerialNumber(), "Pdf file(.pdf)");
        waitUntil(() -> signatures.getRowCount() == 1);
        assertEquals(Arrays.asList("Valid", "Plain Signer", "Plain Org"),
                Arrays.asList(signatures.getValueAt(0, 1), signatures.getValueAt(0, 2), signatures.getValueAt(0, 3)));
    }

    /** A PDF signed elsewhere, by a certificate whose subject has no SERIALNUMBER. */
    static File signedWithoutSerialNumber() throws Exception {
        // A fresh RSA key and a self-signed certificate, with the subject as its own issuer.
        // 86400000 ms is 24 hours of validity from now.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name subject = new X500Name("CN=Plain Signer, O=Plain Org");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        File signed = new File(WORK, "no-serial.pdf");
        // Signs outside the server, as plain CMS. The test above still expects "Valid" for this
        // self-signed certificate.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(SignTest.pdf("no-serial-plain.pdf").getPath()), new FileOutputStream(signed), '\0');
        MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(), new PrivateKeySignature(keys.getPrivate(), "SHA-256", null),
                new Certificate[]{certificate}, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return signed;
    }

    @Test
    public void doubleClickWritesTheSignersCertificateToADerFile() throws Exception {
        SignatureInfoPanel panel = open(SignTest.signDetached("der", file("der.txt", "der")));
        select(panel, 0);
        // The temp folder is listed before the double-click, so that the .der file it creates can
        // be told apart from files already there.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        List<File> before = Arrays.asList(tmp.listFiles());
        JTree tree = field(panel, "signaturesTree");
        try {
            // A mouse press with a click count of 2 on the bounds of row 0 acts as a double-click
            // on the first signature.
            mouse(tree, tree.getRowBounds(0), MouseEvent.MOUSE_PRESSED, 2);
        } catch (UnsupportedOperationException | java.io.UncheckedIOException ex) {
            // no desktop to hand the file to under Xvfb
        }
        File der = null;
        // Takes a .der file that was not in the earlier listing. If there are several, the last
        // one found wins.
        for (File f : tmp.listFiles()) {
            if (f.getName().endsWith(".der") && !before.contains(f)) {
                der = f;
            }
        }
        assertNotNull(der);
        // The file must hold exactly the DER encoding of the signer's certificate.
        assertArrayEquals(signer().getEncoded(), Files.readAllBytes(der.toPath()));
    }
}
