/*
 * Forwards each query to the shape it is given and keeps no state, so its answers follow the
 * shape's current frame and offset; Link holds one for each end.
 */
package app.shape;

import java.awt.geom.Point2D;

/**
 * Where a link attaches to a shape: the shape's anchor point, clipped at its border.
 */
class Anchor {

    double getX(Shape shape) {
        return shape.getAnchorX();
    }

    double getY(Shape shape) {
        return shape.getAnchorY();
    }

    boolean intersect(Shape shape, double x1, double y1, double x2, double y2, Point2D p) {
        return shape.intersectSegment(x1, y1, x2, y2, p);
    }
}
