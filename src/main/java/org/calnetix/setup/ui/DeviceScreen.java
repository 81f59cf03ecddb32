/*
 * Collects the device address, SSH port, user, password or key path, then connects in the
 * background and runs the device checks. Fields start from the shared wizard state; edits to host,
 * user, port and key path re-evaluate whether Next may be pressed, while the connecting flag keeps
 * those edits from re-enabling it during a connection attempt. Next copies the form back into
 * state, saves settings, connects, and either moves to the checks step with the report or shows a
 * coded failure panel under the form. "Find on network" runs a scan in the background and lists
 * clickable results that fill the host field.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.schmizz.sshj.userauth.UserAuthException;

import org.calnetix.setup.device.DeviceChecks;
import org.calnetix.setup.device.DeviceSession;
import org.calnetix.setup.network.NetworkScan;
import org.calnetix.setup.telemetry.Telemetry;

/** Asks where the device is and how to log in to it, then runs the device checks. */
final class DeviceScreen extends Screen {

  private static final long serialVersionUID = 1L;

  private final JTextField host = new JTextField();
  private final JTextField port = new JTextField(5);
  private final JTextField user = new JTextField();
  private final JPasswordField password = new JPasswordField();
  private final JCheckBox useKey = new JCheckBox("Use an SSH key");
  private final JTextField keyPath = new JTextField();
  /**
   * Assigned in the constructor because it wraps the key path field and its chooser button.
   */
  private final JPanel keyRow;
  private final JCheckBox remember = new JCheckBox("Remember IP and user");

  private final JPanel problem = Theme.tinted(new Column(4), Theme.BAD_BG);
  private final JButton find = Theme.secondary("Find on network");

  /** Filled by "Find on network"; hidden until used. */
  private final JPanel found = Theme.clear(new Column(6));
  /**
   * True from the start of a connection attempt until its success or failure callback runs.
   */
  private boolean connecting;

  DeviceScreen(WizardWindow wizard) {
    super(wizard);

    title(
        "Connect to your device",
        "Your SSH password is used only on this computer. It is never stored and never sent to"
            + " Orbit OS.");

    host.setText(state.host);
    host.putClientProperty(
        "JTextField.placeholderText", "192.168.1.42 or raspberrypi.local");
    port.setText(String.valueOf(state.port));
    user.setText(state.user);
    user.putClientProperty("JTextField.placeholderText", "pi");
    password.setText(new String(state.password));
    keyPath.setText(state.keyPath);
    // The key option starts checked whenever a key path was already saved.
    useKey.setSelected(!state.keyPath.isBlank());
    remember.setSelected(state.rememberDevice);

    // The host field, with a button that searches the local network.
    JPanel hostCell = Theme.clear(new BorderLayout(8, 0));
    hostCell.add(host, BorderLayout.CENTER);
    find.addActionListener(e -> findOnNetwork());
    hostCell.add(find, BorderLayout.EAST);
    add(field("IP address or name", hostCell));
    found.setVisible(false);
    add(found);

    JPanel portCell = Theme.clear(new BorderLayout());
    port.setPreferredSize(new Dimension(90, port.getPreferredSize().height));
    portCell.add(port, BorderLayout.WEST);
    add(field("SSH port", portCell));

    add(field("User", user));
    add(field("Password", password));

    JButton choose = Theme.secondary("Choose…");
    choose.addActionListener(e -> chooseKey());
    JPanel keyCell = Theme.clear(new BorderLayout(8, 0));
    keyCell.add(keyPath, BorderLayout.CENTER);
    keyCell.add(choose, BorderLayout.EAST);
    keyRow = field("Private key", keyCell);
    keyRow.setVisible(useKey.isSelected());
    useKey.addActionListener(
        e -> {
          // Switching to a key changes what complete() requires, so update() runs, and relayout is
          // needed because a row appeared or vanished.
          keyRow.setVisible(useKey.isSelected());
          // With a key, the password is only needed if sudo asks for one.
          password.putClientProperty(
              "JTextField.placeholderText",
              useKey.isSelected() ? "only if sudo asks for one" : null);
          update();
          wizard.relayout();
        });
    add(keyRow);

    add(field("", row(18, useKey, remember)));
    add(gap(6));

    // Failures show up here, under the form.
    problem.setVisible(false);
    add(problem);

    // The password field gets no listener because complete() never looks at it.
    DocumentListener changed =
        new DocumentListener() {
          @Override
          public void insertUpdate(DocumentEvent e) {
            update();
          }

          @Override
          public void removeUpdate(DocumentEvent e) {
            update();
          }

          @Override
          public void changedUpdate(DocumentEvent e) {
            update();
          }
        };
    host.getDocument().addDocumentListener(changed);
    user.getDocument().addDocumentListener(changed);
    port.getDocument().addDocumentListener(changed);
    keyPath.getDocument().addDocumentListener(changed);
  }

  /**
   * The fixed 140-pixel label width lines up the inputs of every row.
   */
  private static JPanel field(String label, JComponent input) {
    JPanel panel = Theme.clear(new BorderLayout(14, 0));
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
    JLabel text = Theme.muted(label);
    text.setPreferredSize(new Dimension(140, text.getPreferredSize().height));
    panel.add(text, BorderLayout.WEST);
    panel.add(input, BorderLayout.CENTER);
    return panel;
  }

  /**
   * A failed scan is shown the same way as a scan that found nothing.
   */
  private void findOnNetwork() {
    find.setEnabled(false);
    find.setText("Searching…");
    wizard.background(
        NetworkScan::scan,
        devices -> {
          find.setEnabled(true);
          find.setText("Find on network");
          showFound(devices);
        },
        e -> {
          find.setEnabled(true);
          find.setText("Find on network");
          showFound(List.of());
        });
  }

  void showFound(List<NetworkScan.Found> devices) {
    found.removeAll();
    if (devices.isEmpty()) {
      List<String> nets = NetworkScan.localNetworks();
      found.add(
          Theme.small(
              "No device with SSH found"
                  + (nets.isEmpty()
                      ? "."
                      : " on " + String.join("0/24, ", nets) + "0/24.")
                  + " Enter its address instead."));
    }
    for (NetworkScan.Found d : devices) {
      found.add(foundRow(d));
    }
    found.add(gap(4));
    found.setVisible(true);
    wizard.relayout();
  }

  private JPanel foundRow(NetworkScan.Found d) {
    JPanel row =
        new Theme.Rounded(
            new BorderLayout(10, 0), Theme.PANEL, Theme.LINE, 8, new Insets(7, 10, 7, 10));
    // The device name goes into HTML, so it is escaped; without a name the address alone is bold.
    String left =
        d.name().isEmpty()
            ? "<b>" + d.address() + "</b>"
            : "<b>" + Theme.escape(d.name()) + "</b> — " + d.address();
    row.add(Theme.label("<html>" + left + "</html>"), BorderLayout.CENTER);
    row.add(
        Theme.small("SSH" + (d.kind().isEmpty() ? "" : " · " + d.kind())), BorderLayout.EAST);
    row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    row.setToolTipText("Use " + d.address());
    row.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            // Picking a device fills only the host, and focus moves to the password as the likely
            // next field.
            host.setText(d.address());
            password.requestFocusInWindow();
          }
        });
    return row;
  }

  private void chooseKey() {
    // The chooser starts in the .ssh folder under the user's home directory.
    JFileChooser chooser =
        new JFileChooser(
            Path.of(System.getProperty("user.home"), ".ssh").toFile());
    chooser.setDialogTitle("Choose the private key");
    if (chooser.showOpenDialog(wizard) == JFileChooser.APPROVE_OPTION) {
      keyPath.setText(chooser.getSelectedFile().getAbsolutePath());
      update();
    }
  }

  @Override
  void entered() {
    update();
    // With a saved host, focus goes straight to the password.
    if (host.getText().isBlank()) host.requestFocusInWindow();
    else password.requestFocusInWindow();
  }

  /**
   * A password is never required here: with a key it may be empty, and without a key an empty
   * password is still accepted.
   */
  private boolean complete() {
    return !host.getText().isBlank()
        && !user.getText().isBlank()
        && portNumber() > 0
        && (!useKey.isSelected() || !keyPath.getText().isBlank());
  }

  /**
   * Trims and parses the port text, returning -1 for anything outside 1 to 65535 or not a number;
   * "22" gives 22, while "0", "70000" and "ssh" each give -1.
   */
  private int portNumber() {
    try {
      int p = Integer.parseInt(port.getText().trim());
      return p > 0 && p < 65536 ? p : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private void update() {
    // While a connection is running, typing must not re-enable Next; the callbacks restore it
    // themselves.
    if (!connecting) wizard.setNextEnabled(complete());
  }

  @Override
  void next() {
    state.host = host.getText().trim();
    state.port = portNumber();
    state.user = user.getText().trim();
    // The form is copied into state before connecting, because state.connect() and showProblem
    // both read from state.
    state.password = password.getPassword();
    // An unchecked key option clears the stored key path even if the field still holds text.
    state.keyPath = useKey.isSelected() ? keyPath.getText().trim() : "";
    state.rememberDevice = remember.isSelected();
    wizard.saveSettings();

    connecting = true;
    problem.setVisible(false);
    wizard.setNextEnabled(false);
    wizard.setNextLabel("Connecting…");
    wizard.setBusy(true);

    wizard.background(
        () -> {
          try (DeviceSession session = state.connect()) {
            return DeviceChecks.run(session, Instant.now());
          }
        },
        report -> {
          connecting = false;
          wizard.setBusy(false);
          state.report = report;
          wizard.telemetry.step(Telemetry.DEVICE_CONNECTED);
          wizard.reportChecks(report);
          wizard.go(WizardWindow.CHECKS);
        },
        e -> {
          connecting = false;
          wizard.setBusy(false);
          // The label is put back from the inherited nextLabel() after it was changed to
          // "Connecting…".
          wizard.setNextLabel(nextLabel());
          wizard.setNextEnabled(true);
          // Shows the failure and reports its code.
          wizard.telemetry.step(Telemetry.FAILED, showProblem(e), null, null);
        });
  }

  /** Prints the failure under the form and returns its code. */
  private String showProblem(Exception e) {
    // Clears the previous failure so only the latest one is shown.
    problem.removeAll();

    String code, title, what;
    // Tested in order. UnknownHostException is checked before the reachability group, and anything
    // unmatched falls back to E-SSH-03 with the exception's message, or its class name when the
    // message is null.
    if (e instanceof UserAuthException) {
      code = "E-SSH-02";
      title =
          "The device did not accept this user and " + (useKey.isSelected() ? "key" : "password");
      what =
          "Check the user name and the password. On a new Raspberry Pi, they are the ones chosen"
              + " in Raspberry Pi Imager.";
    } else if (e instanceof UnknownHostException) {
      code = "E-SSH-01";
      title = "No device is called “" + state.host + "” on this network";
      what = "Check the name, or use the device's IP address.";
    } else if (e instanceof ConnectException
        || e instanceof NoRouteToHostException
        || e instanceof SocketTimeoutException
        || e.getCause() instanceof SocketTimeoutException) {
      code = "E-SSH-01";
      title = "Could not reach " + state.host + " on port " + state.port;
      what =
          "Check the address, that the device is on and on the same network, and that SSH is"
              + " enabled.";
    } else {
      code = "E-SSH-03";
      title = "Could not check the device";
      what = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    JLabel titleLabel = Theme.bold(title + "  ·  " + code);
    titleLabel.setForeground(Theme.BAD);
    problem.add(titleLabel);
    problem.add(Theme.paragraph(what, Theme.TEXT, 12.5f));
    problem.setVisible(true);
    wizard.relayout();
    return code;
  }

  /** Shows the failure panel for the given error without connecting. */
  void showProblemForPreview(IOException e) {
    // Reuses the same mapping and panel, but the returned code is ignored and no telemetry is
    // sent.
    showProblem(e);
  }
}
