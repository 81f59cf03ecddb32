/*
 * Runs the two-step update offer for the installer itself: an "ask" card that says whether
 * updating is possible here, and a "work" card that shows download progress. Pressing Update
 * switches cards and starts a SwingWorker that downloads off the event thread and reports progress
 * back through publish and process. When the download succeeds, control passes to
 * UpdateInstaller.installAndRestart and the JVM exits shortly after. When it fails, a problem
 * dialog appears and the ask card returns.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.calnetix.setup.BuildInfo;
import org.calnetix.setup.release.AppUpdate;
import org.calnetix.setup.update.Installation;
import org.calnetix.setup.update.UpdateInstaller;

/**
 * Asks to update, downloads the new installer, and lets it replace this one.
 */
final class UpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Card names for the CardLayout; the same strings register the cards in the constructor and
	 * switch between them later.
	 */
	private static final String ASK = "ask", WORK = "work";

	private final AppUpdate update;
	private final Installation installation;

	private final CardLayout cards = new CardLayout();
	private final JPanel body = Theme.clear(cards);
	/**
	 * The range 0..1000 gives the bar steps of a tenth of a percent.
	 */
	private final JProgressBar bar = new JProgressBar(0, 1000);
	/**
	 * A single space rather than empty text keeps the label at one line's height before any
	 * progress text is set.
	 */
	private final JLabel working = new JLabel(" ");
	/** The download under way, cancelled when the dialog is dismissed; null before Update. */
	private SwingWorker<Path, Long> worker;

	/** Shows the dialog, then returns only after it has been dismissed. */
	static void show(Window owner, AppUpdate update, Installation installation) {
		// The dialog is modal, so setVisible blocks the caller until dispose is called from one of
		// the close paths.
		new UpdateDialog(owner, update, installation).setVisible(true);
	}

	private UpdateDialog(Window owner, AppUpdate update, Installation installation) {
		super(owner, "Update available", ModalityType.APPLICATION_MODAL);
		this.update = update;
		this.installation = installation;
		setResizable(false);
		// Closing is routed through the window listener and the Escape binding below, and both
		// dispose the dialog in either card; dispose cancels a download under way.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JPanel card = Theme.card(new BorderLayout());
		card.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));
		body.add(askCard(), ASK);
		body.add(workCard(), WORK);
		card.add(body);

		JPanel root = new JPanel(new BorderLayout());
		root.setBackground(Theme.PANEL);
		root.add(card);
		setContentPane(root);

		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { dispose(); }
		});
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// First pass: a fixed 440-pixel width lets the wrapping paragraphs work out their height
		// at that width.
		root.setPreferredSize(new Dimension(440, 180));
		pack();
		// Second pass: height is the card's preferred height plus 4, never below 150, so a
		// 200-pixel card gives 204.
		root.setPreferredSize(new Dimension(440, Math.max(150, card.getPreferredSize().height + 4)));
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void dispose() {
		if (worker != null) worker.cancel(true);
		super.dispose();
	}

	private JComponent askCard() {
		JPanel card = Theme.clear(new BorderLayout(0, 14));
		JLabel title = Theme.bold("Update available");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
		card.add(title, BorderLayout.NORTH);

		JPanel middle = Theme.clear(new Screen.Column(8));
		middle.add(Theme.paragraph("Orbit OS Installer " + update.version() + " is available. "
				+ "You have " + BuildInfo.VERSION + ". Update now?", Theme.TEXT, 13f));

		// Say in advance whether it can actually be done here, so nobody clicks through to a
		// failure.
		String obstacle = installation != null && update.url() == null
				? "The new version has no installer of the kind this copy was installed from."
						+ " Download it from vendor.example."
				: UpdateInstaller.obstacle(installation);
		// A null obstacle is the only case in which Update is enabled and becomes the default
		// button.
		if (obstacle != null) {
			middle.add(Theme.paragraph(obstacle, Theme.WARN, 12.5f));
			middle.add(Theme.link("Open the downloads page",
					() -> DoneScreen.browse(this, WelcomeScreen.DOWNLOADS)));
		}
		card.add(middle, BorderLayout.CENTER);

		JPanel buttons = Theme.clear(new FlowLayout(FlowLayout.TRAILING, 8, 0));
		JButton no = Theme.secondary("Not now");
		no.addActionListener(e -> dispose());
		buttons.add(no);
		JButton yes = Theme.primary("Update");
		// With an obstacle, the button stays visible but disabled, and the warning and downloads
		// link explain why.
		yes.setEnabled(obstacle == null);
		yes.addActionListener(e -> start());
		buttons.add(yes);
		if (obstacle == null) getRootPane().setDefaultButton(yes);
		card.add(buttons, BorderLayout.SOUTH);
		return card;
	}

	private JComponent workCard() {
		JPanel card = Theme.clear(new BorderLayout(0, 12));
		JLabel title = Theme.bold("Updating");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
		card.add(title, BorderLayout.NORTH);

		JPanel middle = Theme.clear(new BorderLayout(0, 8));
		middle.add(bar, BorderLayout.NORTH);
		working.setForeground(Theme.MUTED);
		middle.add(working, BorderLayout.CENTER);
		card.add(middle, BorderLayout.CENTER);
		return card;
	}

	private void start() {
		cards.show(body, WORK);
		working.setText("Downloading " + update.version() + "\u2026");
		// Clamped to at least 1, so the divisions below never divide by zero when the size is 0 or
		// negative.
		long total = Math.max(1, update.sizeBytes());

		worker = new SwingWorker<Path, Long>() {
			@Override
			protected Path doInBackground() throws Exception {
				// Runs on the worker thread, and each byte count the download reports is published
				// to process on the event thread.
				return update.download(UpdateInstaller.updatesDir(), received -> publish(received));
			}

			@Override
			protected void process(List<Long> chunks) {
				// Swing may merge several published values into one call, and only the last is
				// used, as a running total.
				long done = chunks.get(chunks.size() - 1);
				if (update.sizeBytes() > 0) {
					// Down to the tenth of a percent, so it does not visibly jump in steps.
					bar.setValue((int) Math.min(1000, done * 1000 / total));
					working.setText("Downloading " + update.version() + "\u2026 "
							+ Math.min(100, done * 100 / total) + "%");
				} else {
					// An unknown size gives a moving bar instead of a percentage.
					bar.setIndeterminate(true);
				}
			}

			@Override
			protected void done() {
				// A dismissed dialog neither installs nor reports: the user has said no.
				if (isCancelled()) return;
				try {
					// get rethrows a failed download as an ExecutionException, which the catch
					// unwraps to show the real cause.
					Path installer = get();
					bar.setIndeterminate(false);
					bar.setValue(1000);
					working.setText("Installing. Orbit OS Installer closes and opens again by itself.");
					// A failure here is caught by the same handler, so the user sees the problem
					// and returns to the ask card.
					UpdateInstaller.installAndRestart(installation, installer);
				} catch (Exception e) {
					Throwable cause = e instanceof ExecutionException
							&& e.getCause() != null ? e.getCause() : e;
					Dialogs.problem(UpdateDialog.this, "The update did not finish",
							(cause.getMessage() == null ? cause.toString() : cause.getMessage())
									+ ". Orbit OS Installer keeps working as it is.");
					// Going back to the ask card lets the user try again or dismiss.
					cards.show(body, ASK);
					return;
				}
				// Give the successor a moment to come up before this one gets out of the way.
				// The user still has the words above on screen.
				Timer quit = new Timer(1500, ev -> System.exit(0));
				// One shot only: after 1.5 seconds the timer fires once on the event thread and
				// ends the JVM.
				quit.setRepeats(false);
				quit.start();
			}
		};
		worker.execute();
	}
}
