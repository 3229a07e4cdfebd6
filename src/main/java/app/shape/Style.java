/*
 * Holds immutable stroke and fill modes taken from NONE, SOLID and DASHED; BaseShape draws DASHED
 * only for the stroke, while any fill but NONE fills solid.
 */
package app.shape;

import java.io.Serializable;

/**
 * How the stroke and the fill of a shape are drawn.
 */
public class Style implements Serializable {

    public static final byte NONE   = 0;
    public static final byte SOLID  = 1;
    public static final byte DASHED = 2;

    private final byte stroke;
    private final byte fill;

    public Style(byte stroke, byte fill) {
        this.stroke = stroke;
        this.fill   = fill;
    }

    public byte getStroke() {
        return stroke;
    }

    public byte getFill() {
        return fill;
    }
}
