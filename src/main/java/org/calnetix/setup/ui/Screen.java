/*
 * Supplies the common base for wizard pages: each holds the window and its shared state, exposes
 * navigation hooks whose defaults step one page either way, and builds content with static helpers
 * for gaps, rows, cards, bullets and check results. Layout rests on the Column manager, which
 * stretches visible children to the container width and sizes each one by first laying out its
 * whole subtree at that width, so wrapping text reports a true height. The Disclosure pairs a
 * caret label with a body and asks the window to relayout whenever it opens or closes.
 */
package org.calnetix.setup.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.calnetix.setup.device.Check;

/**
 * One page of the wizard. Subclasses build their content in the constructor out of the small
 * helpers here, so every page lays itself out the same way: a title, subtitle, then the content
 * top-down. Pages that need to react to navigation override {@link #entered()}.
 */
abstract class Screen extends JPanel {

    private static final long serialVersionUID = 1L;

    protected final WizardWindow wizard;
    protected final WizardState state;

    Screen(WizardWindow window) {
        // Every page stacks its children as full-width rows with no gap of its own; spacing comes
        // from gap() fillers.
        super(new Column(0));
        this.wizard = window;
        this.state = window.state;
        setOpaque(false);
    }

    /** The page was just shown. */
    void entered() {}

    /** Label of the Next button on this page. */
    String nextLabel() { return "Next"; }

    /** Advance. The default covers straight-line pages. */
    void next() { wizard.go(wizard.current() + 1); }

    /** Go back. The default covers straight-line pages. */
    void back() { wizard.go(wizard.current() - 1); }

    // -- Page building blocks --------------------------------------------------

    protected void title(String heading, String subtitle) {
        add(Theme.heading(heading));
        add(gap(4));
        add(Theme.subtitle(subtitle));
        add(gap(18));
    }

    static Component gap(int h) {
        // A transparent panel with no layout whose only job is its preferred height; a width of 1
        // lets the column stretch it.
        JPanel p = Theme.clear(null);
        p.setPreferredSize(new Dimension(1, h));
        return p;
    }

    /** A left-aligned row of items. */
    static JPanel row(int hgap, JComponent... items) {
        JPanel p = Theme.clear(new FlowLayout(FlowLayout.LEADING, hgap, 0));
        for (JComponent c : items) p.add(c);
        return p;
    }

    static JPanel card(String title, Component... content) {
        JPanel card = Theme.card(new Column(6));
        if (title != null) card.add(Theme.bold(title));
        for (Component c : content) card.add(c);
        return card;
    }

    /** A wrapping bullet list. */
    static JComponent bullets(String... items) {
        JPanel list = Theme.clear(new Column(3));
        for (String item : items) {
            JPanel line = Theme.clear(new BorderLayout(8, 0));
            JLabel dot = Theme.label("\u2022");
            dot.setVerticalAlignment(SwingConstants.TOP);
            line.add(dot, BorderLayout.WEST);
            line.add(Theme.paragraph(item, Theme.TEXT, 13f), BorderLayout.CENTER);
            list.add(line);
        }
        return list;
    }

    static JComponent checkRow(Check c, JComponent extra) {
        JPanel row = Theme.clear(new BorderLayout(12, 0));
        row.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        JPanel badge = Theme.clear(new BorderLayout());
        badge.add(Theme.badge(c.level()), BorderLayout.NORTH);
        row.add(badge, BorderLayout.WEST);
        JPanel text = Theme.clear(new Column(2));
        // The code suffix appears only when the code is non-empty, and the detail paragraph only
        // when it has non-blank text; extra may be null.
        text.add(Theme.bold(c.title() + (c.code().isEmpty() ? "" : "  ·  " + c.code())));
        if (!c.detail().isBlank()) text.add(Theme.paragraph(c.detail(), Theme.MUTED, 12.5f));
        if (extra != null) text.add(extra);
        row.add(text, BorderLayout.CENTER);
        return row;
    }

    static void copy(String text) {
        // The clipboard owner is null, so nothing is told when the contents are later replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /**
     * A column of full-width rows: each visible child is stretched to the full width and given its
     * preferred height at that width. Width comes from the container's own bounds (or the nearest
     * laid-out ancestor), never its computed preferred size.
     */
    static final class Column implements LayoutManager {
        private final int gap;

        Column(int gap) { this.gap = gap; }

        @Override public void addLayoutComponent(String name, Component comp) {}
        @Override public void removeLayoutComponent(Component comp) {}

        private static int widthOf(Container parent) {
            Insets in = parent.getInsets();
            int w = parent.getWidth();
            // Falls back to the nearest ancestor with a width, or 600 when none has one yet; the
            // result minus insets never drops below 50. For example, a hidden parent inside a
            // 640-wide ancestor with insets of 10 on each side yields 620.
            if (w <= 0) {
                // Not shown yet: ask the nearest ancestor already laid out.
                Container p = parent.getParent();
                while (p != null && p.getWidth() <= 0) p = p.getParent();
                w = p == null ? 600 : p.getWidth();
            }
            return Math.max(50, w - in.left - in.right);
        }

        /**
         * Preferred height at a given width, after letting the child's own wrapping labels settle
         * there — the container's preferred size can answer before it knows how wide it will be
         * laid out.
         */
        private static int heightAt(Component c, int width) {
            // Two passes: the first sizes the child to the width (height at least 1) and reads its
            // preferred height, the second sizes it to that height and lays it out again, since
            // wrapping children can settle differently once their height changes.
            c.setSize(width, Math.max(c.getHeight(), 1));
            layoutTree(c);
            int h = c.getPreferredSize().height;
            c.setSize(width, h);
            layoutTree(c);
            return c.getPreferredSize().height;
        }

        /** Lays out the whole subtree so wrapping children report their height at the new width. */
        private static void layoutTree(Component c) {
            if (c instanceof Container k) {
                // Lays out the parent before recursing so each child already has its bounds when
                // its own subtree is laid out.
                k.doLayout();
                for (Component child : k.getComponents()) layoutTree(child);
            }
        }

        @Override public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            int width = widthOf(parent);
            int h = 0, n = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                // The gap is added only between visible children: heights 20, 30 and 40 with gap 6
                // give 20 + 30 + 40 + 12 = 102, plus insets.
                h += heightAt(c, width) + (n++ > 0 ? gap : 0);
            }
            return new Dimension(width + in.left + in.right, h + in.top + in.bottom);
        }

        @Override public Dimension minimumLayoutSize(Container parent) {
            // Minimum width is 50 while minimum height equals the preferred height, so the column
            // never asks to be squashed vertically.
            return new Dimension(50, preferredLayoutSize(parent).height);
        }

        @Override public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            // Uses the real width, unlike preferredLayoutSize, and re-measures each child at it
            // with heightAt.
            int width = parent.getWidth() - in.left - in.right;
            int y = in.top;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) continue;
                int h = heightAt(c, width);
                c.setBounds(in.left, y, width, h);
                y += h + gap;
            }
        }
    }

    /** A disclosure: a clickable label with a caret that shows or hides a body. */
    static final class Disclosure extends JPanel {

        private static final long serialVersionUID = 1L;
        private final JLabel toggle;
        private final JComponent body;
        private final String closedText, openText;
        private final Runnable relayout;

        Disclosure(String closedText, String openText, JComponent body, boolean open, Runnable relayout) {
            super(new Column(8));
            setOpaque(false);
            this.closedText = closedText;
            this.openText = openText;
            this.body = body;
            // relayout must be assigned before the setOpen call below, which runs it.
            this.relayout = relayout;
            toggle = Theme.small("");
            toggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            toggle.addMouseListener(new MouseAdapter() {
                // The body's visibility is the open state, so a click flips whatever setOpen last
                // set.
                @Override public void mouseClicked(MouseEvent e) { setOpen(!body.isVisible()); }
            });
            add(toggle);
            add(body);
            setOpen(open);
        }

        void setOpen(boolean open) {
            body.setVisible(open);
            toggle.setIcon(Glyphs.of(open ? Glyphs.Kind.OPEN : Glyphs.Kind.CLOSED, Theme.MUTED, 12));
            toggle.setIconTextGap(4);
            toggle.setText(open ? openText : closedText);
            // Hiding or showing the body changes the column's height, so the window is asked to
            // lay out again.
            relayout.run();
        }
    }
}
