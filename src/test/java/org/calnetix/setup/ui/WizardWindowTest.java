/*
 * Drives the real WizardWindow through its screens from the test thread. Every Swing read and
 * write goes through edt onto the event thread, and waitFor polls for screens that change after
 * background work. Each test gets its own user.home, so Settings starts fresh, and close disposes
 * every window afterwards. The tests cover the Linux install path with its recorded events and a
 * second device, the SSH error codes on the device form, the ESP32-S3 flash path, and the theme
 * switch rebuilding the window.
 */
package org.calnetix.setup.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.google.gson.JsonParser;

import org.calnetix.esp32s3flash.JavaFlasherTest;
import org.calnetix.setup.Settings;
import org.calnetix.setup.StandIns;
import org.calnetix.setup.release.CertserverReleaseSource;
import org.calnetix.setup.release.LocalReleaseSource;
import org.calnetix.setup.release.ReleaseSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wizard clicked through as a user would, under Xvfb, against the stand-ins. */
class WizardWindowTest {

    /**
     * A new folder for each test; ownHome points user.home at it, so Settings.load reads and
     * writes here.
     */
    @TempDir
    Path home;
    String realHome;
    WizardWindow window;

    @BeforeEach
    void ownHome() {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, including dialogs and a rebuilt dark window, so no window stays
        // showing for the next test's dialog() lookup.
        for (Window w : Window.getWindows()) {
            edt(() -> { w.dispose(); return null; });
        }
        System.setProperty("user.home", realHome);
    }

    @Test
    void theLinuxPathInstallsAndLeadsToTheNextDevice(@TempDir Path folder) throws Exception {
        Path installer = Path.of("stubs/orbit-os/orbit-os-installer.run");
        // Two ARM64 releases, older and newer, so the version screen has one shown and one hidden.
        Files.copy(installer, folder.resolve("orbit-os-installer-arm64-0.20261101.1.run"));
        Files.copy(installer, folder.resolve("orbit-os-installer-arm64-0.20261201.2.run"));
        try (var server = StandIns.certserver(folder)) {
            open(new CertserverReleaseSource(java.net.URI.create(StandIns.base(server)), home.resolve("cache")));
            next();
            fill(JTextField.class, "192.168.1.42 or raspberrypi.local", StandIns.BOARD);
            fill(JTextField.class, "pi", "pi");
            edt(() -> { find(JPasswordField.class, f -> true).setText("raspberry"); return null; });
            next();
            // Also stops on any dialog, so an unexpected dialog ends the wait at once and fails
            // the assertions below instead of using up the 60 s.
            waitFor(() -> screen() instanceof ChecksScreen || dialog() != null, 60);
            // By the time checks run, the typed host has been saved to Settings.
            assertEquals(StandIns.BOARD, Settings.load().host);
            assertTrue(text(screen()).contains("checks passed"), text(screen()));

            next();
            waitFor(() -> screen() instanceof VersionScreen || dialog() != null, 30);
            if (dialog() != null) {
                click(dialog(), "Replace");  // an earlier test installed Orbit OS on the board
                waitFor(() -> screen() instanceof VersionScreen, 30);
            }
            List<JRadioButton> versions = all(screen(), JRadioButton.class);
            // Both releases are listed, but only the first is selected and showing; the second
            // sits behind Advanced.
            assertEquals(2, versions.size());
            assertTrue(versions.get(0).isSelected() && versions.get(0).isShowing());
            assertFalse(versions.get(1).isShowing(), "the older release waits behind Advanced");
            assertTrue(text(screen()).contains("Advanced"));

            next();
            // outcome is set only once the install has ended, so this waits up to 180 s for
            // download, copy, run and restart.
            waitFor(() -> screen() instanceof InstallScreen && window.state.outcome != null, 180);
            next();
            assertTrue(screen() instanceof DoneScreen);
            assertEquals("http://10.77.0.2/", edt(() -> find(JTextField.class, f -> true).getText()));
            // The 150-pixel-wide icon is what marks this label as the QR code.
            assertTrue(edt(() -> all(window.screen(), JLabel.class).stream()
                    .anyMatch(l -> l.getIcon() instanceof ImageIcon qr && qr.getIconWidth() == 150)), "the QR code");

            List<String> steps = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            // Each line of events.jsonl is one JSON post with an install_id and an events array;
            // only the step of the first event in each post is collected.
            for (String line : Files.readAllLines(folder.resolve("events.jsonl"))) {
                var post = JsonParser.parseString(line).getAsJsonObject();
                ids.add(post.get("install_id").getAsString());
                steps.add(post.getAsJsonArray("events").get(0).getAsJsonObject().get("step").getAsString());
            }
            assertEquals(List.of("app_opened", "device_connected", "checks_passed", "install_clicked", "downloaded",
                    "copied", "installer_finished", "launcher_ok"), steps);
            // Every post of the whole run carries the same install_id.
            assertEquals(1, ids.stream().distinct().count());

            // The next device: host and user stay, and this time the stand-in's key logs in.
            click(window, "Install on another device");
            assertTrue(screen() instanceof DeviceScreen);
            assertEquals(StandIns.BOARD, value("192.168.1.42 or raspberrypi.local"));
            assertEquals("pi", value("pi"));
            click(window, "Use an SSH key");
            edt(() -> {
                // The key path field is taken as the first empty text field that is not a password
                // field, since JPasswordField is itself a JTextField.
                all(window.screen(), JTextField.class).stream().filter(f -> f.getText().isEmpty() && !(f instanceof JPasswordField))
                        .findFirst().orElseThrow().setText("/run/orbit-lan/pi_key");
                return null;
            });
            next();
            waitFor(() -> screen() instanceof ChecksScreen, 60);
            // This time checks must report ready and passed, not merely reach the screen.
            assertTrue(window.state.report.ready() && text(screen()).contains("checks passed"), text(screen()));
        }
    }

    @Test
    void deviceProblemsShowUnderTheForm() throws Exception {
        open(new LocalReleaseSource(home));
        next();
        fill(JTextField.class, "192.168.1.42 or raspberrypi.local", StandIns.BOARD);
        fill(JTextField.class, "pi", "pi");
        edt(() -> { find(JPasswordField.class, f -> true).setText("not-the-password"); return null; });
        next();
        // The wrong password gives E-SSH-02 under the form, and the button keeps its plain Next
        // label.
        waitFor(() -> text(screen()).contains("E-SSH-02"), 60);
        assertTrue(text(screen()).contains("The device did not accept this user and password"));
        assertEquals("Next", edt(() -> find(AbstractButton.class, b -> b.getText().startsWith("Next")).getText()));

        fill(JTextField.class, StandIns.BOARD, "127.0.0.1");
        edt(() -> { all(window.screen(), JTextField.class).get(1).setText("1"); return null; });
        next();
        waitFor(() -> text(screen()).contains("E-SSH-01"), 60);
        assertTrue(text(screen()).contains("Could not reach 127.0.0.1 on port 1"), text(screen()));
        assertTrue(screen() instanceof DeviceScreen);

        // Next follows the key choice and the key path typed by hand.
        click(window, "Use an SSH key");
        assertFalse(nextEnabled(), "a key without its path");
        fill(JTextField.class, "", "/run/orbit-lan/pi_key");
        assertTrue(nextEnabled());
        fill(JTextField.class, "/run/orbit-lan/pi_key", "");
        assertFalse(nextEnabled());
        // A second click on the key option leaves the key choice, and with the password typed
        // earlier, Next is enabled again.
        click(window, "Use an SSH key");
        assertTrue(nextEnabled(), "the password again");
    }

    @Test
    void theEsp32PathFlashesTheBoardAndShowsItsWifi(@TempDir Path folder) throws Exception {
        Files.write(folder.resolve("0.20261201.2_esp32s3_installer.bin"), JavaFlasherTest.installer());
        // The board is created with 16 and a flash.bin path; the checks screen must later report
        // Flash: 16 MB.
        try (var board = StandIns.board(16, folder.resolve("flash.bin"))) {
            open(new LocalReleaseSource(folder));
            click(window, "An ESP32-S3 board");
            assertTrue(window.state.esp32());
            next();
            assertTrue(screen() instanceof BoardScreen);
            // A pseudo-terminal is no USB serial port, so BoardScreen does not list it: set it as picked.
            edt(() -> { window.state.serialPort = board.firstLine(); return null; });
            next();
            waitFor(() -> screen() instanceof BoardChecksScreen, 60);
            assertTrue(text(screen()).contains("Flash: 16 MB"), text(screen()));
            next();
            waitFor(() -> screen() instanceof VersionScreen, 30);
            assertTrue(edt(() -> find(AbstractButton.class, b -> b.getText().startsWith("Clean install")).isSelected()));
            next();
            // boot is set once flashing has produced its result; the Installed. text is awaited
            // separately, since it can appear after that.
            waitFor(() -> screen() instanceof FlashScreen && window.state.boot != null, 120);
            waitFor(() -> text(screen()).contains("Installed."), 30);
            next();
            assertTrue(screen() instanceof DoneScreen);
            // The done screen names the board's Wi-Fi network.
            assertTrue(text(screen()).contains("Join the Wi-Fi network orbit-3456"), text(screen()));
        }
    }

    @Test
    void theDarkThemeRebuildsTheWindowAndIsKeptForTheNextStart() throws Exception {
        open(new LocalReleaseSource(home));
        WizardState state = window.state;
        edt(() -> {
            JLabel link = find(JLabel.class, l -> String.valueOf(l.getText()).contains("Dark theme"));
            // The theme link is a JLabel, not a button, so a MOUSE_CLICKED event is dispatched to
            // it directly.
            link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            return null;
        });
        // Switching theme builds a second WizardWindow, found as the displayable one that is not
        // the old window.
        WizardWindow dark = edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof WizardWindow ww && ww.isDisplayable() && ww != window) return ww;
            return null;
        });
        assertTrue(Theme.dark);
        // The new window reuses the same WizardState, while the old window is disposed.
        assertSame(state, dark.state);
        assertFalse(window.isDisplayable());
        assertTrue(Settings.load().dark());
        // The new window goes in the field, and the light theme is installed again, because
        // Theme.dark is static and would carry into later tests.
        window = dark;
        edt(() -> { Theme.install(false); return null; });
    }

    // --- driving the window ------------------------------------------------------------------

    private void open(ReleaseSource source) throws Exception {
        // The window is built as at startup: settings loaded, the saved theme installed, then the
        // window created and shown.
        window = edt(() -> {
            Settings settings = Settings.load();
            Theme.install(settings.dark());
            WizardWindow w = new WizardWindow(settings, source);
            w.setVisible(true);
            return w;
        });
    }

    private Screen screen() throws Exception {
        return edt(() -> window.screen());
    }

    private void next() throws Exception {
        // Calls next on the current screen directly, not through the Next button.
        edt(() -> { window.screen().next(); return null; });
    }

    private boolean nextEnabled() throws Exception {
        return edt(() -> find(AbstractButton.class, b -> b.getText().startsWith("Next")).isEnabled());
    }

    private JDialog dialog() throws Exception {
        // Returns the first showing JDialog, or null when none is open.
        return edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing()) return d;
            return null;
        });
    }

    private void click(Container in, String label) throws Exception {
        // A modal dialog's button is pressed later on the event thread, so this never blocks on it.
        AbstractButton b = edt(() -> find(in, AbstractButton.class, x -> label.equals(x.getText())));
        // The click is queued, not run in place, because a modal dialog's event loop would block
        // an invokeAndWait around it.
        SwingUtilities.invokeLater(b::doClick);
        // This empty call queues behind the click. It returns after the click's handler, or, if
        // the handler opened a modal dialog, once that dialog's event loop gets to it.
        edt(() -> null);
    }

    private <T extends JTextComponent> void fill(Class<T> type, String placeholderOrValue, String text) throws Exception {
        edt(() -> {
            // Matches by placeholder or current text, so the same call fills a field by its hint
            // or replaces its value. With "", it picks the first empty field, since a missing
            // placeholder never equals "".
            find(type, f -> placeholderOrValue.equals(f.getClientProperty("JTextField.placeholderText"))
                    || placeholderOrValue.equals(f.getText())).setText(text);
            return null;
        });
    }

    private String value(String placeholder) throws Exception {
        return edt(() -> find(JTextField.class,
                f -> placeholder.equals(f.getClientProperty("JTextField.placeholderText"))).getText());
    }

    private <T extends Component> T find(Class<T> type, Predicate<T> test) {
        return find(window, type, test);
    }

    private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
        // A missing component fails with an AssertionError naming the type, never a null.
        return all(in, type).stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("no " + type));
    }

    /**
     * Depth-first in container order, with each component added before its children, so an outer
     * match comes before an inner one.
     */
    private static <T extends Component> List<T> all(Container in, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(all(k, type));
        }
        return found;
    }

    /** Every text the screen shows, one piece a line. */
    private static String text(Container in) throws Exception {
        return edt(() -> {
            StringBuilder b = new StringBuilder();
            for (Component c : all(in, Component.class)) {
                // Hidden components are skipped, so text behind a collapsed Advanced section is
                // left out.
                if (!c.isVisible()) continue;
                if (c instanceof JLabel l) b.append(l.getText()).append('\n');
                if (c instanceof JTextComponent t) b.append(t.getText()).append('\n');
                if (c instanceof AbstractButton t) b.append(t.getText()).append('\n');
            }
            return b.toString();
        });
    }

    /**
     * Runs work on the event thread and waits. Any Exception is carried back and thrown on the
     * calling thread, while an Error such as a failed assertion surfaces from invokeAndWait
     * wrapped in InvocationTargetException.
     */
    private static <T> T edt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // seconds is widened to long before multiplying; 180 gives 180000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so it is tried at least once, then every
        // 100 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited " + seconds + " s in vain");
            Thread.sleep(100);
        }
    }
}
