/*
 * The plug-in screen lists serial ports, keeps one selected in state.serialPort, and reads the
 * board on the chosen port when Next is pressed. A Swing timer refreshes the list every 1.5 seconds
 * while the screen is shown, skipping any tick while a read is running. A successful read stores
 * the board, reports device_connected then checks passed or blocked, and moves to Checks; a
 * failed read reports failed and shows the error on this screen.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.Timer;

import org.calnetix.esp32s3flash.FlashListener;
import org.calnetix.esp32s3flash.JavaFlasher;
import org.calnetix.esp32s3flash.SerialPorts;
import org.calnetix.setup.device.Arch;
import org.calnetix.setup.device.Check;
import org.calnetix.setup.telemetry.Telemetry;

/** The ESP32-S3 plug-in screen - follows the port list while it is shown. */
final class BoardScreen extends Screen {
    private static final long serialVersionUID = 1L;

    private final JPanel list = Theme.clear(new Column(6));
    private final JPanel problem = Theme.tinted(new Column(6), Theme.BAD_BG);
    private final Timer follow;
    private List<SerialPorts.PortInfo> shown = List.of();
    private boolean reading;

    BoardScreen(WizardWindow wizard) {
        super(wizard);
        title("Plug in your ESP32-S3",
                "Connect the board to this computer with a USB data cable. "
                        + "Orbit OS Installer finds it by itself.");
        add(list);
        add(gap(10));
        JButton refresh = Theme.secondary("Look again");
        refresh.addActionListener(e -> refresh());
        add(row(0, refresh));
        add(gap(12));
        add(card("Not found?", bullets(
                "Try another cable: some only charge, with no data",
                "Try another USB port on this computer",
                "Boards with a CP210x or CH340 USB chip may need its driver on Windows",
                "Still nothing: hold BOOT while you plug the board in, then let go")));
        add(gap(8));
        problem.setVisible(false);
        add(problem);

        // The timer stops itself once the screen is no longer displayable, and skips ticks while a
        // probe is reading.
        follow = new Timer(1500, e -> {
            if (!isDisplayable()) ((Timer) e.getSource()).stop();
            else if (!reading) refresh();
        });
        // The first refresh runs in the constructor so the list is drawn before the timer starts
        // in entered.
        refresh();
    }

    @Override void entered() {
        // No timer in preview, where the list is fixed.
        if (!wizard.previewing) follow.start();
        // Next needs a selected port that is also in the list currently shown.
        wizard.setNextEnabled(!state.serialPort.isBlank()
                && shown.stream().anyMatch(p -> p.path().equals(state.serialPort)));
    }

    /** Preview hook: show a fixed list, no timers, selection follows {@link SerialPorts#choose}. */
    void showForPreview(List<SerialPorts.PortInfo> ports) {
        shown = ports;
        SerialPorts.choose(ports, state.serialPort).ifPresent(p -> state.serialPort = p.path());
        list.removeAll();
        var group = new ButtonGroup();
        for (SerialPorts.PortInfo p : ports) list.add(portRow(p, group));
        wizard.setNextEnabled(true);
        wizard.relayout();
    }

    private void refresh() {
        var ports = wizard.previewing ? shown : SerialPorts.list();
        // Skips rebuilding when nothing changed. The component check matters on the first call:
        // shown starts empty, so an empty port list would equal it, and without the check the "No
        // board" card would never be drawn.
        if (ports.equals(shown) && list.getComponentCount() > 0) return;
        shown = ports;
        // The selection follows SerialPorts.choose; when it finds nothing the selection is
        // cleared, which also turns Next off below.
        SerialPorts.choose(ports, state.serialPort)
                .ifPresentOrElse(p -> state.serialPort = p.path(), () -> state.serialPort = "");
        list.removeAll();
        if (ports.isEmpty()) {
            JPanel none = Theme.card(new Column(4));
            none.add(Theme.bold("No board found yet"));
            none.add(Theme.paragraph("Plug the ESP32-S3 in. "
                    + "This list follows the USB ports by itself.", Theme.MUTED, 12.5f));
            list.add(none);
        } else {
            var group = new ButtonGroup();
            for (SerialPorts.PortInfo p : ports) list.add(portRow(p, group));
        }
        wizard.setNextEnabled(!state.serialPort.isBlank());
        wizard.relayout();
    }

    private JPanel portRow(SerialPorts.PortInfo p, ButtonGroup group) {
        boolean on = p.path().equals(state.serialPort);
        JPanel row = new Theme.Rounded(new BorderLayout(10, 0),
                on ? Theme.SELECTED : Theme.PANEL, on ? Theme.ACCENT : Theme.LINE, 10,
                new Insets(8, 12, 8, 12));
        JRadioButton radio = new JRadioButton("", on);
        radio.setOpaque(false);
        group.add(radio);
        JPanel text = Theme.clear(new Column(2));
        // Espressif ports get a fixed label; otherwise the description is shown, or "USB serial"
        // when it is null.
        text.add(Theme.bold(p.espressif() ? "ESP32-S3 · USB (Espressif)"
                : Objects.toString(p.description(), "USB serial")));
        text.add(Theme.small(p.path()));
        row.add(radio, BorderLayout.WEST);
        row.add(text, BorderLayout.CENTER);
        if (p.espressif()) {
            JLabel tag = Theme.small("Found");
            tag.setForeground(Theme.GOOD);
            row.add(tag, BorderLayout.EAST);
        }
        Runnable pick = () -> {
            state.serialPort = p.path();
            list.removeAll();           // force the rows to be rebuilt
            refresh();
        };
        radio.addActionListener(e -> pick.run());
        // Clicking anywhere on the row picks the port, not just the radio button.
        row.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { pick.run(); }
        });
        return row;
    }

    @Override void next() {
        wizard.saveSettings();
        // Keeps the timer from rebuilding the list while the port is being probed.
        reading = true;
        problem.setVisible(false);
        wizard.setNextEnabled(false);
        wizard.setNextLabel("Reading the board…");
        wizard.setBusy(true);
        // The port is captured now, so a later change of selection does not affect this probe.
        String port = state.serialPort;
        StringBuilder log = new StringBuilder();

        wizard.background(() -> JavaFlasher.probe(port, new FlashListener() {
            @Override public void log(String line) { log.append(line).append('\n'); }
            @Override public void progress(int percent) { }
        }), board -> {
            reading = false;
            wizard.setBusy(false);
            state.board = board;
            follow.stop();
            // This step is sent before board attaches its fields, so the board details ride on the
            // checks event that follows, not on device_connected.
            wizard.telemetry.step(Telemetry.DEVICE_CONNECTED);
            // The board text is the chip plus whole megabytes, e.g. a 16 MB chip gives the chip
            // name followed by " 16 MB"; without flash size only the chip name is used.
            wizard.telemetry.board(Arch.ESP32S3.id(),
                    board.flashBytes() > 0 ? board.chip() + " " + (board.flashBytes() >> 20) + " MB"
                                           : board.chip(),
                    board.mac());
            // The same rules as the checks screen; the first failing code, if any, goes with
            // CHECKS_BLOCKED, which also makes the run reportable in Telemetry.
            String blocked = BoardChecksScreen.checks(board, port).stream()
                    .filter(c -> c.level() == Check.Level.FAIL)
                    .map(Check::code).findFirst().orElse(null);
            if (blocked == null) wizard.telemetry.step(Telemetry.CHECKS_PASSED);
            else wizard.telemetry.step(Telemetry.CHECKS_BLOCKED, blocked, null, null);
            // Moves on even when blocked, so the checks screen can show why.
            wizard.go(WizardWindow.CHECKS);
        }, e -> {
            reading = false;
            wizard.setBusy(false);
            // Next is restored so the user can retry the read on the same or another port.
            wizard.setNextLabel(nextLabel());
            wizard.setNextEnabled(true);
            wizard.telemetry.step(Telemetry.FAILED, "E-USB-01", null, null);
            problem.removeAll();
            JLabel t = Theme.bold("Could not read the board on " + port + "  ·  E-USB-01");
            t.setForeground(Theme.BAD);
            problem.add(t);
            // String.valueOf keeps a null message from throwing; it shows the text "null" instead.
            problem.add(Theme.paragraph(String.valueOf(e.getMessage()), Theme.TEXT, 12.5f));
            problem.setVisible(true);
            wizard.relayout();
        });
    }
}
