/*
 * Builds the wizard's modal dialogs on one shared helper that lays out a heading, a body, and one
 * or two buttons, blocks until the dialog is closed, and reports whether the confirming button was
 * pressed. One dialog confirms replacing an existing install and lists what will be lost; the
 * other shows an error message with a single OK button.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The modal dialogs of the wizard. */
final class Dialogs {
  private Dialogs() {}

  /**
   * Asks before a clean install replaces an existing Orbit OS. Returns true if the user chose to
   * replace it.
   */
  static boolean replace(Window owner, String installed, String offered) {
    // A null installed or offered version leaves that part out of its sentence rather than
    // printing "null".
    JPanel body = Theme.clear(new Screen.Column(8));
    body.add(
        Theme.paragraph(
            "This device already has Orbit OS" + (installed == null ? "" : " " + installed) + ".",
            Theme.TEXT,
            13f));
    body.add(
        Theme.paragraph(
            "Do you want to replace it with a clean install"
                + (offered == null ? "" : " of Orbit OS " + offered)
                + "?",
            Theme.TEXT,
            13f));
    body.add(
        Screen.bullets(
            "Installed apps and their data are removed",
            "The Launcher password goes back to admin / admin",
            "The device has to be linked to your Store account again"));
    // True only when Replace is pressed; Cancel or closing the window gives false.
    return ask(owner, "Orbit OS is already installed", body, "Cancel", "Replace");
  }

  /** Shows a message with an OK button. */
  static void problem(Window owner, String title, String message) {
    JPanel body = Theme.clear(new Screen.Column(8));
    // A null message is shown as an empty paragraph.
    body.add(Theme.paragraph(message == null ? "" : message, Theme.TEXT, 13f));
    ask(owner, title, body, null, "OK");
  }

  private static boolean ask(
      Window owner, String title, JComponent body, String cancel, String ok) {
    // Application modality makes setVisible block until the dialog is disposed, so answer[0] is
    // read only after the user has acted.
    JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setResizable(false);
    // A one-element array is a mutable holder the button lambda can write to; it stays false
    // unless OK is pressed.
    boolean[] answer = {false};

    JPanel card = Theme.card(new BorderLayout(0, 14));
    card.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));
    JLabel heading = Theme.bold("?  " + title);
    heading.setFont(heading.getFont().deriveFont(Font.BOLD, 15f));
    card.add(heading, BorderLayout.NORTH);
    card.add(body, BorderLayout.CENTER);

    JPanel buttons = Theme.clear(new FlowLayout(FlowLayout.TRAILING, 8, 0));
    if (cancel != null) {
      JButton cancelButton = Theme.secondary(cancel);
      cancelButton.addActionListener(e -> dialog.dispose());
      buttons.add(cancelButton);
    }
    JButton okButton = Theme.primary(ok);
    okButton.addActionListener(
        e -> {
          answer[0] = true;
          dialog.dispose();
        });
    buttons.add(okButton);
    card.add(buttons, BorderLayout.SOUTH);

    JPanel root = new JPanel(new BorderLayout());
    root.setBackground(Theme.PANEL);
    root.add(card);
    dialog.setContentPane(root);
    // Enter triggers OK only in dialogs with no cancel button, so in the replace dialog Enter does
    // not press Replace.
    dialog.getRootPane().setDefaultButton(cancel == null ? okButton : null);
    // The first pack uses a 440 width with a minimum height of 160, so the card is laid out at its
    // real width.
    root.setPreferredSize(new Dimension(440, Math.max(160, card.getPreferredSize().height + 10)));
    dialog.pack();
    // The card's preferred height is then measured again after that layout, and the second pack
    // resizes the dialog to it plus 4 pixels.
    root.setPreferredSize(new Dimension(440, card.getPreferredSize().height + 4));
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
    return answer[0];
  }
}
