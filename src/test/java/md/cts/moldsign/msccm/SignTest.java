/*
 * Checks signing through the Sign tab panel and through the signing client, against the crypto
 * server Gui starts. Panels are built on the event thread, and their private combo boxes, check
 * box and text fields are set by reflection. The signer's certificate is passed in directly, so
 * the certificate selector opens only where a test leaves it out. After each click the test
 * answers the option panes. It reads the signatures back through the server, or with iText's
 * signature checks for PDF files.
 */
package md.cts.moldsign.msccm;

import static md.cts.moldsign.msccm.Gui.*;
import static org.junit.Assert.*;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;
import md.cts.moldsign.msccm.popups.ProgressBarDialog;
import md.cts.moldsign.msccm.rest.clients.SignFileClient;
import md.cts.moldsign.msccm.rest.clients.SignaturesClient;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signing on the Sign tab. */
public class SignTest {

    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /** A detached signature of the files, made through the client as the Sign tab makes it. */
    static File signDetached(String name, File... files) throws Exception {
        // The old file is deleted first, so the signature starts a new file instead of being added
        // to an existing one.
        File out = new File(WORK, name + ".xades");
        out.delete();
        return sign(out, null, files);
    }

    /** Signs into the file: a new signature, a co-signature, or a counter-signature of the one referenced. */
    static File sign(File out, String reference, File... files) throws Exception {
        // The server receives the files as path strings, in the order given.
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        SignFileInputModel in = new SignFileInputModel();
        in.setFilesToSign(paths);
        in.setDestinationFile(out.getPath());
        // Destination and signature file are the same path, so signing into an existing file works
        // on its content.
        in.setSignatureFile(out.getPath());
        in.setSignatureReference(reference);
        in.setCertificate(signer());
        in.setSignFormat("XAdES-BES");
        SignFileClient client = new SignFileClient();
        // Posts the request, then fetches the result from the returned location; a null result
        // fails the test.
        assertNotNull(client.signFileGet(client.signFilePost(in, null).getLocation(), false));
        return out;
    }

    static List<XAdESSignatureModel> signatures(File signatureFile) throws Exception {
        GetSignatureFileInputModel in = new GetSignatureFileInputModel();
        in.setSignatureFile(signatureFile.getPath());
        SignaturesClient client = new SignaturesClient();
        // The same post-then-fetch pattern: the post names the signature file, and the result
        // holds its signatures.
        return client.signatureFileResult(client.getSignatureInfo(in).getLocation()).getSignatures();
    }

    static SignMultipleFilesPanel panel(String type, boolean separate, File... files) throws Exception {
        SignMultipleFilesPanel panel = onEdt(SignMultipleFilesPanel::new);
        onEdt(() -> {
            ((JComboBox<?>) field(panel, "cmbSignatureType")).setSelectedItem(type);
            ((JCheckBox) field(panel, "cbxSeparate")).setSelected(separate);
            for (File f : files) {
                panel.setSelectedFile("-sign", f.getPath());
            }
            // With the certificate set here, a click signs without opening the certificate
            // selector.
            panel.onCertificateSelected(signer());
            return null;
        });
        return panel;
    }

    static void sign(SignMultipleFilesPanel panel) throws Exception {
        // Queued with click, so the caller stays free to answer the dialogs that follow.
        click(field(panel, "btnSignFile"));
    }

    @Test
    public void signsFilesIntoOneXadesFileAndAsksBeforeReusingIt() throws Exception {
        File a = file("one-a.txt", "first");
        File b = file("one-b.txt", "second");
        File xades = new File(a.getPath() + ".xades");
        xades.delete();
        SignMultipleFilesPanel panel = panel("Detached", false, a, b);
        onEdt(() -> {
            ((JComboBox<?>) field(panel, "cmbSignatureAlgorithm")).setSelectedItem("SHA-1");
            return null;
        });
        // For one combined signature, the destination defaults to the first file's path with
        // ".xades" appended.
        assertEquals(xades.getPath(), ((JTextField) field(panel, "jtfSaveFileTo")).getText());
        sign(panel);
        assertEquals("The file was signed", message());
        List<XAdESSignatureModel> signatures = signatures(xades);
        assertEquals(1, signatures.size());
        // Both files are referenced by their file URIs, in list order.
        assertEquals(a.toURI().toString(), signatures.get(0).getReferences().get(0).getReference());
        assertEquals(b.toURI().toString(), signatures.get(0).getReferences().get(1).getReference());
        // Entry 7 of the signature details is read as the signature method, which for SHA-1 must
        // end in "rsa-sha1".
        assertTrue(signatures.get(0).getSignatureDetails().get(7).getValue().endsWith("rsa-sha1"));

        sign(panel);
        // Signing into an existing file first asks. The chosen option text is the answer's value,
        // and the question's text is returned.
        assertEquals("The file " + xades.getName() + " already exists", answer("Add the signature to it"));
        assertEquals("The file was signed", message());
        assertEquals(2, signatures(xades).size());

        sign(panel);
        // Overwrite replaces the file, so only the newest signature remains.
        answer("Overwrite");
        message();
        assertEquals(1, signatures(xades).size());
    }

    @Test
    public void emptyListAndEmptyDestinationEndInTheirMessages() throws Exception {
        SignMultipleFilesPanel panel = panel("Detached", false);
        sign(panel);
        assertEquals("Please add the files to sign", message());
        onEdt(() -> {
            panel.setSelectedFile("-sign", file("dest.txt", "x").getPath());
            ((JTextField) field(panel, "jtfSaveFileTo")).setText(" ");
            return null;
        });
        sign(panel);
        assertEquals("Please choose the destination file", message());
    }

    @Test
    public void signsFilesSeparatelyAndReports() throws Exception {
        File a = file("sep-a.txt", "first");
        File b = file("sep-b.txt", "second");
        new File(a.getPath() + ".xades").delete();
        new File(b.getPath() + ".xades").delete();
        // The missing file sits between two real ones, so a failure must not stop the files after
        // it.
        SignMultipleFilesPanel panel = panel("Embedded", true, a, new File(WORK, "missing.txt"), b);
        sign(panel);
        assertEquals("3 files, 2 signed, 1 failed", message());
        // Signed files leave the list, so only the missing file's row remains.
        assertEquals("the failed file stays in the list", 1, ((DefaultTableModel) field(panel, "model")).getRowCount());
        String embedded = new String(Files.readAllBytes(new File(b.getPath() + ".xades").toPath()));
        assertTrue(embedded.contains("c2Vjb25k")); // "second", embedded
        // Embedded signatures reference their content inside the same document, with a URI
        // starting with "#".
        assertTrue(signatures(new File(a.getPath() + ".xades")).get(0).getReferences().get(0).getReference().startsWith("#"));
    }

    @Test
    public void closingTheCertificateDialogWithoutChoosingSignsNothing() throws Exception {
        File a = file("no-certificate.txt", "x");
        SignMultipleFilesPanel panel = onEdt(SignMultipleFilesPanel::new);
        onEdt(() -> {
            panel.setSelectedFile("-sign", a.getPath());
            return null;
        });
        sign(panel);
        CertificateTableSelectorDialog dialog = (CertificateTableSelectorDialog) waitWindow(w -> w instanceof CertificateTableSelectorDialog);
        click(button(dialog.getContentPane(), "Cancel"));
        waitGone(dialog);
        // Cancelling must end the attempt; the test waits for the selector and any progress dialog
        // to close before going on.
        waitUntil(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof ProgressBarDialog && w.isShowing()));
        onEdt(() -> {
            panel.onCertificateSelected(signer());
            return null;
        });
        sign(panel);
        // Only the second attempt, made with a certificate, signs: one file listed, one signed.
        assertEquals("no signing without a certificate before this one", "1 files, 1 signed, 0 failed", message());
    }

    static File pdf(String name) throws Exception {
        File f = new File(WORK, name);
        // Makes a one-page PDF whose only text is its own name; closing the document writes it
        // out.
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(f));
        document.open();
        document.add(new Paragraph(name));
        document.close();
        return f;
    }

    @Test
    public void signsPdfFilesWithPades() throws Exception {
        File a = pdf("pades-a.pdf");
        File b = pdf("pades-b.pdf");
        SignMultipleFilesPanel panel = panel("Detached", true, a, b);
        onEdt(() -> {
            ((JComboBox<?>) field(panel, "cmbSignatureFormat")).setSelectedItem("PAdES");
            return null;
        });
        sign(panel);
        assertEquals("2 files, 2 signed, 0 failed", message());
        for (String name : new String[]{"pades-a.signed.pdf", "pades-b.signed.pdf"}) {
            AcroFields fields = new PdfReader(new File(WORK, name).getPath()).getAcroFields();
            assertEquals(1, fields.getSignatureNames().size());
            // Each output must hold exactly one signature, and it must verify.
            assertTrue(fields.verifySignature(fields.getSignatureNames().get(0)).verify());
        }

        onEdt(() -> {
            // Only file a is listed again, since signed files left the table.
            panel.setSelectedFile("-sign", a.getPath());
            return null;
        });
        sign(panel);
        // The signed PDF already exists. Adding keeps the first signature, so two must now verify.
        answer("Add the signature to it");
        assertEquals("1 files, 1 signed, 0 failed", message());
        AcroFields kept = new PdfReader(new File(WORK, "pades-a.signed.pdf").getPath()).getAcroFields();
        assertEquals(2, kept.getSignatureNames().size());
        for (String name : kept.getSignatureNames()) {
            assertTrue(kept.verifySignature(name).verify());
        }
    }
}
