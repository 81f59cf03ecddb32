/*
 * Draws a vertical rail of numbered steps, one row per name, and passes the index of a clicked row
 * to the registered IntConsumer when that row comes before the current step and the rail is
 * unlocked. Owners drive it through setCurrent, setSteps and setLocked. Each paint rebuilds every
 * row from those fields and Theme's palette, so its colours follow whichever palette Theme last
 * installed.
 */
package org.calnetix.setup.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/**
 * Numbered step rail. Completed steps can be clicked to go back to them,
 * unless the rail is locked.
 */
final class StepList extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Row height plus gap gives a 42px pitch; a y of 40 falls in the gap yet maps to row 0,
     * because 40 / 42 is 0.
     */
    private static final int ROW = 38;
    private static final int GAP = 4;

    private List<String> steps;
    /**
     * Index of the step in progress; rows below it are drawn as done and are the only ones that
     * react to the mouse.
     */
    private int current;
    private boolean locked;
    /**
     * A no-op until onClick is called, so a click before registration does nothing instead of
     * failing on null.
     */
    private IntConsumer onClick = i -> {
    };

    StepList(List<String> steps) {
        this.steps = steps;
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int i = e.getY() / (ROW + GAP);
                if (!locked && i < current) onClick.accept(i);
            }
        });
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int i = e.getY() / (ROW + GAP);
                // Hover applies the same test as the click handler, so the hand cursor shows
                // exactly over rows that would fire onClick.
                setCursor(Cursor.getPredefinedCursor(!locked && i < current
                        ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    void onClick(IntConsumer action) { this.onClick = action; }

    void setSteps(List<String> names) { this.steps = names; revalidate(); repaint(); }

    void setCurrent(int index) { this.current = index; repaint(); }

    void setLocked(boolean locked) { this.locked = locked; }

    @Override
    public Dimension getPreferredSize() {
        // Fixed 180px wide with one pitch per step, so five steps ask for 210px.
        return new Dimension(180, steps.size() * (ROW + GAP));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so the hints, fonts, strokes and colours set here don't leak into the
        // caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        Theme.smooth(g2);
        Font base = getFont();
        for (int i = 0; i < steps.size(); i++) {
            int y = i * (ROW + GAP);
            boolean done = i < current;
            boolean cur = i == current;

            if (cur) {
                g2.setColor(Theme.PANEL);
                g2.fillRoundRect(0, y, getWidth(), ROW, 10, 10);
            }
            // A 22px circle centred vertically in the 38px row, so cy is y + 8.
            int d = 22, cx = 10, cy = y + (ROW - d) / 2;
            String mark = String.valueOf(i + 1);
            if (cur) {
                g2.setColor(Theme.ACCENT);
                g2.fillOval(cx, cy, d, d);
                g2.setColor(Color.WHITE);
            } else if (done) {
                g2.setColor(Theme.GOOD_BG);
                g2.fillOval(cx, cy, d, d);
                g2.setColor(Theme.GOOD);
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawOval(cx, cy, d - 1, d - 1);
            } else {
                g2.setColor(Theme.LINE);
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawOval(cx, cy, d - 1, d - 1);
                g2.setColor(Theme.MUTED);
            }
            g2.setFont(base.deriveFont(Font.BOLD, 11f));
            FontMetrics fm = g2.getFontMetrics();
            // Done steps show a check in place of their number; otherwise the number is centred
            // horizontally on the circle, and ascent minus descent centres its baseline
            // vertically.
            if (done) {
                Glyphs.check(g2, cx, cy, d, 1.8f);
            } else {
                g2.drawString(mark, cx + (d - fm.stringWidth(mark)) / 2,
                        cy + (d + fm.getAscent() - fm.getDescent()) / 2);
            }
            g2.setFont(base.deriveFont(cur ? Font.BOLD : Font.PLAIN, 14f));
            g2.setColor(cur ? Theme.TEXT : Theme.MUTED);
            fm = g2.getFontMetrics();
            // The name starts 10px right of the circle, and the same baseline formula centres it
            // in the row.
            g2.drawString(steps.get(i), cx + d + 10,
                    y + (ROW + fm.getAscent() - fm.getDescent()) / 2);
        }
        g2.dispose();
    }
}
