/*
 * Paints status marks and disclosure carets as Swing icons, deriving every point from the
 * requested size so one shape works at any pixel size. The factory returns an immutable icon that
 * switches on its kind when painted; the tick is also a standalone routine so other code can
 * stroke it with its own width.
 */
package org.calnetix.setup.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;

import javax.swing.Icon;

/**
 * Small vector marks drawn with real anti-aliased strokes — they stay crisp at any size.
 * One set for the checklist (✓ ○ ● ✗) and the disclosure carets (▸ ▾).
 */
final class Glyphs {

    private Glyphs() {}

    enum Kind { RING, DOT, CHECK, CROSS, CLOSED, OPEN }

    static Icon of(Kind kind, Color colour, int size) { return new Mark(kind, colour, size); }

    /**
     * Corners are fixed percentages of size, truncated by integer division: at size 14 they are
     * (x+3, y+7), (x+5, y+10), (x+10, y+4). The stroke on g is left replaced afterwards.
     */
    static void check(Graphics2D g, int x, int y, int size, float stroke) {
        g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolyline(
                new int[] {x + size * 22 / 100, x + size * 42 / 100, x + size * 78 / 100},
                new int[] {y + size * 52 / 100, y + size * 72 / 100, y + size * 32 / 100}, 3);
    }

    private record Mark(Kind kind, Color colour, int size) implements Icon {

        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            // Painting on a copy keeps the stroke and colour set here out of the caller's
            // Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setColor(colour);
            int s = size;
            switch (kind) {
                case RING -> {
                    g2.setStroke(new BasicStroke(1.4f));
                    g2.drawOval(x + 2, y + 2, s - 5, s - 5);
                }
                case DOT -> g2.fillOval(x + 2, y + 2, s - 4, s - 4);
                case CHECK -> check(g2, x, y, s, 2f);
                case CROSS -> {
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    int a = s * 28 / 100, b = s * 72 / 100;
                    g2.drawLine(x + a, y + a, x + b, y + b);
                    g2.drawLine(x + b, y + a, x + a, y + b);
                }
                // At size 12 this right-pointing caret is (x+4, y+3), (x+8, y+6), (x+4, y+9); the
                // downward one below is (x+3, y+4), (x+9, y+4), (x+6, y+8).
                case CLOSED -> g2.fillPolygon(
                        new Polygon(
                                new int[] {x + s / 3, x + s * 2 / 3, x + s / 3},
                                new int[] {y + s / 4, y + s / 2, y + s * 3 / 4}, 3));
                case OPEN -> g2.fillPolygon(
                        new Polygon(
                                new int[] {x + s / 4, x + s * 3 / 4, x + s / 2},
                                new int[] {y + s / 3, y + s / 3, y + s * 2 / 3}, 3));
            }
            g2.dispose();
        }
    }
}
