/*
 * Pairs an id with a colour in two final fields, so a pen never changes and can be shared;
 * BaseShape replaces pens whole to recolour or rename. It is Serializable because BaseShape writes
 * its pens array.
 */
package app.shape;

import java.awt.Color;
import java.io.Serializable;

/**
 * A named colour. The id is what hyperlinks are matched by.
 */
public class Pen implements Serializable {

    private final String id;
    private final Color  color;

    public Pen(String id, Color color) {
        this.id    = id;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public Color getColor() {
        return color;
    }
}
