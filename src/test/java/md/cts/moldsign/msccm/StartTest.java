/*
 * Tests how the application starts, against a crypto server started once for the class. It checks
 * the tab count and the locale setting, and that the connection check follows the server going
 * down and coming back. It checks how each command-line option picks a tab and pre-fills the given
 * file, and the certificate selection dialog opened from the multiple-file signing panel. Each
 * test that builds a MainScreen disposes it at the end.
 */
package md.cts.moldsign.msccm;

import static md.cts.moldsign.msccm.Gui.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;

import md.cts.moldsign.msccm.panels.SignMultipleFilesPanel;
import md.cts.moldsign.msccm.popups.CertificateTableSelectorDialog;
import md.cts.moldsign.msccm.properties.PropertiesLoader;
import md.cts.moldsign.msccm.rest.clients.ConnectionChecker;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the command line, the certificate dialog. */
public class StartTest {

    /**
     * One server serves every test in the class, so a test that stops it must start it again
     * before it ends.
     */
    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @Test
    public void startShowsFourTabsAndReadsTheLocaleSetting() throws Exception {
        // The "Locale" property group must give "en", because the title asserted for the fourth
        // tab below is English text.
        assertEquals("en", PropertiesLoader.getProperties("Locale").getProperty("Locale"));
        // An empty argument array is a start without command-line options.
        MainScreen ms = onEdt(() -> new MainScreen(new String[0]));
        JTabbedPane tabs = field(ms, "tabMenu");
        assertEquals(4, tabs.getTabCount());
        assertEquals("Safe delete", tabs.getTitleAt(3));
        ms.dispose();
    }

    @Test
    public void withoutServerTheConnectionCheckFails() throws Exception {
        // The server is restarted in the finally block, so a failed assertion here doesn't leave
        // later tests without a server.
        stopServer();
        try {
            assertFalse(new ConnectionChecker().checkConnection());
        } finally {
            startServer();
        }
        // A passing check after the restart shows that the check follows the server's current
        // state.
        assertTrue(new ConnectionChecker().checkConnection());
    }

    @Test
    public void eachCommandLineOptionSelectsItsTabWithTheFile() throws Exception {
        File f = file("cmd.txt", "x");
        // Each pair holds an option and the tab index it must select, as a string. The four
        // encrypt and decrypt options share tab 2, and "-verify" is tested on its own because it
        // needs a real signature file.
        String[][] cases = {{"-sign", "0"}, {"-encr_pass", "2"}, {"-decr_pass", "2"}, {"-encr_cert", "2"}, {"-decr_cert", "2"}, {"-delete", "3"}};
        for (String[] c : cases) {
            MainScreen ms = onEdt(() -> new MainScreen(new String[]{c[0], f.getPath()}));
            JTabbedPane tabs = field(ms, "tabMenu");
            // The option is the assertion message, so a failure names the option that chose the
            // wrong tab.
            assertEquals(c[0], Integer.parseInt(c[1]), tabs.getSelectedIndex());
            Object panel = tabs.getSelectedComponent();
            // Tab 2 shows the file in a text field, and its certificate radio button must be
            // selected only for the options ending in "cert". The other tabs list the file in row
            // 0, column 0 of a table model.
            if (c[1].equals("2")) {
                assertEquals(f.getPath(), ((JTextField) field(panel, "jtfFile")).getText());
                assertEquals(c[0], c[0].endsWith("cert"), ((JRadioButton) field(panel, "rbCertificate")).isSelected());
            } else {
                assertEquals(f.getPath(), ((DefaultTableModel) field(panel, "model")).getValueAt(0, 0));
            }
            ms.dispose();
        }
        MainScreen ms = onEdt(() -> new MainScreen(new String[]{"-sign", "moldsign://" + f.getPath() + "/"}));
        JTabbedPane tabs = field(ms, "tabMenu");
        assertEquals(f.getPath(), ((DefaultTableModel) field(tabs.getSelectedComponent(), "model")).getValueAt(0, 0));
        ms.dispose();
    }

    @Test
    public void verifyOptionLoadsTheSignatures() throws Exception {
        File signature = SignTest.signDetached("cmd-verify", file("cmd-signed.txt", "signed"));
        MainScreen ms = onEdt(() -> new MainScreen(new String[]{"-verify", signature.getPath()}));
        JTabbedPane tabs = field(ms, "tabMenu");
        assertEquals(1, tabs.getSelectedIndex());
        // One visible row in the signatures tree for a file signed once.
        assertEquals(1, ((JTree) field(tabs.getSelectedComponent(), "signaturesTree")).getRowCount());
        ms.dispose();
    }

    @Test
    public void certificateDialogListsRefreshesShowsChainAndFillsTheField() throws Exception {
        SignMultipleFilesPanel panel = onEdt(SignMultipleFilesPanel::new);
        click(field(panel, "browseCertificates"));
        CertificateTableSelectorDialog dialog = (CertificateTableSelectorDialog) waitWindow(w -> w instanceof CertificateTableSelectorDialog);
        JTable table = field(dialog, "tblCertificates");
        // The dialog lists only certificates that have a private key, and the test setup holds
        // exactly one of them.
        assertEquals("only certificates with a private key", 1, table.getRowCount());
        assertEquals("Test Signer (MoldSign Test)", table.getValueAt(0, 1));
        assertEquals("MoldSign Test CA (MoldSign Test)", table.getValueAt(0, 2));
        // Refresh and the row selection run in one block, so the row is selected in the reloaded
        // table before the chain tree is read.
        onEdt(() -> {
            button(dialog.getContentPane(), "Refresh").doClick();
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        JTree chain = field(dialog, "chainTree");
        // The chain shows two rows, with the CA in row 0 above the signer.
        assertEquals("CA and signer", 2, chain.getRowCount());
        assertTrue(chain.getPathForRow(0).getLastPathComponent().toString().contains("CN=MoldSign Test CA"));
        click(button(dialog.getContentPane(), "OK"));
        waitGone(dialog);
        // OK closes the dialog and copies the signer text of the chosen row into the panel's
        // certificate field.
        assertEquals("Test Signer (MoldSign Test)", ((JTextField) field(panel, "jtfCertificate")).getText());
    }
}
