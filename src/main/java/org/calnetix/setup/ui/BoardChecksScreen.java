/*
 * Turns what was read from the ESP32-S3 into a list of checks and shows them, with a pass summary
 * when none fails. checks is also called by BoardScreen to find the blocking code for telemetry,
 * so both screens judge the board by the same rules. Next stays off while any check fails; when
 * pressed, it lists the releases for ESP32S3 in the background and moves on with the first one
 * chosen.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.calnetix.esp32s3flash.FlashLayout;
import org.calnetix.esp32s3flash.JavaFlasher;
import org.calnetix.setup.device.Arch;
import org.calnetix.setup.device.Check;

/** What the ESP32-S3 reports, turned into checks that go or stay. */
final class BoardChecksScreen extends Screen {
    private static final long serialVersionUID = 1L;

    /**
     * Instance initializers run after super(wizard), so the list is computed once per screen from
     * the board and port already stored in state.
     */
    private final List<Check> checks = checks(state.board, state.serialPort);

    BoardChecksScreen(WizardWindow wizard) {
        super(wizard);
        // Any FAIL switches both the subtitle and the summary panel, which is only shown when
        // nothing fails.
        long fails = checks.stream().filter(c -> c.level() == Check.Level.FAIL).count();
        if (fails > 0) title("Checks", "This board cannot take Orbit OS.");
        else title("Checks", "Read from the chip before anything is written. "
                + "Your board is ready for Orbit OS.");
        if (fails == 0) {
            JPanel summary = Theme.tinted(new BorderLayout(12, 0), Theme.GOOD_BG);
            JPanel badge = Theme.clear(new BorderLayout());
            badge.add(Theme.badge(Check.Level.OK), BorderLayout.CENTER);
            summary.add(badge, BorderLayout.WEST);
            summary.add(Theme.bold(
                            checks.stream().filter(c -> c.level() == Check.Level.OK).count()
                                    + " checks passed"), BorderLayout.CENTER);
            add(summary);
            add(gap(8));
        }
        for (Check c : checks) add(checkRow(c, null));
        add(gap(14));
        JButton again = Theme.secondary("Read the board again");
        again.addActionListener(e -> wizard.go(WizardWindow.DEVICE));
        add(row(0, again));
    }

    static List<Check> checks(JavaFlasher.Board b, String port) {
        List<Check> out = new ArrayList<>();
        // With no board read, a single FAIL with E-USB-01 is returned and no other check is made.
        if (b == null) {
            out.add(new Check("E-USB-01", Check.Level.FAIL,
                    "The board was not read", "Go back and plug it in.", Check.Action.NONE));
            return out;
        }
        // A positive flash size is taken as the sign of an ESP32-S3; anything else fails with
        // E-CHIP-01.
        boolean s3 = b.flashBytes() > 0;
        out.add(s3
                ? new Check("", Check.Level.OK, "Chip: " + b.chip(),
                "On " + port + (b.mac() == null ? "" : " · MAC " + b.macText()), Check.Action.NONE)
                : new Check("E-CHIP-01", Check.Level.FAIL, "Chip: " + b.chip(),
                "Orbit OS for microcontrollers runs on the ESP32-S3 only.", Check.Action.NONE));
        if (s3) {
            // Whole megabytes: 16777216 bytes gives 16 and no note, 8388608 gives 8 and the
            // "fitted to 8 MB" note, and 4 MB fails with E-FLASH-01.
            int mb = b.flashBytes() >> 20;
            out.add(b.flashBytes() >= FlashLayout.MIN_FLASH
                    ? new Check("", Check.Level.OK, "Flash: " + mb + " MB",
                    mb == 16 ? "" : "Orbit OS is fitted to " + mb + " MB when it is written.",
                    Check.Action.NONE)
                    : new Check("E-FLASH-01", Check.Level.FAIL, "Flash: " + mb + " MB",
                    "Orbit OS needs 8 MB of flash or more. Use a module with 8 or 16 MB (N8R8, N16R8).",
                    Check.Action.NONE));
            // Added for every S3 at NOTE level, so it is shown but never blocks Next.
            out.add(new Check("W-PSRAM-01", Check.Level.NOTE, "PSRAM: not read from here",
                    "Orbit OS runs from PSRAM. A module without it (an N16 or N8 without R8)"
                            + " stops at start-up and says so on its console.", Check.Action.NONE));
        }
        return out;
    }

    @Override void entered() {
        wizard.setNextEnabled(checks.stream().noneMatch(c -> c.level() == Check.Level.FAIL));
    }

    @Override void next() {
        wizard.setNextEnabled(false);
        // Next stays off while the list is fetched so it cannot be pressed twice; an empty list
        // sets chosen to null and still moves to Version.
        wizard.background(() -> wizard.source.list(Arch.ESP32S3), list -> {
            wizard.setNextEnabled(true);
            state.releases = list;
            state.chosen = list.isEmpty() ? null : list.get(0);
            wizard.go(WizardWindow.VERSION);
        }, e -> {
            wizard.setNextEnabled(true);
            Dialogs.problem(wizard, "Could not list the Orbit OS releases", e.getMessage());
        });
    }
}
