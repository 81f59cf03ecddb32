/*
 * Holds a mutable colour palette and turns it into FlatLaf and UIManager defaults, then offers
 * small factories that build labels, panels, buttons and verdict chips from the current palette
 * values. install must run first: it picks the light or dark palette, sets FlatLaf's global
 * extras, installs the look and feel and overrides UI defaults. Factories that pass colours into
 * constructors capture them at call time, while painters such as StepList and PrimaryButton read
 * the static fields on every paint. The verdict helpers map each Check.Level to a foreground
 * colour, a tint and a chip label.
 */
package org.calnetix.setup.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.extras.FlatSVGUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.calnetix.setup.device.Check;

/**
 * The look: the colour palette, FlatLaf defaults and small factories for
 * labels, panels, buttons and verdict chips.
 */
public final class Theme {

    private Theme() {
    }

    // -- Palette. --

    static Color ACCENT        = new Color(0x694CDB);
    /**
     * Set by palette for the chosen mode and null until install runs; ACCENT alone is fixed at its
     * declaration and is the same in light and dark.
     */
    static Color ACCENT_HOVER;
    static Color ACCENT_2;
    static Color BG;
    static Color WIN;
    static Color PANEL;
    static Color SELECTED;
    static Color SIDE;
    static Color LINE;
    static Color TEXT;
    static Color MUTED;
    static Color MONO_BG;
    static Color MONO_TEXT;
    static Color GOOD, WARN, BAD;
    static Color GOOD_BG, WARN_BG, BAD_BG;
    static Color STORE_BG;
    static Color STORE_LINE;

    /**
     * Records which palette was applied last; wordmark reads it to decide whether to recolour the
     * SVG.
     */
    static boolean dark;

    /**
     * Assigns every palette field except ACCENT. In dark mode STORE_BG and STORE_LINE reuse PANEL
     * and LINE, while light mode gives them their own values.
     */
    private static void palette(boolean want) {
        dark = want;
        if (dark) {
            ACCENT_HOVER = new Color(0x7A5FE6);
            ACCENT_2 = new Color(0xA08BFF);
            BG = new Color(0x07070C);
            WIN = new Color(0x0A0A14);
            PANEL = new Color(0x0C0C14);
            SELECTED = new Color(0x17132E);
            SIDE = new Color(0x10101A);
            LINE = new Color(0x1C1C29);
            TEXT = new Color(0xE9E9F1);
            MUTED = new Color(0x84849F);
            MONO_BG = new Color(0x07090F);
            MONO_TEXT = new Color(0xC9D1D9);
            GOOD = new Color(0x3FD28B); WARN = new Color(0xF0B454); BAD = new Color(0xF08A8A);
            GOOD_BG = new Color(0x0D2121); WARN_BG = new Color(0x27201C); BAD_BG = new Color(0x271B22);
            STORE_BG = PANEL; STORE_LINE = LINE;
        } else {
            ACCENT_HOVER = new Color(0x5A3FCC);
            ACCENT_2 = new Color(0x5B3FD0);
            BG = new Color(0xF4F4F8);
            WIN = new Color(0xFAFAFC);
            PANEL = new Color(0xFFFFFF);
            SELECTED = new Color(0xEEEAFF);
            SIDE = new Color(0xF1F1F6);
            LINE = new Color(0xDEDEE8);
            TEXT = new Color(0x17171F);
            MUTED = new Color(0x62627A);
            MONO_BG = new Color(0xF3F4F7);
            MONO_TEXT = new Color(0x24292F);
            GOOD = new Color(0x168A55); WARN = new Color(0xA86A0C); BAD = new Color(0xC93B3B);
            GOOD_BG = new Color(0xE7F6EE); WARN_BG = new Color(0xFCF2E2); BAD_BG = new Color(0xFCEAEA);
            STORE_BG = new Color(0xEEEAFF); STORE_LINE = new Color(0xD9D0FF);
        }
    }

    /**
     * Sets up look and feel and UI defaults.
     */
    public static void install(boolean wantDark) {
        // The palette is applied first because the FlatLaf extras below and every UIManager entry
        // read its fields.
        palette(wantDark);
        // The background value is built from WIN: getRGB includes the alpha byte, the mask drops
        // it and %06x zero-pads, so a WIN of 0xFAFAFC becomes #fafafc. The extras are set before
        // setLookAndFeel so the new look and feel is built with them.
        FlatLaf.setGlobalExtraDefaults(Map.of(
                "@accentColor", "#694cdb",
                "@background", String.format("#%06x", WIN.getRGB() & 0xFFFFFF)));
        try {
            UIManager.setLookAndFeel(wantDark ? new FlatDarkLaf() : new FlatLightLaf());
        } catch (Exception ignored) {
            // If the look and feel can't be installed, the method returns here and none of the
            // overrides below are applied, although the palette fields have already switched.
            return;
        }
        // Inter wherever it is installed; otherwise the look and feel's default font
        if (installed("Inter")) UIManager.put("defaultFont", new FontUIResource("Inter", Font.PLAIN, 13));

        // Arcs are corner diameters in pixels; 999 exceeds any bar height, so progress bars and
        // scrollbar thumbs get fully round ends.
        UIManager.put("Button.arc", 10);
        UIManager.put("Component.arc", 8);
        UIManager.put("TextComponent.arc", 8);
        UIManager.put("CheckBox.arc", 4);
        UIManager.put("ProgressBar.arc", 999);
        UIManager.put("Component.focusWidth", 1);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("Component.borderColor", LINE);
        UIManager.put("Component.focusedBorderColor", ACCENT);
        UIManager.put("Component.focusColor", ACCENT);

        UIManager.put("TextField.background", PANEL);
        UIManager.put("PasswordField.background", PANEL);
        UIManager.put("Spinner.background", PANEL);
        UIManager.put("TextField.foreground", TEXT);
        UIManager.put("Label.foreground", TEXT);
        UIManager.put("Panel.background", WIN);
        UIManager.put("RootPane.background", WIN);
        UIManager.put("OptionPane.background", PANEL);

        // The titlebar is themed to match the window
        UIManager.put("TitlePane.background", WIN);
        UIManager.put("TitlePane.inactiveBackground", WIN);
        UIManager.put("TitlePane.unifiedBackground", false);
        UIManager.put("TitlePane.embeddedForeground", TEXT);

        UIManager.put("Button.background", PANEL);
        UIManager.put("Button.borderColor", LINE);
        UIManager.put("Button.hoverBorderColor", ACCENT);
        UIManager.put("Button.foreground", TEXT);
        UIManager.put("ProgressBar.background", LINE);
        UIManager.put("ProgressBar.foreground", ACCENT_2);

        // Scrollbars as rounded thumbs without arrow buttons
        UIManager.put("ScrollBar.showButtons", false);
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.thumbInsets", new Insets(2, 2, 2, 2));
        UIManager.put("ScrollBar.width", 10);
        UIManager.put("ScrollBar.track", WIN);
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());

        UIManager.put("CheckBox.icon.selectedBackground", ACCENT);
        UIManager.put("RadioButton.icon.selectedBackground", ACCENT);
        UIManager.put("Separator.foreground", LINE);
        UIManager.put("ToolTip.background", PANEL);
    }

    private static boolean installed(String family) {
        // Queries the installed font families on every call and tests for an exact family name.
        return Set.of(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames()).contains(family);
    }

    /**
     * The monospace face: the first installed of a few common monospaced
     * families, otherwise the logical Monospaced font.
     */
    static Font mono(float size) {
        // Families are tried in list order and the first installed one wins. Font takes an integer
        // point size, so a size of 12.5 rounds to 13.
        Set<String> fams = Set.of(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        for (String f : List.of("JetBrains Mono", "Cascadia Mono", "Consolas", "Menlo", "DejaVu Sans Mono")) {
            if (fams.contains(f)) return new Font(f, Font.PLAIN, Math.round(size));
        }
        return new Font(Font.MONOSPACED, Font.PLAIN, Math.round(size));
    }

    // -- Brand. --

    private static final String ICON = "/org/calnetix/setup/icon.svg";

    /**
     * Window and taskbar icons in several sizes, rasterised from the SVG.
     */
    static List<Image> windowIcons() {
        // The resource path keeps its leading slash here, while logo strips it with substring(1)
        // before passing the same file to FlatSVGIcon.
        return FlatSVGUtils.createWindowIconImages(ICON);
    }

    static Icon logo(int size) {
        return new FlatSVGIcon(ICON.substring(1), size, size);
    }

    /**
     * The wordmark. In light mode the SVG's white parts are drawn in TEXT
     * through a ColorFilter.
     */
    static Icon wordmark(int height) {
        // Keep the SVG's 855.76 x 288 aspect ratio
        int width = Math.round(height * 855.76f / 288f);
        // With a height of 24 the width is round(24 × 855.76 / 288) = round(71.31) = 71.
        FlatSVGIcon icon = new FlatSVGIcon("org/calnetix/setup/orbit-os-logo.svg", width, height);
        // Only opaque pure white is replaced, and only in light mode; every other colour passes
        // through. The lambda reads TEXT each time the filter runs, not when the icon is created.
        if (!dark) {
            icon.setColorFilter(new FlatSVGIcon.ColorFilter(c ->
                    c.getRGB() == 0xFFFFFFFF ? TEXT : c));
        }
        return icon;
    }

    static void smooth(Graphics2D g) {
        // Turns on shape antialiasing and LCD subpixel text antialiasing in horizontal RGB order;
        // each caller applies it to its own Graphics copy.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    }

    // -- Typography, one idea per helper. --

    static JLabel heading(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(TEXT);
        // Bold 19pt derived from the label's current font, so headings follow the defaultFont that
        // install may set.
        l.setFont(l.getFont().deriveFont(Font.BOLD, 19f));
        return l;
    }

    static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(TEXT);
        return l;
    }

    static JLabel bold(String text) {
        JLabel l = label(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        return l;
    }

    static JLabel muted(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(MUTED);
        return l;
    }

    static JLabel small(String text) {
        JLabel l = muted(text);
        // Builds on muted, so small text keeps the muted colour and only the size changes, to
        // 12.5.
        l.setFont(l.getFont().deriveFont(12.5f));
        return l;
    }

    /** A read-only, word-wrapping paragraph. */
    static JTextArea paragraph(String text, Color colour, float size) {
        JTextArea t = new JTextArea(text);
        t.setEditable(false);
        t.setFocusable(false);
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setOpaque(false);
        t.setBorder(BorderFactory.createEmptyBorder());
        t.setForeground(colour);
        // Takes the label font rather than the text area's own, so wrapped paragraphs match nearby
        // labels; with no opacity and an empty border it reads as plain text on its parent.
        t.setFont(UIManager.getFont("Label.font").deriveFont(size));
        return t;
    }

    static JTextArea subtitle(String text) {
        return paragraph(text, MUTED, 13.5f);
    }

    /** A link: underlined, accent, hand cursor. */
    static JLabel link(String text, Runnable action) {
        // The text is escaped before it is wrapped in HTML, so characters such as < show literally
        // instead of being read as markup.
        JLabel l = new JLabel("<html><u>" + escape(text) + "</u></html>");
        l.setForeground(ACCENT_2);
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Runs the action on any completed click, without checking which button was
                // pressed.
                action.run();
            }
        });
        return l;
    }

    static String escape(String s) {
        // Ampersands must go first, or the &lt; just produced would become &amp;lt;. For example
        // a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A panel with no opacity, so its parent's background shows through.
     */
    static JPanel clear(LayoutManager layout) {
        JPanel p = new JPanel(layout);
        p.setOpaque(false);
        return p;
    }

    // -- Panels. --

    static JPanel card(LayoutManager layout) {
        return new Rounded(layout, PANEL, LINE, 12, new Insets(12, 14, 12, 14));
    }

    /**
     * A tinted block: the given fill, a smaller arc and tighter padding
     * than a card.
     */
    static JPanel tinted(LayoutManager layout, Color fill) {
        return new Rounded(layout, fill, LINE, 8, new Insets(10, 14, 10, 14));
    }

    static final class Rounded extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * The colours are captured at construction, so a card or tinted block keeps the palette
         * that was active when it was made.
         */
        private final Color fill, border;
        private final int arc;

        Rounded(LayoutManager layout, Color fill, Color border, int arc, Insets pad) {
            super(layout);
            this.fill = fill;
            this.border = border;
            this.arc = arc;
            setOpaque(false);
            // The padding is applied as an empty border, so the layout manager treats it as insets
            // and children stay clear of the rounded edge.
            setBorder(BorderFactory.createEmptyBorder(pad.top, pad.left, pad.bottom, pad.right));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            smooth(g2);
            g2.setColor(fill);
            // Width and height are reduced by one so the outline, which drawRoundRect paints one
            // pixel beyond the given size, stays inside the bounds.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g2.setColor(border);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g2.dispose();
        }
    }

    // -- Buttons: primary / secondary. --

    /** The accented action. */
    static JButton primary(String text) {
        return new PrimaryButton(text);
    }

    /** The neutral action, FlatLaf-styled. */
    static JButton secondary(String text) {
        JButton b = new JButton(text);
        b.setMargin(new Insets(6, 14, 6, 14));
        return b;
    }

    // Primary: a rounded accent fill, the hover colour on rollover and a
    // translucent accent when disabled.
    private static final class PrimaryButton extends JButton {
        private static final long serialVersionUID = 1L;

        PrimaryButton(String text) {
            super(text);
            setForeground(Color.WHITE);
            setFont(getFont().deriveFont(Font.BOLD));
            // Turns off the look and feel's own fill, border and focus ring, so paintComponent
            // alone draws the background.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Enforces at least 86 × 34, so a short caption such as OK still gets a full-size
            // button.
            return new Dimension(Math.max(d.width, 86), Math.max(d.height, 34));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            smooth(g2);
            boolean on = isEnabled();
            // When disabled, the fill is the accent's RGB with alpha 0x66; when enabled, it
            // switches to ACCENT_HOVER while the pointer is over the button.
            g2.setColor(!on ? new Color(0x66694CDB, true)
                    : getModel().isRollover() ? ACCENT_HOVER : ACCENT);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
            g2.dispose();
            // The foreground is reset on every paint before super draws the caption, so the text
            // is translucent white exactly while the button is disabled.
            setForeground(on ? Color.WHITE : new Color(255, 255, 255, 120));
            super.paintComponent(g);
        }
    }

    // -- Verdicts, the colours (good / warn / bad). --

    static Color colour(Check.Level level) {
        // These switch expressions over the enum have no default, so they must cover OK, NOTE and
        // FAIL; a new Check.Level won't compile until colour, tint and badge all handle it.
        return switch (level) {
            case OK -> GOOD;
            case NOTE -> WARN;
            case FAIL -> BAD;
        };
    }

    static Color tint(Check.Level level) {
        return switch (level) {
            case OK -> GOOD_BG;
            case NOTE -> WARN_BG;
            case FAIL -> BAD_BG;
        };
    }

    /** The "OK" / "Note" / "Fix" chips. */
    static JComponent badge(Check.Level level) {
        // The chip text differs from the level name only for FAIL, which reads Fix.
        String text = switch (level) {
            case OK -> "OK";
            case NOTE -> "Note";
            case FAIL -> "Fix";
        };
        return new Pill(text, colour(level), tint(level));
    }

    /**
     * A rounded chip with a padded, centred label, at least 42px wide and
     * never stretched beyond its preferred size.
     */
    static final class Pill extends JLabel {
        private static final long serialVersionUID = 1L;
        private final Color fill;

        Pill(String text, Color fg, Color fill) {
            super(text, SwingConstants.CENTER);
            this.fill = fill;
            setForeground(fg);
            setFont(getFont().deriveFont(Font.BOLD, 11f));
            setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Widens to at least 42px, so one- and two-letter labels such as OK are not narrower
            // than longer ones.
            return new Dimension(Math.max(d.width, 42), d.height);
        }

        @Override
        public Dimension getMaximumSize() {
            // Returning the preferred size keeps layouts such as BoxLayout from stretching the
            // chip.
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            smooth(g2);
            g2.setColor(fill);
            // An arc equal to the height gives both ends full semicircles. The fill covers the
            // whole size, the outline in the text colour is inset by one pixel, and super then
            // paints the centred text on top.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.setColor(getForeground());
            g2.setStroke(new BasicStroke(1f));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
