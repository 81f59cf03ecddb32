/*
 * Shows the result of a device check run and lets the user act on it before choosing a release.
 * The constructor splits the report's checks into passed rows and rows needing attention, then
 * builds a verdict title, an optional summary strip, the attention rows, and the passed rows
 * behind a disclosure. "Check again" and the clock link run the checks again in the background and
 * reopen this step with the new report. Next fetches the release list for the device's
 * architecture and asks before replacing an existing install.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.time.Instant;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.calnetix.setup.device.Check;
import org.calnetix.setup.device.DeviceChecks;
import org.calnetix.setup.device.DeviceReport;
import org.calnetix.setup.device.DeviceSession;

/** The results of {@link DeviceChecks}: one verdict sentence, the rows that need attention, and the rest behind a toggle. */
final class ChecksScreen extends Screen {

  private static final long serialVersionUID = 1L;

  /**
   * Captured once, when the screen is built: a later change to state.report does not update this
   * field, so the recheck error path still judges readiness by this report.
   */
  private final DeviceReport report = state.report;

  ChecksScreen(WizardWindow wizard) {
    super(wizard);

    // Each check lands in exactly one of the two lists, because the two filters are complements.
    List<Check> ok = report.checks().stream().filter(c -> c.level() == Check.Level.OK).toList();
    // The comparator is reversed (b against a), so checks with a later-declared Level constant
    // come first.
    List<Check> attention =
        report.checks().stream()
            .filter(c -> c.level() != Check.Level.OK)
            .sorted((a, b) -> b.level().compareTo(a.level()))
            .toList();

    long fails = report.count(Check.Level.FAIL);
    // The title follows the failures first, then any other non-OK rows; for example, 3 failures
    // give "3 problems must be fixed before installing."
    if (fails > 0) {
      title(
          "Checks",
          (fails == 1 ? "One problem must" : fails + " problems must") + " be fixed before installing.");
    } else if (!attention.isEmpty()) {
      title("Checks", "Your device can take Orbit OS. Look at the notes below first.");
    } else {
      title("Checks", "Everything looks good. Your device is ready for Orbit OS.");
    }

    // One sentence with the outcome, instead of a stack of rows that all say "ok".
    if (fails == 0) {
      // Built only when nothing failed; with 7 passed and 2 attention rows the bold text reads "7
      // checks passed · 2 notes".
      JPanel summary = Theme.tinted(new BorderLayout(12, 0), Theme.GOOD_BG);
      JPanel badge = Theme.clear(new BorderLayout());
      badge.add(Theme.badge(Check.Level.OK), BorderLayout.CENTER);
      summary.add(badge, BorderLayout.WEST);
      String count =
          ok.size()
              + " checks passed"
              + (attention.isEmpty()
                  ? ""
                  : " · " + attention.size() + (attention.size() == 1 ? " note" : " notes"));
      JPanel text = Theme.clear(new BorderLayout(12, 0));
      text.add(Theme.bold(count), BorderLayout.WEST);
      text.add(Theme.small(report.summary()), BorderLayout.CENTER);
      summary.add(text, BorderLayout.CENTER);
      add(summary);
      add(gap(8));
    }

    // The rows that matter, always visible.
    for (Check c : attention) {
      add(checkRow(c, actionFor(c)));
    }

    // The passed checks are behind a toggle.
    JPanel details = Theme.clear(new Column(0));
    for (Check c : ok) {
      details.add(checkRow(c, null));
    }
    // The disclosure is added only when at least one check passed. When attention rows are shown,
    // both of its labels are the same count of other passed checks; when all checks passed, it
    // toggles between "Show details" and "Hide details".
    if (!ok.isEmpty()) {
      String closed =
          fails > 0 || !attention.isEmpty()
              ? ok.size() + (ok.size() == 1 ? " other check passed" : " other checks passed")
              : "Show details";
      add(gap(4));
      add(
          new Disclosure(
              closed,
              fails > 0 || !attention.isEmpty() ? closed : "Hide details",
              details,
              false,
              wizard::relayout));
    }

    add(gap(14));
    JButton again = Theme.secondary("Check again");
    again.addActionListener(e -> recheck(false));
    JButton copy = Theme.secondary("Copy details");
    copy.addActionListener(e -> copy(text()));
    add(row(8, again, copy));
  }

  @Override
  void entered() {
    // Next stays disabled unless the report says the device is ready.
    wizard.setNextEnabled(report.ready());
  }

  /** The one fix we know how to apply from here. */
  private JComponent actionFor(Check c) {
    // Only SET_CLOCK gets an inline action; every other check returns null and its row is built
    // without one.
    if (c.action() == Check.Action.SET_CLOCK) {
      JLabel set = Theme.link("Set the clock from this computer", () -> recheck(true));
      JPanel p = Theme.clear(new BorderLayout());
      p.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
      p.add(set, BorderLayout.WEST);
      return p;
    }
    return null;
  }

  /**
   * Next is disabled for the whole run; on failure it is restored from the report this screen was
   * built with.
   */
  private void recheck(boolean setClock) {
    wizard.setNextEnabled(false);
    wizard.setBusy(true);
    wizard.background(
        () -> {
          // The session is closed by try-with-resources before the new report is handed back,
          // including after setting the clock.
          try (DeviceSession session = state.connect()) {
            // The clock is set before the checks run, so the new report already reflects it.
            if (setClock) DeviceChecks.setClock(session, Instant.now());
            return DeviceChecks.run(session, Instant.now());
          }
        },
        r -> {
          wizard.setBusy(false);
          // The new report is stored before navigating, so the CHECKS step is reached with it in
          // state.
          state.report = r;
          wizard.reportChecks(r);
          wizard.go(WizardWindow.CHECKS);
        },
        e -> {
          wizard.setBusy(false);
          wizard.setNextEnabled(report.ready());
          Dialogs.problem(wizard, "Could not check the device", e.getMessage());
        });
  }

  @Override
  void next() {
    // The release list is fetched in the background before moving on.
    wizard.setNextEnabled(false);
    wizard.background(
        () -> wizard.source.list(report.arch()),
        list -> {
          // Next is re-enabled before the replace question, so the user can press it again after
          // cancelling.
          wizard.setNextEnabled(true);
          // An existing install is only replaced after the user confirms.
          DeviceReport.Existing existing = report.existing();
          // Declining the replace dialog returns without storing the list and the wizard stays
          // here; the newest offered version is the first list entry, or null when the list is
          // empty.
          if (existing.installed()
              && !Dialogs.replace(
                  wizard,
                  existing.version(),
                  list.isEmpty() ? null : list.get(0).version())) {
            return;
          }
          state.releases = list;
          // With an empty release list nothing is chosen and chosen is null.
          state.chosen = list.isEmpty() ? null : list.get(0);
          wizard.go(WizardWindow.VERSION);
        },
        e -> {
          wizard.setNextEnabled(true);
          Dialogs.problem(wizard, "Could not list the Orbit OS releases", e.getMessage());
        });
  }

  /**
   * Builds the clipboard text: the summary, then one line per check such as "[level] title (code)
   * — detail", omitting the code when empty and the detail when blank.
   */
  private String text() {
    StringBuilder b = new StringBuilder(report.summary()).append('\n');
    for (Check c : report.checks()) {
      b.append('[').append(c.level()).append("] ").append(c.title());
      if (!c.code().isEmpty()) b.append(" (").append(c.code()).append(')');
      if (!c.detail().isBlank()) b.append(" — ").append(c.detail());
      b.append('\n');
    }
    return b.toString();
  }
}
