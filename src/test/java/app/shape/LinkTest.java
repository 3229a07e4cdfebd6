/*
 * Checks how Link builds its path between two shapes, and checks PathUtils' clipping, segment test
 * and path reversal, by rendering each path as text through segments.
 */
package app.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

class LinkTest {

    private static BaseShape shape(double x, double y) {
        BaseShape s = new BaseShape();
        s.setBounds(x, y, 40, 20);
        return s;
    }

    /** Each segment as its type letter and end point, such as "M36,20 Q100,60>110,60" */
    private static String segments(GeneralPath path) {
        StringBuilder b = new StringBuilder();
        float[] c = new float[6];
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // The letters are picked by type, which works because SEG_MOVETO, SEG_LINETO and
            // SEG_QUADTO are 0, 1 and 2; any other type would fail.
            b.append(b.length() > 0 ? " " : "").append("MLQ".charAt(type));
            if (type == PathIterator.SEG_QUADTO) {
                b.append(Math.round(c[0])).append(',').append(Math.round(c[1])).append('>');
            }
            int end = type == PathIterator.SEG_QUADTO ? 2 : 0;
            b.append(Math.round(c[end])).append(',').append(Math.round(c[end + 1]));
        }
        return b.toString();
    }

    /** From A at (0,0) to B at (160,0), through (100,60) and (180,60) */
    private static Link bent() {
        Link link = new Link(shape(0, 0), shape(160, 0));
        link.addPoint(100, 60);
        link.addPoint(180, 60);
        return link;
    }

    @Test
    void runsFromBorderToBorderThroughItsPoints() {
        // The centres are (20,10) and (180,10); the line leaves A at x = 40 and enters B at x =
        // 160.
        assertEquals("M40,10 L160,10", segments(new Link(shape(0, 0), shape(160, 0)).buildPath()));
        // From the centre (20,10) to (100,60) the path rises 50 over 80, so it reaches A's bottom
        // y = 20 after 16 in x, at 36; the last leg enters B's bottom at (180,20).
        assertEquals("M36,20 L100,60 L180,60 L180,20", segments(bent().buildPath()));
    }

    @Test
    void roundsEachCornerWhenCurveStepsAreSet() {
        Link link = bent();
        link.setCurveSteps(2);
        // Each corner is cut 10 units along both of its segments
        assertEquals("M36,20 L92,55 Q100,60>110,60 L170,60 Q180,60>180,50 L180,20", segments(link.buildPath()));
    }

    @Test
    void loopsFromAShapeBackToItselfThroughItsPoint() {
        BaseShape a = shape(0, 0);
        Link loop = new Link(a, a);
        loop.addPoint(20, -30);

        // The circle through the anchor (20,10) and (20,-30), outside the top of the shape
        GeneralPath arc = loop.buildPath();
        Rectangle2D b = arc.getBounds2D();
        assertEquals(-30, b.getMinY(), 0.5);
        // A circle of radius 20 centred at (20,-10) spans x 0..40 and y -30..10, and it is cut at
        // the shape's top, y = 0.
        assertEquals(0, b.getMaxY(), 1e-3);
        assertEquals(0, b.getMinX(), 0.5);
        assertEquals(40, b.getMaxX(), 0.5);
        // At y = 0 the circle meets x = 20 ± 17.3, so it starts and ends at 3 or 37, in either
        // direction.
        assertTrue(segments(arc).matches("M(37|3),0( L-?\\d+,-?\\d+)+ L(3|37),0"), segments(arc));
    }

    @Test
    void clipsAPathAtBothShapesKeepingEveryPointOutside() {
        GeneralPath path = new GeneralPath();
        path.moveTo(20, 10);
        path.lineTo(60, 10);
        path.lineTo(60, 60);
        path.lineTo(160, 60);
        path.lineTo(180, 10);
        // The start (20,10) inside A is cut to A's right side at 40; the last leg from (160,60) to
        // (180,10) meets B's bottom y = 20 at x = 176.
        assertEquals("M40,10 L60,10 L60,60 L160,60 L176,20", segments(PathUtils.intersectPath(bent(), path)));
    }

    @Test
    void testsSegmentsAgainstRectanglesAndReversesPaths() {
        Rectangle2D r = new Rectangle2D.Double(0, 0, 10, 10);
        assertTrue(PathUtils.intersectsLine(r, 2, 2, 8, 8));
        assertTrue(PathUtils.intersectsLine(r, -5, 5, 15, 5));
        assertTrue(PathUtils.intersectsLine(r, 5, -5, 5, 15));
        // The line x + y = 4 cuts across the corner, passing (0,4) and (4,0).
        assertTrue(PathUtils.intersectsLine(r, -1, 5, 5, -1));
        assertFalse(PathUtils.intersectsLine(r, -3, 2, 2, -3));
        assertFalse(PathUtils.intersectsLine(r, -5, 0, -1, 20));

        GeneralPath path = new GeneralPath();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(10, 10);
        assertEquals("M10,10 L10,0 L0,0", segments(PathUtils.reversePath(path)));
    }
}
