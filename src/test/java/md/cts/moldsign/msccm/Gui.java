/*
 * Holds the setup and user actions shared by the GUI tests. On first use it empties the work
 * folder, writes an English locale setting, and points the home and keystore properties there.
 * startServer runs the crypto server once for all test classes. The test thread reaches the event
 * thread through onEdt and queues clicks so a modal dialog cannot block it. Waits poll every 50 ms
 * for up to 600 rounds, about 30 seconds.
 */
package md.cts.moldsign.msccm;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import md.cts.moldsign.cryptoserver.CryptoServer;
import md.cts.moldsign.msccm.rest.clients.CertificatesClient;
import md.cts.moldsign.transferobjects.models.CertificateModel;

/** Test helper: the stand-in server, the program's windows, and the dialogs a user answers. */
final class Gui {

    /**
     * Absolute, so every path put into text fields and system properties is absolute.
     */
    static final File WORK = new File("target/gui-tests").getAbsoluteFile();
    private static HttpServer server;

    static {
        try {
            // Leftovers of an earlier run are removed. Walking in reverse order deletes each
            // folder's contents before the folder itself, since File.delete fails on a non-empty
            // folder.
            if (WORK.exists()) {
                try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(WORK.toPath())) {
                    old.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            new File(WORK, "home/config").mkdirs();
            // The tests assert English messages, so locale en is written into the config folder of
            // the home directory set below.
            Files.write(new File(WORK, "home/config/Locale.properties").toPath(), "Locale=en\n".getBytes());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Set in the static initializer, so both properties are in place before a test can start
        // the server or build a panel.
        System.setProperty("md.cts.moldsign.home_dir", new File(WORK, "home").getPath());
        System.setProperty("md.cts.moldsign.keystore", new File(WORK, "keystore.p12").getPath());
    }

    private Gui() {
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls from several classes start one
     * server.
     */
    static synchronized void startServer() throws Exception {
        if (server == null) {
            server = CryptoServer.start();
        }
    }

    /**
     * Must follow startServer. It stops the server with no delay and clears the field, so a later
     * startServer starts a new one.
     */
    static synchronized void stopServer() {
        server.stop(0);
        server = null;
    }

    /**
     * The first entry of the list returned by getListOfCertificatesPrivateOnly; the sign and
     * encrypt tests all use it.
     */
    static CertificateModel signer() {
        return new CertificatesClient().getListOfCertificatesPrivateOnly().getCertificateModel().get(0);
    }

    /**
     * Overwrites any file of that name, writing the text in the platform's default charset.
     */
    static File file(String name, String content) throws Exception {
        File f = new File(WORK, name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Runs the call on the event thread and waits for it, rethrowing here any exception the call
     * threw. It must not be called on the event thread itself, where invokeAndWait throws.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Clicks without waiting: the click may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static AbstractButton button(Container in, String text) {
        return find(in, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Depth-first search in component order that checks each component before its children.
     * Returns the first match, or null.
     */
    static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * After 600 rounds with no showing window that matches, it fails with an AssertionError.
     */
    static Window waitWindow(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such window");
    }

    /**
     * Waits for a window holding a component of the type, then returns the first such component in
     * it.
     */
    static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
        Window w = waitWindow(x -> x instanceof Container && find(x, type, c -> true) != null);
        return find(w, type, c -> true);
    }

    /** Answers the next option pane with the value given, and returns its message. */
    static String answer(Object value) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        // The message is read before answering, because setting the value closes the pane's
        // dialog.
        String message = String.valueOf(pane.getMessage());
        onEdt(() -> {
            pane.setValue(value);
            return null;
        });
        // waitGone gives up silently when time runs out, so this may return while the pane still
        // shows.
        waitGone(pane);
        return message;
    }

    static String message() throws Exception {
        return answer(JOptionPane.OK_OPTION);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            // The condition runs on the event thread each round, so it may read Swing state.
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met");
    }

    static void waitGone(Component c) throws InterruptedException {
        // Returns once the component stops showing or after about 30 seconds, failing in neither
        // case.
        for (int i = 0; i < 600 && c.isShowing(); i++) {
            Thread.sleep(50);
        }
    }

    /** Chooses a file in the next file chooser, under the filter of that description where one is given. */
    static void choose(File file, String filter) throws Exception {
        JFileChooser chooser = waitFor(JFileChooser.class);
        onEdt(() -> {
            for (FileFilter f : chooser.getChoosableFileFilters()) {
                // With a null filter no description matches, so the chooser keeps its current
                // filter.
                if (f.getDescription().equals(filter)) {
                    chooser.setFileFilter(f);
                }
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** Clicks a table or tree at the given bounds, clickCount times, as the mouse does. */
    static void mouse(Component c, Rectangle at, int id, int clickCount) throws Exception {
        onEdt(() -> {
            // The event lands 2 pixels inside the top-left corner of the bounds, with no modifier
            // keys and the first button.
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, at.x + 2, at.y + 2, clickCount, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    static void clickRow(JTable table, int row) throws Exception {
        // One click in the row's cell of column 0.
        mouse(table, table.getCellRect(row, 0, true), MouseEvent.MOUSE_CLICKED, 1);
    }
}
