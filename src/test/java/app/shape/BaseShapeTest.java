/*
 * Checks BaseShape's geometry after rotation, and checks that its name and text colour reach its
 * pens.
 */
package app.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

class BaseShapeTest {

    @Test
    void theRotatedOutlineIsWhatBoundsHitsAndCrossingsUse() {
        BaseShape s = new BaseShape();
        s.setBounds(0, 0, 100, 20);
        s.setRotation(90);

        // Turned about its centre (50, 10): x from 40 to 60, y from -40 to 60
        Rectangle2D.Double b = s.getBounds();
        assertEquals(40, b.x, 1e-9);
        assertEquals(-40, b.y, 1e-9);
        assertTrue(s.contains(50, -30));
        // (80,10) lies inside the unrotated box but outside the turned one.
        assertFalse(s.contains(80, 10));

        Point2D p = new Point2D.Double();
        // Going from the centre straight up, the segment leaves through the turned top at y = -40.
        assertTrue(s.intersectSegment(50, 10, 50, -100, p));
        assertEquals(-40, p.getY(), 1e-9);
        // From outside, the nearer side is the one crossed
        assertTrue(s.intersectSegment(0, 10, 100, 10, p));
        assertEquals(40, p.getX(), 1e-9);
        // This segment ends at y = 0, still inside, so it never reaches the outline; intersectLine
        // extends it and meets the top at -40.
        assertFalse(s.intersectSegment(50, 10, 50, 0, p));
        assertTrue(s.intersectLine(50, 10, 50, 0, p));
        assertEquals(-40, p.getY(), 1e-9);

        s.setPosition(200, 0);
        // The position moves the unrotated box to x 200..300 with centre 250, so the turned bounds
        // start at 250 - 10 = 240.
        assertEquals(240, s.getBounds().x, 1e-9);
    }

    @Test
    void theNameIsTheTextPensId() {
        BaseShape s = new BaseShape();
        s.setName("node");
        s.setTextColor(Color.blue);
        assertEquals("node", s.getTextPen().getId());
        // The test expects pen 3 to carry the text colour.
        assertEquals(Color.blue, s.getPen(3).getColor());
        assertEquals("node", s.getName());
    }
}
