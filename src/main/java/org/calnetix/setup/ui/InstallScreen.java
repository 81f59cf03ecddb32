/*
 * Drives and displays one installation run: the constructor builds a row per phase, a hidden
 * failure card and a log behind a disclosure, and creates the flow only when a target has been
 * chosen. Entering the page starts the flow on a background thread, and the flow reports back
 * through the listener methods, which hop onto the Swing event thread before touching any
 * component. Each run ends in succeeded, which stores the outcome and log in the shared wizard
 * state, or in failed, which rebuilds the card with a retry that restarts from the phase the
 * failure names. The running flag keeps Back inert while a run is active.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.calnetix.setup.BuildInfo;
import org.calnetix.setup.install.InstallFailure;
import org.calnetix.setup.install.InstallFlow;
import org.calnetix.setup.install.Phase;
import org.calnetix.setup.telemetry.Telemetry;

/**
 * The installation page: one row per phase with a progress bar, one plain live line, and the full
 * log behind a disclosure.
 */
final class InstallScreen extends Screen implements InstallFlow.Listener {

    private static final long serialVersionUID = 1L;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final JTextArea doing = Theme.subtitle("Starting…");
    private final Map<Phase, PhaseRow> rows = new EnumMap<>(Phase.class);
    private final JTextArea log = new JTextArea();
    /**
     * Every stamped log line goes both here and into the text area; copy, save, send and the
     * stored install log all read this builder rather than the text area.
     */
    private final StringBuilder fullLog = new StringBuilder();
    private final Disclosure details;
    private final JPanel failure = Theme.tinted(new Column(6), Theme.BAD_BG);
    private final InstallFlow flow;
    /**
     * True from start() until succeeded or failed runs; back() checks it.
     */
    private boolean running;

    InstallScreen(WizardWindow window) {
        super(window);
        add(Theme.heading("Installing Orbit OS"));
        add(gap(4));
        add(doing);
        add(gap(16));

        for (Phase p : Phase.values()) {
            PhaseRow row = new PhaseRow(p.label());
            rows.put(p, row);
            add(row);
            add(gap(7));
        }
        add(gap(6));
        failure.setVisible(false);
        add(failure);
        add(gap(6));

        log.setEditable(false);
        log.setLineWrap(true);
        log.setFont(Theme.mono(12f));
        log.setBackground(Theme.MONO_BG);
        log.setForeground(Theme.MONO_TEXT);
        log.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setPreferredSize(new Dimension(100, 180));
        logScroll.setBorder(BorderFactory.createLineBorder(Theme.LINE));

        JButton copyLog = Theme.secondary("Copy log");
        copyLog.addActionListener(e -> Screen.copy(fullLog.toString()));
        JPanel logBox = Theme.clear(new Column(8));
        logBox.add(logScroll);
        logBox.add(Screen.row(0, copyLog));
        details = new Disclosure("Show details", "Hide details", logBox, false, window::relayout);
        add(details);
        add(gap(4));
        add(Theme.small("Details open by themselves if something goes wrong."));

        // With no chosen target the flow stays null and entered() never starts anything, so the
        // page can still be built and shown.
        flow = state.chosen == null
                ? null
                : new InstallFlow(state::connect, window.source, state.chosen, state.host,
                        InstallFlow.Timing.NORMAL, this);
    }

    @Override void entered() {
        wizard.setNextEnabled(false);
        // A preview shows the page without running the flow or recording telemetry.
        if (flow != null && !wizard.previewing) {
            wizard.telemetry.target(state.chosen.version());
            wizard.telemetry.step(Telemetry.INSTALL_CLICKED);
            start(Phase.DOWNLOAD);
        }
    }

    /** Runs the flow from {@code from} on a background thread; rows from that phase on are reset. */
    private void start(Phase from) {
        // Called on the Swing event thread, both from entered() and from the retry button. Only
        // rows at or after from in declaration order are reset; earlier rows keep their ticks and
        // times, so a retry from a later phase still shows earlier phases as done.
        running = true;
        failure.setVisible(false);
        wizard.setBusy(true);
        wizard.setBackEnabled(false);
        wizard.setNextEnabled(false);
        for (Phase p : Phase.values()) if (p.compareTo(from) >= 0) rows.get(p).reset();
        line("Orbit OS Installer " + BuildInfo.full() + " → " + state.user + "@" + state.host
                + ", Orbit OS " + state.chosen.version() + " (" + state.chosen.arch() + ")");

        Thread t = new Thread(
                () -> {
                    try {
                        // run blocks this thread; the outcome or failure is handed back to the
                        // event thread so components are only touched there.
                        InstallFlow.Outcome outcome = flow.run(from);
                        SwingUtilities.invokeLater(() -> succeeded(outcome));
                    } catch (InstallFailure f) {
                        SwingUtilities.invokeLater(() -> failed(f));
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the thread ends without updating the
                        // screen.
                        Thread.currentThread().interrupt();
                    } catch (RuntimeException e) {
                        // Any other exception is shown as an installer error charged to the
                        // download phase, so that row crosses out and the retry uses that phase's
                        // retryFrom().
                        SwingUtilities.invokeLater(
                                () -> failed(
                                        new InstallFailure(
                                                Phase.DOWNLOAD,
                                                "E-SETUP-01",
                                                "Orbit OS Installer ran into an error of its own.",
                                                String.valueOf(e),
                                                e)));
                    }
                },
                "install");
        // A daemon thread does not keep the JVM alive if the window is closed mid-install.
        t.setDaemon(true);
        t.start();
    }

    private void succeeded(InstallFlow.Outcome outcome) {
        running = false;
        // The outcome and a snapshot of the log are kept in the shared wizard state, outliving
        // this screen's run.
        state.outcome = outcome;
        state.installLog = fullLog.toString();
        doing.setText("Installed. Orbit OS is running.");
        wizard.setBusy(false);
        wizard.setBackEnabled(false);
        wizard.setNextEnabled(true);
        wizard.relayout();
    }

    /** Show a failure: the phase row crosses out, a card names it with ways forward, the log opens. */
    void failed(InstallFailure f) {
        running = false;
        if (!wizard.previewing) {
            wizard.telemetry.step(Telemetry.FAILED, f.code(), f.phase().name(), null);
        }
        rows.get(f.phase()).fail();
        doing.setText("The installation stopped at “" + f.phase().label() + "”.");
        line("FAILED " + f.code() + ": " + f.getMessage() + " " + f.advice());

        // The card is rebuilt on every failure so repeated failures replace the previous message
        // and buttons instead of stacking them.
        failure.removeAll();
        JLabel t = Theme.bold(f.getMessage() + "  ·  " + f.code());
        t.setForeground(Theme.BAD);
        failure.add(t);
        failure.add(Theme.paragraph(f.advice(), Theme.TEXT, 12.5f));
        JButton retry = Theme.primary("Try again");
        // Taken once here: the retry always restarts from the failing phase's retryFrom(), and
        // start() resets that phase's row and every later one.
        Phase from = f.phase().retryFrom();
        retry.addActionListener(e -> start(from));
        JButton copyLog = Theme.secondary("Copy log");
        copyLog.addActionListener(e -> Screen.copy(fullLog.toString()));
        JButton save = Theme.secondary("Save install report");
        save.addActionListener(e -> saveReport());
        failure.add(gap(4));
        // Only offer to send when reporting is available.
        if (wizard.telemetry.canReport()) {
            JButton send = Theme.secondary("Send report");
            send.setToolTipText("Sends this log to the Orbit OS team, without the device's address, user or name.");
            send.addActionListener(e -> sendReport(send));
            failure.add(Screen.row(8, retry, copyLog, save, send));
        } else {
            failure.add(Screen.row(8, retry, copyLog, save));
        }
        failure.setVisible(true);
        // Opening the details puts the full log in view next to the failure card.
        details.setOpen(true);

        wizard.setBusy(false);
        // Back is allowed again now that running is false, so back() will navigate.
        wizard.setBackEnabled(true);
        wizard.setNextEnabled(false);
        wizard.relayout();
    }

    @Override void back() {
        // Ignored during a run, so navigation cannot leave the page mid-install.
        if (!running) wizard.go(WizardWindow.VERSION);
    }

    @Override void next() {
        wizard.go(WizardWindow.DONE);
    }

    /** Sends the full log, with the host, user and device name passed as secrets to leave out. */
    private void sendReport(JButton button) {
        // Disabling the button while the request is out keeps a second click from sending twice;
        // it comes back only if sending fails.
        button.setEnabled(false);
        button.setText("Sending…");
        // Host and user are always listed; the device name is added only when a report exists.
        List<String> secrets = new ArrayList<>(List.of(state.host, state.user));
        if (state.report != null) secrets.add(state.report.hostName());
        // The result is moved to the event thread because completion can arrive on another thread.
        wizard.telemetry
                .sendReport(fullLog.toString(), secrets)
                .thenAccept(problem -> SwingUtilities.invokeLater(
                        () -> {
                            // A null problem means the send went through; anything else is shown
                            // in a dialog and the button is re-armed.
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
                // Writes the whole log as UTF-8, replacing the chosen file's contents; an I/O
                // error is reported in a dialog and nothing else changes.
                Files.writeString(chooser.getSelectedFile().toPath(), fullLog.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Dialogs.problem(wizard, "Could not save the report", e.getMessage());
            }
        }
    }

    @Override public void started(Phase phase) {
        // Listener callbacks arrive on the install thread, so each one defers its component
        // changes to the event thread.
        SwingUtilities.invokeLater(() -> {
            doing.setText(phase.doing());
            rows.get(phase).start();
        });
    }

    @Override public void progress(Phase phase, double fraction) {
        SwingUtilities.invokeLater(() -> rows.get(phase).progress(fraction));
    }

    @Override public void finished(Phase phase, Duration took) {
        // Report each finished phase with its duration; the restart phase has no step.
        String step = switch (phase) {
            case DOWNLOAD -> Telemetry.DOWNLOADED;
            case COPY -> Telemetry.COPIED;
            case RUN -> Telemetry.INSTALLER_FINISHED;
            case RESTART -> null;
            case LAUNCHER -> Telemetry.LAUNCHER_OK;
        };
        // The telemetry step is recorded on the calling thread; only the row update is queued for
        // the event thread.
        if (step != null) wizard.telemetry.step(step, null, null, took);
        SwingUtilities.invokeLater(() -> rows.get(phase).done(took));
    }

    @Override public void log(String text) {
        SwingUtilities.invokeLater(() -> line(text));
    }

    void line(String text) {
        // Each line is prefixed with HH:mm:ss and two spaces, like 09:15:42  text; it edits the
        // text area, so it must run on the event thread.
        String stamped = LocalTime.now().format(CLOCK) + "  " + text + "\n";
        fullLog.append(stamped);
        log.append(stamped);
        // Moving the caret to the end scrolls the log to its newest line.
        log.setCaretPosition(log.getDocument().getLength());
    }

    /**
     * Render phases without a device behind them: every phase before {@code at} is done,
     * {@code at} is running at {@code fraction}, the rest are left as they are.
     */
    void simulate(Phase at, double fraction, Duration... took) {
        // Each earlier phase takes its time from took at its ordinal, else 9 s: with two durations
        // given, ordinals 0 and 1 use them and later ones show 9 s. Phases after at are not reset.
        for (Phase p : Phase.values()) {
            if (p.compareTo(at) < 0) {
                rows.get(p).start();
                rows.get(p)
                        .done(took.length > p.ordinal() ? took[p.ordinal()] : Duration.ofSeconds(9));
            }
        }
        rows.get(at).start();
        rows.get(at).progress(fraction);
        doing.setText(at.doing());
    }

    /** One phase: status mark, name, progress bar, elapsed. */
    static final class PhaseRow extends JPanel {

        private static final long serialVersionUID = 1L;
        private final JLabel mark = new JLabel(Glyphs.of(Glyphs.Kind.RING, Theme.MUTED, 14));
        /**
         * The bar runs 0 to 1000 so a fraction maps to tenths of a percent.
         */
        private final JProgressBar bar = new JProgressBar(0, 1000);
        private final JLabel time = Theme.small("");

        PhaseRow(String label) {
            super(new BorderLayout(10, 0));
            setOpaque(false);
            JPanel left = Theme.clear(new BorderLayout(10, 0));
            mark.setPreferredSize(new Dimension(16, 18));
            left.add(mark, BorderLayout.WEST);
            JLabel name = Theme.label(label);
            left.add(name, BorderLayout.CENTER);
            left.setPreferredSize(new Dimension(180, 20));
            add(left, BorderLayout.WEST);
            bar.setPreferredSize(new Dimension(100, 6));
            JPanel barCell = Theme.clear(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            barCell.add(bar, c);
            add(barCell, BorderLayout.CENTER);
            time.setPreferredSize(new Dimension(64, 18));
            time.setHorizontalAlignment(SwingConstants.TRAILING);
            add(time, BorderLayout.EAST);
        }

        void reset() {
            // Returns the row to its idle look, undoing the colour changes made by done() and
            // fail().
            mark.setIcon(Glyphs.of(Glyphs.Kind.RING, Theme.MUTED, 14));
            bar.setIndeterminate(false);
            bar.setValue(0);
            bar.setForeground(Theme.ACCENT_2);
            time.setText("");
        }

        void start() {
            mark.setIcon(Glyphs.of(Glyphs.Kind.DOT, Theme.ACCENT_2, 14));
        }

        void progress(double fraction) {
            // A negative fraction switches to an indeterminate bar; otherwise 0.4567 rounds to 457
            // of 1000.
            if (fraction < 0) {
                bar.setIndeterminate(true);
            } else {
                bar.setIndeterminate(false);
                bar.setValue((int) Math.round(fraction * 1000));
            }
        }

        void done(Duration took) {
            mark.setIcon(Glyphs.of(Glyphs.Kind.CHECK, Theme.GOOD, 14));
            bar.setIndeterminate(false);
            bar.setValue(1000);
            bar.setForeground(Theme.GOOD);
            time.setText(elapsed(took));
        }

        void fail() {
            // The bar keeps whatever value it had reached, so it shows how far the phase got.
            mark.setIcon(Glyphs.of(Glyphs.Kind.CROSS, Theme.BAD, 14));
            bar.setIndeterminate(false);
            bar.setForeground(Theme.BAD);
        }
    }

    static String elapsed(Duration d) {
        // Whole seconds only: 59 s prints as 59 s, and 125 s as 2 m 5 s.
        long s = d.toSeconds();
        return s < 60 ? s + " s" : (s / 60) + " m " + (s % 60) + " s";
    }
}
