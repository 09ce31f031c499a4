/*
 * Starts the desktop client in a fixed order: system look and feel, logging setup, default locale
 * from the "Locale" properties, an API server reachability check, then the main window built from
 * the command-line arguments. The locale has to be set before MainScreen is created, because the
 * window's resource bundles and date formats read the default locale. If the server cannot be
 * reached, an error dialog is shown and the process exits with status -1 before any window is
 * built.
 */
package md.cts.moldsign.msccm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import md.cts.moldsign.msccm.properties.PropertiesLoader;
import md.cts.moldsign.msccm.rest.clients.ConnectionChecker;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;

public class MoldSignClientCardManagement {

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		initUI();

		initLogger();

		// Falls back to an empty language code when the key is absent.
		String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");

		Logger.getLogger(MoldSignClientCardManagement.class.getName()).log(Level.INFO, locale);

		Locale.setDefault(new Locale(locale));

		if (!canConnectToServer()) {
			JOptionPane.showMessageDialog(null,
					"Can't connect to API server. Please start the server and start the application again", "MoldSign",
					JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

		MainScreen ms = new MainScreen(args);
		ms.setLocationRelativeTo(null);
		ms.setVisible(true);
	}

	/**
	 * Must run before any Swing component is created so that those components use this look and
	 * feel. Any failure is ignored, which leaves Swing's default look and feel in place.
	 */
	private static void initUI() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException
				| IllegalAccessException ex) {
		}
	}

	private static void startCommand(String[] args) {

		String command = args[0];
		String file = args[1];

		if ("-sign".equalsIgnoreCase(command)) {
			SignFileInputModel sfim = new SignFileInputModel();

			List<String> fileNames = new ArrayList<>(args.length - 1);

			for (int i = 1; i < args.length; i++) {
				fileNames.add(args[i]);
			}

			sfim.setFilesToSign(fileNames);
		}

	}

	/**
	 * Returns whatever ConnectionChecker.checkConnection reports; main exits on false.
	 */
	private static boolean canConnectToServer() {
		ConnectionChecker cc = new ConnectionChecker();

		return cc.checkConnection();
	}

	/**
	 * Reads the logging configuration from /log.properties on the classpath, and
	 * try-with-resources closes the stream. I/O and security failures are logged at SEVERE and
	 * startup continues.
	 */
	private static void initLogger() {
		try (InputStream config = MoldSignClientCardManagement.class.getResourceAsStream("/log.properties")) {
			LogManager.getLogManager().readConfiguration(config);
		} catch (IOException ex) {
			Logger.getLogger(MoldSignClientCardManagement.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SecurityException ex) {
			Logger.getLogger(MoldSignClientCardManagement.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

}
