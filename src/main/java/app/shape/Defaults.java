/*
 * Provides one eagerly created instance whose scratch point every caller shares, so a value left
 * in it lasts only until the next routing call writes it.
 */
package app.shape;

import java.awt.geom.Point2D;

/**
 * Shared objects of the shape package.
 */
class Defaults {

    private static final Defaults INSTANCE = new Defaults();

    /** Scratch point for routing, so each call need not allocate one */
    final Point2D.Double scratch = new Point2D.Double();

    static Defaults getInstance() {
        return INSTANCE;
    }
}
