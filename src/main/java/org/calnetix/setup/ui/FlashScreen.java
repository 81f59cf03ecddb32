/*
 * Runs the flash sequence for one board and mirrors it on screen. entered() calls start(), which
 * launches run() on a daemon worker; the worker downloads the image through wizard.source and hands
 * it to JavaFlasher.flash, posting UI changes through SwingUtilities.invokeLater. The volatile fields
 * current and stepStarted track the active step: enter() moves it forward, follow() infers ERASE,
 * WRITE and RESTART from the flasher's log text, and each change marks the previous row done and
 * sends its telemetry step. succeeded() or failed() ends the run on the event thread, either
 * storing the log in state for the final page or showing a failure panel with retry and report
 * actions.
 */
package org.calnetix.setup.ui;

import static org.calnetix.setup.ui.Theme.*;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.calnetix.esp32s3flash.FlashListener;
import org.calnetix.esp32s3flash.JavaFlasher;
import org.calnetix.setup.BuildInfo;
import org.calnetix.setup.telemetry.Telemetry;

/**
 * The page that installs Orbit OS on a board over the serial port.
 *
 * <p>Each step is shown as a row with its progress and the time it took; the
 * flasher's log sits behind a disclosure. On failure the page names the step that
 * stopped, an error code and what to try next.
 */
final class FlashScreen extends Screen {

    private static final long serialVersionUID = 1L;

    /**
     * Each log line is stamped with a 24-hour wall-clock time.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Serial speed used for flashing. */
    private static final int BAUD = 921_600;

    /**
     * Declaration order is the order in which rows appear, and ordinal() indexes the rows array;
     * ERASE is the only step that can be left out.
     */
    private enum Step {
        DOWNLOAD("Download and verify", "Downloading the installer and checking it…", "download", Telemetry.DOWNLOADED),
        CONNECT("Connect to the board", "Connecting to the board…", "copy", null),
        WRITE("Write and verify", "Writing Orbit OS to the board and verifying it…", "run", Telemetry.INSTALLER_FINISHED),
        ERASE("Erase the old data", "Erasing the old Wi-Fi, apps and settings…", "copy", null),
        RESTART("Restart", "Restarting the board…", "restart", Telemetry.LAUNCHER_OK);

        final String label;
        final String doing;
        /** The telemetry phase reported for this step's failures. */
        final String phase;
        /** The telemetry step name sent when this step completes, null for none. */
        final String done;

        Step(String label, String doing, String phase, String done) {
            this.label = label;
            this.doing = doing;
            this.phase = phase;
            this.done = done;
        }
    }

    private final JTextArea doing = subtitle("Starting…");
    private final List<Step> steps = new ArrayList<>();
    /**
     * A skipped ERASE leaves a null slot in this array.
     */
    private final InstallScreen.PhaseRow[] rows = new InstallScreen.PhaseRow[Step.values().length];
    private final JTextArea log = new JTextArea();
    /**
     * fullLog holds the same stamped lines as the text area, and it is what gets copied, saved,
     * sent and stored in state.installLog.
     */
    private final StringBuilder fullLog = new StringBuilder();
    private final Disclosure details;
    private final JPanel failure = tinted(new Column(6), BAD_BG);

    /**
     * These two are volatile because the worker writes them and the event thread and the flasher
     * callbacks read them.
     */
    private volatile Step current;
    private volatile Instant stepStarted;
    private Instant began;
    private boolean running;

    FlashScreen(WizardWindow wizard) {
        super(wizard);
        add(heading("Installing Orbit OS"));
        add(gap(4));
        add(doing);
        add(gap(16));

        for (var st : Step.values()) {
            // The ERASE row exists only for a clean install.
            if (st == Step.ERASE && !state.cleanInstall)
                continue;
            steps.add(st);
            rows[st.ordinal()] = new InstallScreen.PhaseRow(st.label);
            add(rows[st.ordinal()]);
            add(gap(7));
        }

        add(gap(6));
        failure.setVisible(false);
        add(failure);

        add(gap(6));
        log.setEditable(false);
        log.setLineWrap(true);
        log.setFont(mono(12f));
        log.setBackground(MONO_BG);
        log.setForeground(MONO_TEXT);
        log.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setPreferredSize(new Dimension(100, 180));
        logScroll.setBorder(BorderFactory.createLineBorder(LINE));
        JButton copyLog = secondary("Copy log");
        copyLog.addActionListener(e -> copy(fullLog.toString()));
        JPanel logBox = clear(new Column(8));
        logBox.add(logScroll);
        logBox.add(row(0, copyLog));
        // The log starts collapsed, and the callback relayouts the window when the log opens or
        // closes.
        details = new Disclosure("Show details", "Hide details", logBox, false, wizard::relayout);
        add(details);

        add(gap(4));
        add(small("Keep the cable plugged in until the board restarts."));
    }

    @Override
    void entered() {
        // Next stays disabled until succeeded() turns it on.
        wizard.setNextEnabled(false);
        // In preview mode neither telemetry nor the flasher runs.
        if (state.chosen != null && !wizard.previewing) {
            wizard.telemetry.target(state.chosen.version());
            wizard.telemetry.step(Telemetry.INSTALL_CLICKED);
            start();
        }
    }

    private void start() {
        // start() also serves Try again: it resets every row, hides the failure panel and writes a
        // header line before launching a new worker.
        running = true;
        began = Instant.now();
        failure.setVisible(false);
        wizard.setBusy(true);
        wizard.setBackEnabled(false);
        wizard.setNextEnabled(false);
        for (var st : steps)
            rows[st.ordinal()].reset();
        // With current cleared, a failure before the first enter() is reported as DOWNLOAD, and
        // the first enter() sends no telemetry for an earlier step.
        current = null;
        line("Orbit OS Installer " + BuildInfo.full()
                + " → " + state.serialPort + ", Orbit OS " + state.chosen.version()
                + " (" + state.chosen.arch() + ")" + (state.cleanInstall ? ", clean install" : ""));

        Thread t = new Thread(this::run, "flash");
        // A daemon thread does not keep the JVM running if the window closes during a flash.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Downloads the image, then writes it to the board with the flasher. Runs on a
     * worker thread.
     */
    private void run() {
        try {
            enter(Step.DOWNLOAD);
            // Math.max guards against dividing by zero when the release reports no size; in that
            // case the fraction can exceed 1, which progress() caps.
            long size = Math.max(1, state.chosen.sizeBytes());
            var file = wizard.source.fetch(state.chosen, done -> progress(Step.DOWNLOAD, done / (double) size));
            byte[] image = Files.readAllBytes(file);
            log("Installer " + file.getFileName() + " (" + image.length + " bytes), checksum OK");

            enter(Step.CONNECT);
            // One complete image, written at offset 0.
            state.boot = JavaFlasher.flash(state.serialPort, BAUD,
                    List.of(new JavaFlasher.Image(state.chosen.fileName(), 0, image, true)),
                    state.cleanInstall, new FlashListener() {
                        @Override
                        public void log(String text) {
                            follow(text);
                            FlashScreen.this.log(text);
                        }

                        @Override
                        public void progress(int percent) {
                            // Percent values count only while WRITE is current; 57 becomes 0.57.
                            if (current == Step.WRITE)
                                FlashScreen.this.progress(Step.WRITE, percent / 100.0);
                        }
                    });
            SwingUtilities.invokeLater(this::succeeded);
        } catch (Exception e) {
            Step at = current == null ? Step.DOWNLOAD : current;
            SwingUtilities.invokeLater(() -> failed(at, e));
        }
    }

    /** Derives the current step from the flasher's log lines. */
    private void follow(String text) {
        // Steps are matched by the prefix of each flasher log line; other lines leave the current
        // step unchanged.
        if (text.startsWith("Clean install: erasing"))
            enter(Step.ERASE);
        else if (text.startsWith("Writing "))
            enter(Step.WRITE);
        else if (text.startsWith("Resetting"))
            enter(Step.RESTART);
    }

    private void enter(Step next) {
        var was = current;
        // took measures the time since the previous enter(); on the first call it is zero and goes
        // unused because was is null.
        var took = stepStarted == null ? Duration.ZERO
                : Duration.between(stepStarted, Instant.now());
        current = next;
        stepStarted = Instant.now();
        // Entering a step completes the previous one.
        if (was != null && was.done != null)
            wizard.telemetry.step(was.done, null, null, took);
        SwingUtilities.invokeLater(() -> {
            if (was != null)
                rows[was.ordinal()].done(took);
            doing.setText(next.doing);
            rows[next.ordinal()].start();
            // Only DOWNLOAD and WRITE report measured progress, starting at 0; the other steps get
            // -1.
            rows[next.ordinal()].progress(next == Step.DOWNLOAD || next == Step.WRITE ? 0 : -1);
        });
    }

    private void progress(Step st, double fraction) {
        SwingUtilities.invokeLater(() -> rows[st.ordinal()].progress(Math.min(1, fraction)));
    }

    private void log(String text) {
        SwingUtilities.invokeLater(() -> line(text));
    }

    private void succeeded() {
        running = false;
        if (current != null) {
            // stepStarted is always set whenever current is, because enter() assigns both
            // together.
            var took = Duration.between(stepStarted, Instant.now());
            rows[current.ordinal()].done(took);
            if (current.done != null)
                wizard.telemetry.step(current.done, null, null, took);
        }
        // This stores the run's log and total duration for the final page and its report button.
        state.installLog = fullLog.toString();
        state.flashTook = Duration.between(began, Instant.now());
        doing.setText("Installed. The board is starting Orbit OS.");
        line("Done in " + InstallScreen.elapsed(state.flashTook));
        wizard.setBusy(false);
        // After success Back stays off and Next leads on to the final page.
        wizard.setBackEnabled(false);
        wizard.setNextEnabled(true);
        wizard.relayout();
    }

    private void failed(Step at, Exception e) {
        running = false;
        rows[at.ordinal()].fail();
        // Error code for the step that failed.
        String code = at == Step.DOWNLOAD ? "E-DL-01" : at == Step.CONNECT ? "E-USB-01" : "E-FLASH-02";
        // Failure telemetry carries the step's phase and no duration.
        wizard.telemetry.step(Telemetry.FAILED, code, at.phase, null);
        String advice = at == Step.DOWNLOAD ? "Check the internet connection, then try again."
                : at == Step.CONNECT ? "Check the cable and the port. If it still does not connect, hold BOOT "
                        + "while you plug the board in, then try again."
                : "Keep the cable plugged in and try again. The board starts over from the beginning; nothing is "
                        + "lost that was not already being replaced.";
        doing.setText("The installation stopped at “" + at.label + "”.");
        line("FAILED " + code + ": " + e.getMessage());

        // The panel is rebuilt on every failure, so a repeated failure does not add a second row
        // of buttons.
        failure.removeAll();
        JLabel t = bold(e.getMessage() + "  ·  " + code);
        t.setForeground(BAD);
        failure.add(t);
        failure.add(paragraph(advice, TEXT, 12.5f));
        JButton retry = primary("Try again");
        retry.addActionListener(ev -> start());
        JButton copyLog = secondary("Copy log");
        copyLog.addActionListener(ev -> copy(fullLog.toString()));
        JButton save = secondary("Save install report");
        save.addActionListener(ev -> saveReport());
        failure.add(gap(4));
        // Send report is offered only when telemetry says it can report.
        if (wizard.telemetry.canReport()) {
            JButton send = secondary("Send report");
            send.setToolTipText("Sends this log to the Orbit OS team, without the board's port or MAC address.");
            send.addActionListener(ev -> sendReport(send));
            failure.add(row(8, retry, copyLog, save, send));
        } else
            failure.add(row(8, retry, copyLog, save));
        failure.setVisible(true);
        // The log is opened so the error context is in view.
        details.setOpen(true);

        wizard.setBusy(false);
        // With running now false, back() is allowed to leave the page.
        wizard.setBackEnabled(true);
        wizard.setNextEnabled(false);
        wizard.relayout();
    }

    @Override
    void back() {
        // Going back is ignored while a flash is in progress.
        if (!running)
            wizard.go(WizardWindow.VERSION);
    }

    @Override
    void next() {
        wizard.go(WizardWindow.DONE);
    }

    private void sendReport(JButton button) {
        button.setEnabled(false);
        button.setText("Sending…");
        // The serial port and the MAC address are kept out of the report.
        List<String> secrets = new ArrayList<>(List.of(state.serialPort));
        if (state.board != null && state.board.mac() != null)
            secrets.add(state.board.macText());
        // A null problem means the send worked; otherwise the button is restored for another
        // attempt and the message is shown in a dialog.
        wizard.telemetry.sendReport(fullLog.toString(), secrets).thenAccept(problem -> SwingUtilities.invokeLater(() -> {
            if (problem == null) {
                button.setText("Report sent");
            } else {
                button.setText("Send report");
                button.setEnabled(true);
                Dialogs.problem(wizard, "Could not send the report", problem);
            }
        }));
    }

    private void saveReport() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("orbit-os-installer-report.txt"));
        if (chooser.showSaveDialog(wizard) == JFileChooser.APPROVE_OPTION) {
            try {
                Files.writeString(chooser.getSelectedFile().toPath(), fullLog.toString(),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                Dialogs.problem(wizard, "Could not save the report", e.getMessage());
            }
        }
    }

    /**
     * Preview hook: shows a run in progress without a device.
     */
    void simulateForPreview() {
        line("Installer 26.20261203.1410_esp32s3_installer.bin (6291456 bytes), checksum OK");
        line("ROM sync OK, baud 921600");
        line("Chip: ESP32-S3");
        line("Flash: 16 MB");
        line("Writing 26.20261203.1410_esp32s3_installer.bin (6291456 bytes) @ 0x0…");
        Step[] done = {Step.DOWNLOAD, Step.CONNECT};
        int[] secs = {4, 2};
        // This fills the rows as if DOWNLOAD and CONNECT had taken 4 and 2 seconds and leaves
        // WRITE at 42 percent, all without a worker or a device.
        for (int i = 0; i < done.length; i++) {
            if (rows[done[i].ordinal()] != null) {
                rows[done[i].ordinal()].start();
                rows[done[i].ordinal()].done(Duration.ofSeconds(secs[i]));
            }
        }
        rows[Step.WRITE.ordinal()].start();
        rows[Step.WRITE.ordinal()].progress(0.42);
        doing.setText(Step.WRITE.doing);
    }

    private void line(String text) {
        // line() touches the text area, so it runs on the event thread; the worker reaches it only
        // through log().
        String stamped = LocalTime.now().format(CLOCK) + "  " + text + "\n";
        fullLog.append(stamped);
        log.append(stamped);
        // Moving the caret to the end makes the scroll pane follow the newest line.
        log.setCaretPosition(log.getDocument().getLength());
    }
}
