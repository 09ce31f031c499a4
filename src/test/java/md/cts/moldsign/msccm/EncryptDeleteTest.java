/*
 * Drives the Encrypt/Decrypt and Safe delete tabs the way a user would, against the crypto server
 * that Gui starts once. Each step fills the panel's private fields on the event thread, clicks a
 * button without blocking, then answers the option pane that follows and checks its English text.
 * The encryption tests check that the plain text is absent from the output and comes back byte for
 * byte. The delete test checks that the data is overwritten before the file goes.
 */
package md.cts.moldsign.msccm;

import static md.cts.moldsign.msccm.Gui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import md.cts.moldsign.msccm.panels.tabs.EncryptionDecryptionPanel;
import md.cts.moldsign.msccm.panels.tabs.SafeDeletePanel;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Encrypt/Decrypt and Safe delete tabs. */
public class EncryptDeleteTest {

    /**
     * startServer starts the server only if none is running, so the test classes share one
     * instance.
     */
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /**
     * Fills the file, destination and password fields, turning null files into empty text. A null
     * password selects certificate mode; any other value, empty included, selects password mode.
     * Then it clicks the named button and returns the next option pane's message, answered with
     * OK.
     */
    static String run(EncryptionDecryptionPanel panel, String button, File source, File destination, String password) throws Exception {
        onEdt(() -> {
            ((JTextField) field(panel, "jtfFile")).setText(source == null ? "" : source.getPath());
            ((JTextField) field(panel, "jtfDestination")).setText(destination == null ? "" : destination.getPath());
            ((JPasswordField) field(panel, "jpfPassword")).setText(password);
            ((JRadioButton) field(panel, password == null ? "rbCertificate" : "rbPassword")).setSelected(true);
            return null;
        });
        click(button(panel, button));
        return message();
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void encryptsWithAPasswordAndDecryptsOnlyWithIt() throws Exception {
        File plain = file("pass.txt", "secret text");
        File encrypted = new File(WORK, "pass.txt.p7m");
        File decrypted = new File(WORK, "pass.out.txt");
        EncryptionDecryptionPanel panel = onEdt(EncryptionDecryptionPanel::new);
        assertTrue(run(panel, "Encrypt", plain, encrypted, "pa55").startsWith("The file was encrypted"));
        // Encrypted output must not contain the plain text as written.
        assertFalse(new String(bytes(encrypted)).contains("secret text"));
        // A wrong password ends in a message and leaves no output file behind.
        assertTrue(run(panel, "Decrypt", encrypted, decrypted, "wrong").contains("Wrong password"));
        assertFalse(decrypted.exists());
        assertTrue(run(panel, "Decrypt", encrypted, decrypted, "pa55").startsWith("The file was decrypted"));
        assertArrayEquals(bytes(plain), bytes(decrypted));
    }

    @Test
    public void emptyFieldsEndInTheirMessages() throws Exception {
        EncryptionDecryptionPanel panel = onEdt(EncryptionDecryptionPanel::new);
        File plain = file("empty.txt", "x");
        // Each call leaves exactly one input missing. An empty password string fails as a
        // password, while a null one switches to certificate mode with no certificate chosen.
        assertEquals("Please select a file", run(panel, "Encrypt", null, plain, "p"));
        assertEquals("Please choose the destination file", run(panel, "Encrypt", plain, null, "p"));
        assertEquals("Please enter the password", run(panel, "Encrypt", plain, plain, ""));
        assertEquals("Please select a certificate", run(panel, "Encrypt", plain, plain, null));
    }

    @Test
    public void encryptsForAListedOrImportedCertificateAndDecryptsWithTheOneTheServerFinds() throws Exception {
        File plain = file("cert.txt", "for the signer");
        EncryptionDecryptionPanel panel = onEdt(EncryptionDecryptionPanel::new);
        click(button(panel, "Choose..."));
        CertificateTableSelectorDialog dialog = (CertificateTableSelectorDialog) waitWindow(w -> w instanceof CertificateTableSelectorDialog);
        JTable table = field(dialog, "tblCertificates");
        // The selector lists two certificates here, so the signer's row is found by its name in
        // column 1 rather than by position.
        assertEquals("all certificates, the CA's too", 2, table.getRowCount());
        onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if ("Test Signer (MoldSign Test)".equals(table.getValueAt(i, 1))) {
                    table.setRowSelectionInterval(i, i);
                }
            }
            // OK is clicked in the same event-thread task that selects the row, so the dialog
            // closes with that selection.
            button(dialog.getContentPane(), "OK").doClick();
            return null;
        });
        File listed = new File(WORK, "cert.listed.p7m");
        assertTrue(run(panel, "Encrypt", plain, listed, null).startsWith("The file was encrypted"));

        File cer = new File(WORK, "signer.cer");
        // The imported file is the signer's own DER encoding, so both outputs are encrypted for
        // the same certificate.
        Files.write(cer.toPath(), signer().getEncoded());
        click(button(panel, "Import..."));
        choose(cer, null);
        // Import ends asynchronously, so the test waits until the certificate field shows the
        // subject name.
        waitUntil(() -> "Test Signer (MoldSign Test)".equals(((JTextField) field(panel, "jtfCertificate")).getText()));
        File imported = new File(WORK, "cert.imported.p7m");
        assertTrue(run(panel, "Encrypt", plain, imported, null).startsWith("The file was encrypted"));

        for (File encrypted : new File[]{listed, imported}) {
            File decrypted = new File(WORK, encrypted.getName() + ".txt");
            // A null password puts the panel in certificate mode, and each output must match the
            // plain file.
            assertTrue(run(panel, "Decrypt", encrypted, decrypted, null).startsWith("The file was decrypted"));
            assertArrayEquals(bytes(plain), bytes(decrypted));
        }
        assertEquals("The file is not encrypted", run(panel, "Decrypt", plain, new File(WORK, "x"), null));
    }

    @Test
    public void safeDeleteOverwritesThenRemovesAfterConfirmation() throws Exception {
        File a = file("del-a.txt", "to be destroyed");
        File b = file("del-b.txt", "also");
        File link = new File(WORK, "del-a.link");
        // A hard link shares the file's data, so after both names are deleted the link still shows
        // what the data became. This needs a file system with hard links.
        Files.createLink(link.toPath(), a.toPath());
        SafeDeletePanel panel = onEdt(SafeDeletePanel::new);
        click(button(panel, "Safe delete"));
        assertEquals("Please add the files to delete", message());
        onEdt(() -> {
            panel.setSelectedFile("-delete", a.getPath());
            panel.setSelectedFile("-delete", b.getPath());
            return null;
        });
        click(button(panel, "Safe delete"));
        // Answering No must leave the files in place.
        answer(JOptionPane.NO_OPTION);
        assertTrue(a.exists());

        click(button(panel, "Safe delete"));
        answer(JOptionPane.YES_OPTION);
        assertEquals("2 files, 2 deleted, 0 failed", message());
        assertFalse(a.exists() || b.exists());
        // "to be destroyed" is 15 bytes, so the link must now read as 15 zero bytes.
        assertArrayEquals("the bytes were overwritten before removal", new byte[15], bytes(link));
    }
}
