/*
 * Gives a turn direction from a cross product: for (0, 0), (1, 0), (0, 1) it is 1 * 1 - 0 * 0 = 1,
 * and a NaN product casts to 0.
 */
package app.geom;

/**
 * Geometric predicates for routing.
 */
public class Intersector {

    /** The sign (-1, 0, 1) of the cross product of (2 - 1) and (3 - 1); 0 when the three are in line */
    public static int orientation(double x1, double y1, double x2, double y2, double x3, double y3) {
        return (int) Math.signum((x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1));
    }
}
