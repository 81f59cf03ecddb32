/*
 * Runs the installer's wizard as a fixed-size window: a step rail on the left, one screen at a
 * time in a scrolling middle area, and Back/Next buttons at the bottom that pass their clicks to
 * the current screen. go builds a fresh screen for each step index, and which screen it builds
 * depends on state.esp32(). The screens use the shared fields state, settings, source and
 * telemetry, the button setters, and background, which runs work on a worker thread and reports
 * back on the Swing thread. Settings are copied into WizardState on first open and written back on
 * close and on a theme switch. Switching theme rebuilds the window but keeps the same state and
 * telemetry objects.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

import org.calnetix.setup.BuildInfo;
import org.calnetix.setup.Settings;
import org.calnetix.setup.device.Check;
import org.calnetix.setup.device.DeviceReport;
import org.calnetix.setup.device.Platform;
import org.calnetix.setup.release.CertserverReleaseSource;
import org.calnetix.setup.release.ReleaseSource;
import org.calnetix.setup.telemetry.Telemetry;

/**
 * The Orbit OS Installer window: side rail on the left, the current wizard
 * screen in the middle, Back/Next at the bottom.
 *
 * <p>Slow work runs through {@link SwingWorker}, off the Swing thread.
 */
public final class WizardWindow extends JFrame {
    private static final long serialVersionUID = 1L;

    /** The steps, in order. */
    static final int WELCOME = 0, DEVICE = 1, CHECKS = 2, VERSION = 3,
            INSTALL = 4, DONE = 5;

    private static final List<String> STEPS = List.of(
            "Welcome", "Device", "Checks", "Version", "Install", "Done");

    /** The ESP32 board path names its second step "Board". */
    private static final List<String> ESP32_STEPS = List.of(
            "Welcome", "Board", "Checks", "Version", "Install", "Done");

    /**
     * The screens share these fields and read and change them directly; go builds a new screen for
     * each step, so anything that must outlive a screen belongs in state.
     */
    final WizardState state;
    final Settings settings;
    final ReleaseSource source;
    final Telemetry telemetry;

    private final StepList steps = new StepList(STEPS);
    /**
     * Holds the current screen at its preferred height; the screen scrolls
     * when it does not fit the window.
     */
    private final ScreenHolder holder = new ScreenHolder();

    /**
     * Implements Scrollable so the viewport sizes the screen: it always matches the viewport
     * width, so only vertical scrolling happens, and it fills the height only while its preferred
     * height is smaller.
     */
    private static final class ScreenHolder extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        ScreenHolder() {
            super(new BorderLayout());
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // One wheel or arrow step scrolls 16 pixels, the same as the unit increment set on the
            // vertical bar in main.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A block step, such as a page key or a click in the track, scrolls by one full
            // visible height.
            return visible.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Fill the viewport when the screen fits, scroll when it does not.
            return getParent() != null && getPreferredSize().height < getParent().getHeight();
        }
    }

    /**
     * The scroll pane's viewport asks holder's Scrollable methods how to size it.
     */
    private final JScrollPane scroll = new JScrollPane(holder);
    private final JButton back = Theme.secondary("Back");
    private final JButton next = Theme.primary("Next");
    private final JLabel themeLink;
    /**
     * Set only in switchTheme, just before dispose, so the windowClosed handler can tell a theme
     * reopen from a real close.
     */
    private boolean reopening;

    private Screen screen;
    /**
     * Stays -1 until build calls go(WELCOME), so switchTheme does nothing before the first screen
     * is shown.
     */
    private int current = -1;

    public WizardWindow(Settings settings, ReleaseSource source) {
        this(settings, source, null, null);
    }

    /**
     * Also used to reopen the window in the other theme, keeping the wizard
     * state and the telemetry session.
     */
    private WizardWindow(Settings settings, ReleaseSource source,
                         WizardState kept, Telemetry keptTelemetry) {
        super("Orbit OS Installer — Community Edition");
        this.settings = settings;
        this.source = source;
        // The link names the theme it switches to, so the dark theme shows "Light theme".
        themeLink = Theme.link(settings.dark() ? "Light theme" : "Dark theme", this::switchTheme);
        if (kept != null) {
            state = kept;
            // The caller passes kept and keptTelemetry together, so a reopen never builds a second
            // session and never sends "app_opened" again.
            telemetry = keptTelemetry;   // one session across reopens
        } else {
            state = new WizardState();
            initState();
            // Telemetry is only built for a CertserverReleaseSource, using its base. The lambda
            // reads state.sendStatistics each time it is called, so a later change to that field
            // is seen. Any other source gets Telemetry.none().
            telemetry = source instanceof CertserverReleaseSource server
                    ? new Telemetry(server.base(), () -> state.sendStatistics, System.err::println)
                    : Telemetry.none();
            telemetry.step(Telemetry.APP_OPENED);
        }
        build();
    }

    private void initState() {
        // Copies settings into the wizard state field by field. saveSettings copies the same
        // fields back, so a new field must be added to both.
        state.host = settings.host;
        state.port = settings.port;
        state.user = settings.user;
        state.keyPath = settings.keyPath;
        state.rememberDevice = settings.rememberDevice;
        state.sendStatistics = settings.sendStatistics;
        state.platform = Platform.fromId(settings.platform);
        // A missing serial port becomes an empty string, so screens can use it without a null
        // check.
        state.serialPort = settings.serialPort == null ? "" : settings.serialPort;
    }

    private void build() {
        setIconImages(Theme.windowIcons());
        // DISPOSE_ON_CLOSE is what makes windowClosed fire, and saveSettings and the cleanup below
        // depend on that.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // Give the title bar the window's colours where the look and feel
        // supports it.
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.WIN);
        getRootPane().putClientProperty("JRootPane.titleBarForeground", Theme.TEXT);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.WIN);
        root.add(side(), BorderLayout.WEST);
        root.add(main(), BorderLayout.CENTER);
        setContentPane(root);
        // Fixed design size; the window is not resizable.
        root.setPreferredSize(new Dimension(900, 580));
        pack();
        setLocationRelativeTo(null);

        steps.onClick(this::go);
        // These listeners use the screen field, which is null until go(WELCOME) runs at the end of
        // build.
        back.addActionListener(e -> screen.back());
        next.addActionListener(e -> screen.next());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Settings are saved on every close, a theme reopen included, so the new window
                // and the next launch see the same values.
                saveSettings();
                // A reopen tears this window down on purpose — that must
                // neither scrub the password nor close the session.
                if (reopening) {
                    return;
                }
                state.forgetPassword();
                telemetry.close();
            }
        });
        // Runs last, so every component and listener exists before the first screen's entered()
        // runs.
        go(WELCOME);
    }

    private JPanel side() {
        JPanel side = new JPanel(new BorderLayout());
        side.setBackground(Theme.SIDE);
        side.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.LINE),
                BorderFactory.createEmptyBorder(18, 10, 16, 10)));
        // Only the 210-pixel width counts; BorderLayout.WEST stretches the rail to the full
        // height.
        side.setPreferredSize(new Dimension(210, 0));

        // Wordmark with the INSTALLER tag beside it.
        JPanel brand = Theme.clear(null);
        brand.setLayout(new BoxLayout(brand, BoxLayout.X_AXIS));
        brand.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
        JLabel name = new JLabel(Theme.wordmark(36));
        JLabel tag = Theme.small("INSTALLER");
        tag.setFont(tag.getFont().deriveFont(11f));
        tag.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.LINE),
                BorderFactory.createEmptyBorder(2, 7, 2, 0)));
        name.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        tag.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        brand.add(name);
        brand.add(Box.createHorizontalStrut(6));
        brand.add(tag);
        brand.add(Box.createHorizontalGlue());

        // Version, edition and the theme link as stacked rows.
        JPanel bottom = Theme.clear(null);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bottom.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        bottom.add(Theme.small("Orbit OS Installer " + BuildInfo.VERSION));
        bottom.add(Theme.small("Community Edition"));
        themeLink.setFont(themeLink.getFont().deriveFont(12f));
        themeLink.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        bottom.add(themeLink);

        side.add(brand, BorderLayout.NORTH);
        side.add(steps, BorderLayout.CENTER);
        side.add(bottom, BorderLayout.SOUTH);
        return side;
    }

    private JPanel main() {
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Theme.WIN);
        main.setBorder(BorderFactory.createEmptyBorder(22, 26, 18, 26));

        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        // The pane and its viewport are both transparent, so the window background shows behind
        // screens, which holder also leaves transparent.
        scroll.getViewport().setOpaque(false);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        main.add(scroll, BorderLayout.CENTER);

        JPanel foot = Theme.clear(new FlowLayout(FlowLayout.TRAILING, 10, 0));
        foot.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE),
                BorderFactory.createEmptyBorder(14, 0, 0, 0)));
        foot.add(back);
        foot.add(next);
        main.add(foot, BorderLayout.SOUTH);
        return main;
    }

    // --- navigation -----------------------------------------------------

    void go(int index) {
        current = index;
        // The board choice is read again on every go, so a platform change made on one screen
        // switches the later screens and the rail labels the next time go runs.
        boolean esp = state.esp32();
        screen = switch (index) {
            case WELCOME -> new WelcomeScreen(this);
            case DEVICE -> esp ? new BoardScreen(this) : new DeviceScreen(this);
            case CHECKS -> esp ? new BoardChecksScreen(this) : new ChecksScreen(this);
            case VERSION -> new VersionScreen(this);
            case INSTALL -> esp ? new FlashScreen(this) : new InstallScreen(this);
            default -> new DoneScreen(this);
        };
        steps.setSteps(esp ? ESP32_STEPS : STEPS);
        holder.removeAll();
        holder.add(screen, BorderLayout.NORTH);
        holder.revalidate();
        holder.repaint();
        // Each screen starts scrolled to the top, even if the last one was scrolled down.
        scroll.getVerticalScrollBar().setValue(0);
        steps.setCurrent(index);
        // Clears any lock left by setBusy on the screen being replaced.
        steps.setLocked(false);
        next.setText(screen.nextLabel());
        next.setEnabled(true);
        // Back is disabled on the first and last steps; setBusy uses the same rule.
        back.setEnabled(index != WELCOME && index != DONE);
        // The theme can only be switched on the Welcome screen.
        themeLink.setVisible(index == WELCOME && !previewing);
        // entered() runs after the default button states are set, so a screen can override them,
        // for example by disabling Next until its input is valid.
        screen.entered();
    }

    private void switchTheme() {
        if (current != WELCOME) {
            return;
        }
        // The choice is saved before the rebuild, so the new theme is also the starting theme next
        // time.
        settings.theme = settings.dark() ? "light" : "dark";
        saveSettings();
        // The theme is installed before the new window is built, so its components are created in
        // the new colours.
        Theme.install(settings.dark());
        WizardWindow next = new WizardWindow(settings, source, state, telemetry);
        next.setLocation(getLocation());
        // This must be set before dispose: dispose fires windowClosed, which would otherwise
        // forget the password and close the telemetry session that the new window is still using.
        reopening = true;
        dispose();
        next.setVisible(true);
    }

    int current() {
        return current;
    }

    void setNextEnabled(boolean enabled) {
        next.setEnabled(enabled);
    }

    void setNextLabel(String label) {
        next.setText(label);
    }

    void setBackEnabled(boolean enabled) {
        back.setEnabled(enabled);
    }

    /** Locks navigation while a screen runs, and frees it again. */
    void setBusy(boolean busy) {
        steps.setLocked(busy);
        // Leaving busy turns Back on only off the first and last steps. Next is not touched, so a
        // screen handles it with setNextEnabled.
        back.setEnabled(!busy && current != WELCOME && current != DONE);
    }

    /** Lays the current screen out again after it changed size. */
    void relayout() {
        holder.revalidate();
        holder.repaint();
    }

    <T> void background(Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        // work runs on a worker thread; done() runs on the Swing thread, so both callbacks can
        // touch components.
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                try {
                    // get() does not block here because the work has finished; it returns the
                    // result or throws the work's exception wrapped.
                    done.accept(get());
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The work's own exception is unwrapped for failed. A cause that is not an
                    // Exception, such as an Error, is wrapped in a RuntimeException.
                    failed.accept(cause instanceof Exception ex ? ex : new RuntimeException(cause));
                } catch (InterruptedException e) {
                    // On interruption neither callback runs; only the thread's interrupt flag is
                    // restored.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    // --- small shared helpers used by the screens -----------------------

    void reportChecks(DeviceReport report) {
        // The device report is always sent first, then a step that says whether the checks passed.
        telemetry.device(report);
        if (report.ready()) {
            telemetry.step(Telemetry.CHECKS_PASSED);
        } else {
            // The first blocker is enough to aggregate on.
            String code = report.checks().stream()
                    .filter(c -> c.level() == Check.Level.FAIL)
                    .map(Check::code)
                    .findFirst().orElse(null);
            telemetry.step(Telemetry.CHECKS_BLOCKED, code, null, null);
        }
    }

    void saveSettings() {
        settings.host = state.host;
        settings.port = state.port;
        settings.user = state.user;
        settings.keyPath = state.keyPath;
        settings.rememberDevice = state.rememberDevice;
        settings.sendStatistics = state.sendStatistics;
        settings.platform = state.platform.id();
        settings.serialPort = state.serialPort;
        // Called on close and on a theme switch; it writes all the copied fields at once, then
        // persists them.
        settings.save();
    }

    // --- jump-to-screen -------------------------------------------------

    /** Set by {@link #preview}; hides the theme link. */
    boolean previewing;

    void preview(int index) {
        // Set before go, so the theme link is hidden even when the target is WELCOME; nothing
        // shown here clears it again.
        previewing = true;
        go(index);
    }

    Screen screen() {
        return screen;
    }

    static Component vgap(int h) {
        return Box.createVerticalStrut(h);
    }

    static Color transparent() {
        // Alpha 0 makes the colour fully transparent, whatever its RGB values.
        return new Color(0, 0, 0, 0);
    }
}
