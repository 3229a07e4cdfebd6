/*
 * Turns a centre and a side length into a square: centre (140, 80) with size 6 spans x 137 to 143
 * and y 77 to 83.
 */
package app.core;

import java.awt.geom.Rectangle2D;

/**
 * A square grip of a shape, centred on the point it moves.
 */
public class Handle extends Rectangle2D.Double {

    public Handle(double cx, double cy, double size) {
        super(cx - size / 2, cy - size / 2, size, size);
    }
}
