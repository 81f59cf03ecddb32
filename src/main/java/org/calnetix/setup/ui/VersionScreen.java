/*
 * Lets the user choose which release to install, using the list held in state.releases. The first
 * release is always offered as the selected default in its own card, and the rest sit behind an
 * "Advanced" disclosure. All radios share one ButtonGroup and write the pick straight into
 * state.chosen, and entered enables Next only once something is chosen. An empty list instead shows
 * one of three explanations, picked by target kind and release source, together with a button that
 * fetches the list again.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.calnetix.setup.device.Arch;
import org.calnetix.setup.release.LocalReleaseSource;
import org.calnetix.setup.release.Release;

/** The latest release, with older ones one disclosure away. */
final class VersionScreen extends Screen {

	private static final long serialVersionUID = 1L;

	/**
	 * The whole screen is built once from the state as it stands when the constructor runs.
	 */
	VersionScreen(WizardWindow wizard) {
		super(wizard);
		Arch arch = state.arch();
		List<Release> releases = state.releases;
		// An empty list gets its own layout, and the return below skips the version choice and
		// install notes.
		if (releases.isEmpty()) {
			JButton again = Theme.secondary("Look again");
			again.addActionListener(e -> lookAgain());
			// Microcontroller target with a remote source: the build is not published yet, and a
			// local folder of builds is suggested instead.
			if (arch.microcontroller() && !(wizard.source instanceof LocalReleaseSource)) {
				title("Choose the version", "Orbit OS for the ESP32-S3 is not published yet.");
				add(card("Coming to the Community Edition",
						Theme.paragraph("Orbit OS Installer will offer Orbit OS for the ESP32-S3 here as soon as it is published. "
								+ "To try a build now, start Orbit OS Installer with ORBIT_SETUP_RELEASES set to a folder that holds "
								+ "<version>_esp32s3_installer.bin.", Theme.MUTED, 12.5f),
						row(0, again)));
			} else if (!(wizard.source instanceof LocalReleaseSource)) {
				// Any other architecture with a remote source: only one architecture is published.
				title("Choose the version", "Orbit OS Community Edition is not published for " + arch + ".");
				add(card("Only arm64 for now",
						Theme.paragraph("The Community Edition on vendor.example is for ARM64 (ARMv8) devices. "
								+ "Orbit OS also runs on 32-bit ARM (ARMv7 and ARMv6), but those builds are for certified "
								+ "products and are not a public download. If your board can run a 64-bit system, install "
								+ "one (for example Raspberry Pi OS 64-bit) and start again. Otherwise, contact us at vendor.example.",
								Theme.MUTED, 12.5f),
						row(0, again)));
			} else {
				// Local source: the message names the folder and the file-name pattern for this
				// kind of target.
				title("Choose the version", "No Orbit OS installer for " + arch + " is available.");
				add(card("Where Orbit OS Installer looks", Theme.paragraph("Orbit OS Installer offers the installers in "
						+ wizard.source.describe() + ". Put " + (arch.microcontroller()
								? "<version>_" + arch + "_installer.bin"
								: "orbit-os-installer-" + arch + "-<version>.run") + " there, then look again.",
						Theme.MUTED, 12.5f), row(0, again)));
			}
			return;
		}

		title("Choose the version", "The latest Community Edition for " + arch + " is selected.");

		ButtonGroup group = new ButtonGroup();
		// releases.get(0) is treated as the latest and shown apart from the others.
		add(card(null, choice(releases.get(0), group, true)));

		if (releases.size() > 1) {
			JPanel older = Theme.card(new Screen.Column(6));
			for (Release r : releases.subList(1, releases.size())) older.add(choice(r, group, false));
			add(gap(2));
			// The disclosure starts open when the current choice is an older release, so its
			// selected radio is not hidden.
			add(new Screen.Disclosure("Advanced", "Advanced", older, state.chosen != null && !state.chosen.latest(), wizard::relayout));
		}

		add(gap(10));
		if (arch.microcontroller()) {
			JCheckBox clean = new JCheckBox("Clean install: erase the old Wi-Fi, apps and settings", state.cleanInstall);
			clean.setOpaque(false);
			// Written to state.cleanInstall on each click, so there is nothing to collect when leaving
			// the screen.
			clean.addActionListener(e -> state.cleanInstall = clean.isSelected());
			add(clean);
			add(Theme.paragraph("On: everything on the board goes (Wi-Fi, apps and their data). "
					+ "Off: only the system is written again, and the rest is kept. Leave it on for a board that ran "
					+ "another project before: its old data can keep Orbit OS from starting well.",
					Theme.MUTED, 12.5f));
			add(gap(10));
			add(card("What happens next", bullets(
					"The installer is downloaded to this computer and checked",
					"It is written to the board over USB and verified",
					"The board restarts and opens its own Wi-Fi network, to be set up"),
					Theme.small("Usually 1 to 3 minutes. Keep the cable plugged in.")));
		} else {
			// Only on Linux devices: the report tells whether the OS is already installed there,
			// and if so its version.
			if (state.report.existing().installed()) {
				String v = state.report.existing().version();
				add(Theme.paragraph("Replaces Orbit OS" + (v == null ? "" : " " + v)
						+ " on the device, and everything installed on it.", Theme.WARN, 12.5f));
				// A negative comparison means the latest published version is older than the
				// device's, for example 0.14.2 against 0.15.0, so installing would be a downgrade.
				if (v != null && Release.compareVersions(releases.get(0).version(), v) < 0) {
					add(gap(4));
					add(Theme.paragraph("The device already has a newer Orbit OS (" + v + ") than "
							+ "the latest published (" + releases.get(0).version() + "). "
							+ "Installing goes back to an older version.", Theme.WARN, 12.5f));
				}
				add(gap(8));
			}
			add(card("What happens next", bullets(
					"The installer is downloaded to this computer and checked",
					"It is copied to the device and run with sudo",
					"The device restarts; Orbit OS Installer waits until Orbit OS answers"),
					Theme.small("Usually 5 to 10 minutes. Keep the device powered on.")));
		}
	}

	private JPanel choice(Release r, ButtonGroup group, boolean latest) {
		JRadioButton radio = new JRadioButton();
		radio.setOpaque(false);
		group.add(radio);
		// Matched by version string, so a chosen release from an earlier list still shows as
		// selected after the list is fetched again.
		radio.setSelected(state.chosen != null && state.chosen.version().equals(r.version()));
		radio.addActionListener(e -> state.chosen = r);

		JPanel text = Theme.clear(new Screen.Column(2));
		// Rounded to whole megabytes, but at least 1: 300,000 bytes gives 1 MB and 52,428,800
		// gives 50 MB. A size of 0 or below leaves the size out.
		String size = r.sizeBytes() <= 0 ? ""
				: " \u00b7 " + Math.max(1, Math.round(r.sizeBytes() / 1_048_576.0)) + " MB";
		text.add(Theme.label("<html><b>Orbit OS " + r.version() + "</b>"
				+ (latest ? " \u2014 latest, recommended" : "") + size + "</html>"));
		// When there is no SHA-256 digest, the line names the source instead, and long digests are
		// cut to their first 12 characters plus an ellipsis.
		String meta = (r.published() == null ? "" : "Built " + r.published() + " \u00b7 ")
				+ (r.sha256().isEmpty() ? "from " + wizard.source.describe()
						: "SHA-256 " + (r.sha256().length() > 12 ? r.sha256().substring(0, 12) + "\u2026" : r.sha256()));
		text.add(Theme.small(meta));
		if (!r.notes().isBlank()) text.add(Theme.paragraph(r.notes(), Theme.MUTED, 12.5f));

		JPanel p = Theme.clear(new BorderLayout(8, 0));
		JPanel radioCell = Theme.clear(new BorderLayout());
		radioCell.add(radio, BorderLayout.NORTH);
		p.add(radioCell, BorderLayout.WEST);
		p.add(text, BorderLayout.CENTER);
		return p;
	}

	private void lookAgain() {
		// The list is fetched off the event thread, the first entry becomes the choice, or none if
		// the list is empty, and then this screen is built again with the new state in place.
		wizard.background(() -> wizard.source.list(state.arch()), list -> {
			state.releases = list;
			state.chosen = list.isEmpty() ? null : list.get(0);
			wizard.go(WizardWindow.VERSION);
		}, e -> Dialogs.problem(wizard, "Could not list the Orbit OS releases", e.getMessage()));
	}

	@Override String nextLabel() { return "Install"; }

	@Override
	void entered() {
		// Install stays disabled until a release is chosen.
		wizard.setNextEnabled(state.chosen != null);
	}
}
