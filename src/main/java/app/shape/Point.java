/*
 * Gives contour points their own type, so Link.getPoint can cast node values back.
 */
package app.shape;

import java.awt.geom.Point2D;

/**
 * A point of a link's contour.
 */
public class Point extends Point2D.Double {

    public Point(double x, double y) {
        super(x, y);
    }
}
