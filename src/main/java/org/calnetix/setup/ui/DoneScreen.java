/*
 * Builds the wizard's last page once, in the constructor, from the shared state: the install
 * outcome, the device report, the chosen release and the install log. When state.esp32() is true,
 * esp32() builds a separate layout that leads the user to the board's own Wi-Fi setup page instead
 * of a launcher address. Both layouts follow the same shape: a header with the Tick and a summary,
 * a left column of cards and buttons, a QR image from qr() on the right, and the store banner
 * below. Close disposes the window.
 */
package org.calnetix.setup.ui;

import static org.calnetix.setup.ui.Theme.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.calnetix.setup.device.DeviceReport;
import org.calnetix.setup.install.InstallFlow;

/**
 * The last page: a success tick with a summary line, the Launcher address with a QR
 * code, the next steps, and the Store banner. ESP32-S3 boards get their own variant
 * that explains how to put the board on Wi-Fi.
 */
final class DoneScreen extends Screen {

    private static final long serialVersionUID = 1L;

    DoneScreen(WizardWindow wizard) {
        super(wizard);
        // The esp32 layout replaces the whole default page, and returning here keeps the two
        // layouts from being stacked on one panel.
        if (state.esp32()) {
            esp32();
            return;
        }
        // Without an outcome the address is derived from the host.
        InstallFlow.Outcome outcome = state.outcome;
        String url = outcome == null ? InstallFlow.launcherUrl(state.host) : outcome.launcherUrl();

        // Summary line with the success tick.
        JPanel head = clear(new BorderLayout(14, 0));
        head.add(new Tick(), BorderLayout.WEST);
        JPanel headText = clear(new Column(2));
        headText.add(heading("Orbit OS is running"));
        // summary() can return an empty string when there is no report, no version and no outcome.
        headText.add(muted(summary(outcome)));
        head.add(headText, BorderLayout.CENTER);
        add(head);
        add(gap(18));

        // Open the Launcher: the address and a button.
        JTextField address = new JTextField(url);
        // A non-editable text field can still be selected, so the user can copy the address by
        // hand.
        address.setEditable(false);
        JButton open = primary("Open");
        // When starting a browser throws, browse() copies the address and shows a problem dialog
        // instead.
        open.addActionListener(e -> browse(wizard, url));
        JPanel openRow = clear(new BorderLayout(8, 0));
        openRow.add(address, BorderLayout.CENTER);
        openRow.add(open, BorderLayout.EAST);
        JPanel left = clear(new Column(10));
        left.add(card("Open the Launcher", openRow,
                paragraph("First sign-in: admin / admin. You will be asked to choose a new password.", MUTED, 12.5f)));

        left.add(card("Next steps",
                bullets("Link the device to your Orbit OS Store account: Settings → Account",
                        "Install apps from the Orbit OS Store",
                        "Build your own app with Orbit Studio for VS Code")));
        JButton another = secondary("Install on another device");
        // Calls nextDevice on the shared state and starts a new telemetry run, then goes back to
        // the Device step of the wizard.
        another.addActionListener(e -> {
            state.nextDevice();
            wizard.telemetry.newRun();
            wizard.go(WizardWindow.DEVICE);
        });
        JButton save = secondary("Save install report");
        // installLog is the log the flash page stores in state when it succeeds; with an empty log
        // there is nothing to write, so the button stays disabled.
        save.setEnabled(!state.installLog.isEmpty());
        save.addActionListener(e -> saveReport());
        left.add(row(8, another, save));

        // QR code for the Launcher address.
        JPanel right = clear(new BorderLayout(0, 6));
        // 150 is the edge length of the square QR image in pixels.
        JLabel qr = new JLabel(new ImageIcon(qr(url, 150)));
        qr.setBorder(BorderFactory.createLineBorder(LINE));
        right.add(qr, BorderLayout.NORTH);
        JLabel phone = small("Open on your phone");
        phone.setHorizontalAlignment(JLabel.CENTER);
        right.add(phone, BorderLayout.CENTER);

        JPanel body = clear(new BorderLayout(18, 0));
        body.add(left, BorderLayout.CENTER);
        body.add(right, BorderLayout.EAST);
        add(body);

        add(gap(12));
        add(storeBanner("Install apps for your device from the Orbit OS Store."));
    }

    /** The end page for an ESP32-S3, which opens its own Wi-Fi network for setup. */
    private void esp32() {
        // Missing boot info or a missing name becomes an empty string, and an empty string selects
        // the generic wording with a placeholder in the steps below.
        String host = state.boot == null || state.boot.hostname() == null ? "" : state.boot.hostname();
        String ap = state.boot == null || state.boot.accessPoint() == null ? "" : state.boot.accessPoint();
        // The board's setup address on its own Wi-Fi network.
        String setup = "http://192.168.4.1";

        JPanel head = clear(new BorderLayout(14, 0));
        head.add(new Tick(), BorderLayout.WEST);
        JPanel headText = clear(new Column(2));
        headText.add(heading("Orbit OS is on your ESP32-S3"));
        StringBuilder sum = new StringBuilder("ESP32-S3");
        if (state.board != null && state.board.flashBytes() > 0)
            sum.append(" · ").append(state.board.flashBytes() >> 20).append(" MB");
        if (state.chosen != null)
            sum.append(" · Orbit OS ").append(state.chosen.version());
        if (state.flashTook != null)
            sum.append(" · installed in ").append(InstallScreen.elapsed(state.flashTook));
        headText.add(muted(sum.toString()));
        head.add(headText, BorderLayout.CENTER);
        add(head);
        add(gap(18));

        // Join the board's Wi-Fi network, then open the setup address.
        JTextField address = new JTextField(setup);
        address.setEditable(false);
        JButton open = primary("Open");
        open.addActionListener(e -> browse(wizard, setup));
        JPanel openRow = clear(new BorderLayout(8, 0));
        openRow.add(address, BorderLayout.CENTER);
        openRow.add(open, BorderLayout.EAST);
        JPanel left = clear(new Column(10));
        left.add(card("Connect it to your Wi-Fi",
                bullets(ap.isEmpty() ? "Join the Wi-Fi network the board opens: orbit-…, with no password"
                        : "Join the Wi-Fi network " + ap + ", with no password",
                        "Open the address below and choose your home Wi-Fi",
                        host.isEmpty()
                                ? "The board joins it and is found at its orbit-….local address"
                                : "The board joins it and is found at http://" + host + ".local"),
                openRow));

        left.add(card("Next steps", bullets("Install apps from the Orbit OS Store",
                "Build your own app with the Orbit OS SDK for the ESP32-S3")));
        JButton another = secondary("Install on another board");
        another.addActionListener(e -> {
            state.nextDevice();
            wizard.telemetry.newRun();
            wizard.go(WizardWindow.DEVICE);
        });
        JButton save = secondary("Save install report");
        save.setEnabled(!state.installLog.isEmpty());
        save.addActionListener(e -> saveReport());
        left.add(row(8, another, save));

        // With a known network name the QR code carries the Wi-Fi join payload;
        // otherwise it carries the setup address.
        JPanel right = clear(new BorderLayout(0, 6));
        // With ap set to orbit-1234, the text is WIFI:T:nopass;S:orbit-1234;; which is the common
        // Wi-Fi QR form for an open network with that name.
        String qrText = ap.isEmpty() ? setup : "WIFI:T:nopass;S:" + ap + ";;";
        JLabel qr = new JLabel(new ImageIcon(qr(qrText, 150)));
        qr.setBorder(BorderFactory.createLineBorder(LINE));
        right.add(qr, BorderLayout.NORTH);
        // The caption follows the QR content: joining a network when a name is known, opening an
        // address otherwise.
        JLabel phone = small(ap.isEmpty() ? "Open on your phone" : "Join from your phone");
        phone.setHorizontalAlignment(JLabel.CENTER);
        right.add(phone, BorderLayout.CENTER);

        JPanel body = clear(new BorderLayout(18, 0));
        body.add(left, BorderLayout.CENTER);
        body.add(right, BorderLayout.EAST);
        add(body);

        add(gap(12));
        add(storeBanner("Install apps for your ESP32-S3 from the Orbit OS Store."));
    }

    /**
     * The Store banner: the badge, a line of text and a button. The whole tile links
     * to the Store.
     */
    private JPanel storeBanner(String line) {
        JPanel b = new Rounded(new BorderLayout(14, 0), STORE_BG, STORE_LINE, 12, new Insets(12, 16, 12, 16));
        URL png = DoneScreen.class.getResource("/org/calnetix/setup/get-it-on-orbit-os-store.png");
        // The badge is optional; when the resource is missing, the banner shows only the text and
        // the button.
        if (png != null) {
            ImageIcon full = new ImageIcon(png);
            int height = 46;
            // The width keeps the badge's aspect ratio at a fixed height of 46: a 564×168 image
            // gives round(46·564/168) = round(154.4) = 154.
            int width = Math.round((float) (height * full.getIconWidth()) / full.getIconHeight());
            b.add(new JLabel(new ImageIcon(
                    full.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH))), BorderLayout.WEST);
        }
        JPanel text = clear(new Column(2));
        text.add(bold("Apps for your board"));
        text.add(paragraph(line, MUTED, 12.5f));
        b.add(text, BorderLayout.CENTER);
        JButton go = primary("Open the Store");
        go.addActionListener(e -> browse(wizard, STORE));
        // A GridBagLayout cell centers the button at its preferred size instead of stretching it
        // to the banner's height.
        JPanel goCell = clear(new GridBagLayout());
        goCell.add(go);
        b.add(goCell, BorderLayout.EAST);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A click anywhere on the tile opens the store as well; clicks on the button go to the
        // button's own listener.
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                browse(wizard, STORE);
            }
        });
        return b;
    }

    /** The Store address as the installer links it. */
    static final String STORE = "https://store.orbit-os.org/?ref=installer";

    /**
     * Board model, version and install time. Without an outcome the time is left
     * out.
     */
    private String summary(InstallFlow.Outcome outcome) {
        DeviceReport r = state.report;
        StringBuilder sb = new StringBuilder();
        // A blank model adds nothing, so the line then starts with the version.
        if (r != null && !r.model().isBlank()) {
            // A trailing revision is cut off, so "Board X Rev 1.4" becomes "Board X".
            sb.append(r.model().replaceAll("\\s+Rev\\s+[0-9.]+$", ""));
        }
        // The outcome's version takes precedence, and the chosen release's version is the
        // fallback; with neither, the version part is skipped.
        String version = outcome != null && outcome.version() != null ? outcome.version()
                : (state.chosen == null ? null : state.chosen.version());
        if (version != null) {
            // The separator is added only when a model already precedes the version.
            sb.append(sb.length() > 0 ? " · " : "").append("Orbit OS Community Edition ").append(version);
        }
        // Without an outcome there is no measured duration, so the time part is left out.
        if (outcome != null) {
            sb.append(" · installed in ").append(InstallScreen.elapsed(outcome.took()));
        }
        return sb.toString();
    }

    @Override
    String nextLabel() {
        return "Close";
    }

    @Override
    void next() {
        // Close ends the wizard by disposing its window rather than moving to another page.
        wizard.dispose();
    }

    // • Actions

    /** Opens the URL in a browser; if that fails, copies it and tells the user. */
    static void browse(Window parent, String url) {
        try {
            // The Desktop BROWSE action is tried first; without it, xdg-open is started and not
            // waited for.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
            new ProcessBuilder("xdg-open", url).start();
        } catch (IOException | UnsupportedOperationException e) {
            // A missing xdg-open program also surfaces here as an IOException from start().
            copy(url);
            Dialogs.problem(parent, "Could not open a browser", "The address was copied: " + url);
        }
    }

    private void saveReport() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("orbit-os-installer-report.txt"));
        // Cancelling the dialog writes nothing; Files.writeString replaces any existing file at
        // the chosen path.
        if (chooser.showSaveDialog(wizard) == JFileChooser.APPROVE_OPTION) {
            try {
                Files.writeString(chooser.getSelectedFile().toPath(), state.installLog,
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                Dialogs.problem(wizard, "Could not save the report", e.getMessage());
            }
        }
    }

    /** A QR code as an image, drawn module by module from a zxing bit matrix. */
    static BufferedImage qr(String text, int size) {
        // TYPE_INT_RGB has no alpha channel, so the white fill below is both the background and
        // the quiet zone.
        var img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        try {
            // With width and height both set to size, zxing scales the code up to a size×size
            // matrix, so each set bit is painted as one pixel; MARGIN 2 keeps a quiet zone two
            // modules wide.
            var matrix = new QRCodeWriter().encode(text,
                    BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.MARGIN, 2));
            g.setColor(Color.BLACK);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    if (matrix.get(x, y))
                        g.fillRect(x, y, 1, 1);
        } catch (WriterException e) {
            // When encoding fails, the image shows the text in gray across the middle instead of a
            // code.
            g.setColor(Color.GRAY);
            g.drawString(text, 8, size / 2);
        }
        g.dispose();
        return img;
    }

    /** The closing checkmark in a circle. */
    private static final class Tick extends JComponent {
        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(46, 46);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting goes to a copy of the Graphics, so stroke and color changes do not carry
            // over to other painting; the copy is disposed at the end.
            var g2 = (Graphics2D) g.create();
            smooth(g2);
            g2.setColor(GOOD_BG);
            // An oval of width 45 covers pixels 0 through 45, which exactly fills the 46-pixel
            // preferred size.
            g2.fillOval(0, 0, 45, 45);
            g2.setColor(GOOD);
            g2.setStroke(new BasicStroke(1.5f));
            g2.drawOval(0, 0, 45, 45);
            g2.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The three points draw the tick: down-right from (14,23) to (20,29), then up-right to
            // (32,17).
            g2.drawPolyline(new int[]{14, 20, 32}, new int[]{23, 29, 17}, 3);
            g2.dispose();
        }
    }
}
