/*
 * Builds the first wizard screen, which covers the platform choice, a list of requirements, the
 * terms and statistics checkboxes, and a hidden panel offering a newer installer. Picking a
 * different platform stores it in state.platform and builds this screen again. The first real visit
 * looks up the latest installer version in the background. If it is newer, the panel is shown, the
 * matching download is looked up, and the UpdateDialog opens. The result is saved in
 * state.newerUpdate, so later visits show the panel again without asking the source a second time.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.calnetix.setup.BuildInfo;
import org.calnetix.setup.device.Platform;
import org.calnetix.setup.release.AppUpdate;
import org.calnetix.setup.release.Release;
import org.calnetix.setup.update.Installation;

/** The very first screen: what this is, what is accepted, what is needed. */
final class WelcomeScreen extends Screen {

	private static final long serialVersionUID = 1L;

	/** Where the new installer can be downloaded by hand. */
	static final String DOWNLOADS = "https://vendor.example/downloads.html#installer";

	private final JCheckBox terms = new JCheckBox();
	private final JCheckBox stats = new JCheckBox();
	/**
	 * Hidden until a newer installer version is found.
	 */
	private final JPanel newer = Theme.tinted(new Screen.Column(6), Theme.GOOD_BG);
	private final JLabel newerTitle = Theme.bold("");
	/**
	 * Read once per screen instance, and it may be null; the lookup below then finds nothing.
	 */
	private final Installation installation = Installation.current();
	/**
	 * Stays null until the lookup finishes or a saved result is restored, and offerUpdate does
	 * nothing until then.
	 */
	private AppUpdate update;

	WelcomeScreen(WizardWindow wizard) {
		super(wizard);
		title("Install Orbit OS Community Edition on your device",
				"Choose what you are installing on. Orbit OS Installer downloads the latest Orbit OS Community Edition and installs it. "
				+ "No file copying, no terminal.");

		JPanel choose = Theme.clear(new GridLayout(1, 2, 12, 0));
		choose.add(platform(Platform.LINUX, "EMBEDDED LINUX", "A Linux board",
				"Raspberry Pi 3, 4, 5 or Zero 2W, Arduino UNO Q, or another ARM64 board. Over your network (SSH)."));
		choose.add(platform(Platform.MCU, "MICROCONTROLLER", "An ESP32-S3 board",
				"Any ESP32-S3 with PSRAM and 8 or 16 MB of flash, such as N16R8 or N8R8 modules. Over a USB cable."));
		add(choose);

		add(gap(10));
		// The list follows the platform set when the screen is built, which is why picking another
		// platform builds the screen again.
		add(card("What you need", state.esp32() ? bullets(
				"An ESP32-S3 board with PSRAM (N16R8, N8R8\u2026) and 8 or 16 MB of flash",
				"A USB data cable to this computer (some cables only charge)",
				"A Wi-Fi network for the board afterwards (2.4 GHz)")
				: bullets("An ARM64 board: Raspberry Pi 3, 4, 5 or Zero 2W, Arduino UNO Q, or another ARM64 embedded Linux device",
				"Running Debian 13 or Ubuntu (Raspberry Pi OS 64-bit works), on the same network as this computer",
				"Its IP address, and an SSH user with sudo",
				"Internet access on the board (the installer downloads a few packages)")));

		add(gap(8));
		terms.setSelected(state.acceptedTerms);
		// Next follows the terms box at once, both here and in entered.
		terms.addActionListener(e -> {
			state.acceptedTerms = terms.isSelected();
			wizard.setNextEnabled(state.acceptedTerms);
		});
		add(option(terms, "I accept the Orbit OS Community Edition terms \u2014 free for any use, on any number of devices."));

		stats.setSelected(state.sendStatistics);
		stats.addActionListener(e -> state.sendStatistics = stats.isSelected());
		add(option(stats, "Send anonymous install statistics (board model, OS, result) \u2014 "
				+ "never IP addresses, user names or passwords."));

		// Only shown when a newer installer is published.
		add(gap(8));
		newerTitle.setForeground(Theme.GOOD);
		newer.add(newerTitle);
		newer.add(Theme.paragraph("You are running " + BuildInfo.VERSION + ", which still works. "
				+ "The new one has the latest fixes.", Theme.TEXT, 12.5f));
		newer.add(Theme.link("Update now", () -> offerUpdate()));
		newer.add(Theme.link("Open the downloads page", () -> DoneScreen.browse(wizard, DOWNLOADS)));
		newer.setVisible(false);
		add(newer);
	}

	/**
	 * Offers to install the newer installer. It downloads, hands over to the new copy and leaves,
	 * so there is nothing for the user to unpack, replace or start. Cancelling does nothing.
	 */
	private void offerUpdate() {
		// Guards the "Update now" link when it is clicked before the lookup has finished.
		if (update == null) return;
		UpdateDialog.show(wizard, update, installation);
	}

	/**
	 * True when the published version is newer than the one running. A missing running version,
	 * or one that does not start with a digit, means nothing is offered.
	 */
	static boolean newerAvailable(String current, String latest) {
		// A running version such as "dev" never gets an offer. With current "0.13.1" and latest
		// "0.14.0-beta.3", the cores 0.13.1 and 0.14.0 compare below zero, so the result is true.
		if (latest == null || latest.isBlank() || current == null || current.isEmpty()
				|| !Character.isDigit(current.charAt(0))) return false;
		// Since suffixes are dropped, "0.14.0-beta.3" running against a published "0.14.0"
		// compares equal and nothing is offered.
		return Release.compareVersions(core(current), core(latest.trim())) < 0;
	}

	/** "0.14.0-beta.3" becomes "0.14.0", which is what actually gets compared. */
	private static String core(String version) {
		// Splits once, at the first '-' or '+', so "1.2.3+build.7" gives "1.2.3", and a version
		// with neither comes back whole.
		return version.split("[-+]", 2)[0];
	}

	private JPanel platform(Platform p, String kind, String name, String text) {
		// The selected platform's card gets the selected background and the accent border.
		boolean on = state.platform == p;
		JPanel card = new Theme.Rounded(new Screen.Column(4), on ? Theme.SELECTED : Theme.PANEL,
				on ? Theme.ACCENT : Theme.LINE, 12, new Insets(12, 14, 12, 14));

		JRadioButton radio = new JRadioButton(name, on);
		radio.setOpaque(false);
		radio.setFont(radio.getFont().deriveFont(Font.BOLD, 14f));
		JLabel k = Theme.small(kind);
		k.setForeground(Theme.ACCENT_2);
		card.add(k);
		card.add(radio);
		card.add(Theme.paragraph(text, Theme.MUTED, 12.5f));

		Runnable pick = () -> {
			// Clicking the platform that is already selected changes nothing and does not build
			// the screen again.
			if (state.platform != p) {
				state.platform = p;
				wizard.go(WizardWindow.WELCOME);
			}
		};
		radio.addActionListener(e -> pick.run());
		card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The whole card reacts to clicks, not just the radio button.
		card.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) { pick.run(); }
		});
		return card;
	}

	/** A full-width checkbox row: the toggle top-left, the wrapping text beside it. */
	private static JPanel option(JCheckBox box, String text) {
		JPanel p = Theme.clear(new BorderLayout(8, 0));
		p.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		JPanel boxCell = Theme.clear(new BorderLayout());
		boxCell.add(box, BorderLayout.NORTH);
		p.add(boxCell, BorderLayout.WEST);
		p.add(Theme.paragraph(text, Theme.TEXT, 13f), BorderLayout.CENTER);
		return p;
	}

	@Override
	void entered() {
		wizard.setNextEnabled(state.acceptedTerms);
		// Preview mode skips the network lookups entirely.
		if (wizard.previewing) return;
		// The check runs only once per wizard run, and later visits reuse what it found, which may
		// be nothing.
		if (state.askedForNewer) {
			// Coming back from a later step: the answer is already here, or there was none.
			if (state.newerUpdate != null) {
				update = state.newerUpdate;
				newerTitle.setText("Orbit OS Installer " + update.version() + " is available");
				newer.setVisible(true);
				wizard.relayout();
			}
			return;
		}
		// Set before the lookup starts, so coming back while it is still running does not start a
		// second one.
		state.askedForNewer = true;
		wizard.background(wizard.source::latestAppVersion, latest -> {
			// A failed or not-newer lookup leaves the panel hidden; its error handler does nothing.
			if (!newerAvailable(BuildInfo.VERSION, latest)) return;
			newerTitle.setText("Orbit OS Installer " + latest + " is available");
			newer.setVisible(true);
			wizard.relayout();
			// Looks up the new file for this copy's kind of installation, then offers the update.
			wizard.background(() -> installation == null ? null
					: wizard.source.appUpdate(installation.os(), installation.arch(), installation.format()),
					found -> {
						// When no file is found, an AppUpdate made from the version alone is kept,
						// so the dialog can still open and explain what it can do.
						update = found != null ? found
								: new AppUpdate(latest, "", null, "", -1);
						state.newerUpdate = update;
						// The dialog opens on its own as soon as the lookup succeeds, and it is
						// modal.
						offerUpdate();
					}, e -> {
						// A failed file lookup keeps the version alone, so Update now still opens
						// the dialog, here and on later visits.
						update = new AppUpdate(latest, "", null, "", -1);
						state.newerUpdate = update;
					});
		}, e -> { });
	}

	@Override
	void next() {
		// Runs when leaving this screen forward, after the terms and statistics choices here can
		// no longer change.
		wizard.telemetry.release();
		super.next();
	}
}
