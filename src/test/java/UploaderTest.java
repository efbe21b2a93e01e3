/*
 * Drives the Uploader applet through AppletViewer against a local UploadSite. Each test picks a
 * file in the Browse dialog, types into the fields with synthetic key events, clicks upload, then
 * polls for the outcome. The outcome is the applet's label, the file in the FTP home folder, the
 * refusal dialog, or the URL handed to the browser. The site and temp folder are shared by the
 * whole class. Every test gets a fresh page and disposes its frame afterwards. Helpers post Swing
 * work to the event thread and wait by polling.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UploaderTest {

    /**
     * The site's size limit; the refusal test uploads one byte more than this.
     */
    static final long LIMIT = 100000;

    @TempDir
    static File dir;
    static File home;
    static UploadSite site;
    AppletViewer page;

    @BeforeAll
    static void startSite() throws Exception {
        home = new File(dir, "ftp");
        site = new UploadSite(home, LIMIT);
    }

    @AfterAll
    static void stopSite() {
        site.stop();
    }

    @BeforeEach
    void openPage() throws Exception {
        // A new viewer per test gives each test a freshly initialised applet with the site's
        // parameters.
        page = new AppletViewer(site.page());
    }

    @AfterEach
    void closePage() {
        page.frame.dispose();
    }

    @Test
    public void uploadsTheChosenFileAndVisitsTheSite() throws Exception {
        File file = file("report.bin", 50000);
        choose(file);
        type(page.applet.description, "Quarterly report");
        type(page.applet.password, "s3cret");
        type(page.applet.password2, "s3cret");
        click(page.applet.btnUpload);

        // The upload finishes on its own after the click, so the test polls until the applet asks
        // the browser to open a page.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.shown != null;
            }
        });
        assertEquals("Finished.", page.applet.label.getText());
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(home, file.getName()).toPath()));
        Map<String, String> params = site.page();
        // The expected query is form-encoded: the space becomes + and the @ of the email is
        // percent-encoded by URLEncoder.
        assertEquals(params.get("visitUrl") + "?description=Quarterly+report"
                + "&password=s3cret&email="
                + URLEncoder.encode(params.get("email"), "ISO-8859-1")
                + "&file=report.bin", page.shown.toString());
    }

    @Test
    public void showsTheSitesRefusalAndUploadsNothing() throws Exception {
        // 100001 bytes exceeds the limit, so the accept answer is the refusal text naming that
        // size.
        File file = file("huge.bin", LIMIT + 1);
        choose(file);
        type(page.applet.description, "Too big");
        String message = uploadAndCloseDialog();
        assertTrue(message.contains("too large: " + (LIMIT + 1)), message);
        assertFalse(new File(home, file.getName()).exists());
    }

    @Test
    public void reportsATransferTheServerRefusesAndVisitsNothing()
            throws Exception {
        File file = file("taken.bin", 10);
        // A folder with the upload's name sits in the FTP home, so the server refuses to store the
        // file there; FTP permanent-failure replies begin with 5.
        new File(home, file.getName()).mkdirs();
        choose(file);
        type(page.applet.description, "Clashes with a folder");
        String message = uploadAndCloseDialog();
        assertTrue(message.startsWith("5"), message);
        assertFalse("Finished.".equals(page.applet.label.getText()));
        assertEquals(null, page.shown);
    }

    @Test
    public void enablesUploadOnlyWithDescriptionAndMatchingPasswords()
            throws Exception {
        Uploader applet = page.applet;
        choose(file("notes.txt", 10));
        // Email stays disabled until a password is typed.
        assertFalse(applet.email.isEnabled());
        type(applet.password, "abc");
        assertTrue(applet.email.isEnabled());
        assertEquals("Password do not match!", applet.label.getText());
        type(applet.password2, "abc");
        assertEquals("", applet.label.getText());
        assertFalse(applet.btnUpload.isEnabled());
        type(applet.description, "Notes");
        assertTrue(applet.btnUpload.isEnabled());
        // Appending d makes the second password abcd, so the passwords stop matching.
        type(applet.password2, "d");
        assertFalse(applet.btnUpload.isEnabled());
        assertEquals("Password do not match!", applet.label.getText());
    }

    static File file(String name, long size) throws Exception {
        // Seeding Random with the size makes the content repeatable for a given size.
        byte[] data = new byte[(int) size];
        new Random(size).nextBytes(data);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    // Clicks Start upload and closes the message dialog that it opens
    String uploadAndCloseDialog() throws Exception {
        // The click returns at once, so shown waits for the message dialog to appear.
        click(page.applet.btnUpload);
        JOptionPane dialog = shown(JOptionPane.class);
        // Disposing the dialog's window closes it without pressing a button; the message is still
        // readable afterwards.
        SwingUtilities.getWindowAncestor(dialog).dispose();
        return (String) dialog.getMessage();
    }

    // Clicks Browse and answers the file dialog with the file
    void choose(final File file) throws Exception {
        // The Browse button is found by its text anywhere in the applet's component tree.
        click((AbstractButton) find(page.applet, new Predicate<Component>() {
            public boolean test(Component c) {
                return c instanceof AbstractButton
                        && "Browse".equals(((AbstractButton) c).getText());
            }
        }));
        final JFileChooser chooser = shown(JFileChooser.class);
        // The selection and approval run on the event thread; approving closes the chooser as if
        // the user had confirmed.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        // Returns only after the applet has recorded the chosen file.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return file.equals(page.applet.selectedFile);
            }
        });
    }

    // Types each character as the keyboard would: typed, then released
    static void type(final JTextComponent field, final String text)
            throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Each character is sent as KEY_TYPED, which inserts it, then as KEY_RELEASED, so
                // key-release handling runs with the character already in the field.
                for (char c : text.toCharArray()) {
                    long now = System.currentTimeMillis();
                    // Dispatching inside invokeAndWait means the text is in place when type
                    // returns.
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED,
                            now, 0, KeyEvent.VK_UNDEFINED, c));
                    field.dispatchEvent(new KeyEvent(field,
                            KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_A, c));
                }
            }
        });
    }

    static void click(final AbstractButton button) {
        // invokeLater keeps the test thread free: a click that opens a modal dialog blocks until
        // the dialog closes, and invokeAndWait would then never return.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * Depth-first search in component order that returns the first match, or null when there is
     * none; the container passed in is not itself tested.
     */
    static Component find(Container container, Predicate<Component> wanted) {
        for (Component c : container.getComponents()) {
            if (wanted.test(c))
                return c;
            if (c instanceof Container) {
                Component found = find((Container) c, wanted);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // Waits for a component of the type in a window on screen
    static <T> T shown(final Class<T> type) throws Exception {
        // A one-element array lets the anonymous callable store its result.
        final Component[] found = new Component[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only windows on screen are searched, and the first match found is kept.
                for (Window w : Window.getWindows())
                    if (w.isShowing() && found[0] == null)
                        found[0] = find(w, new Predicate<Component>() {
                            public boolean test(Component c) {
                                return type.isInstance(c);
                            }
                        });
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 300 times, 50 ms apart, about 15 seconds; the final call decides pass or
        // timeout.
        for (int i = 0; i < 300 && !done.call(); i++)
            Thread.sleep(50);
        assertTrue(done.call(), "timed out");
    }
}
