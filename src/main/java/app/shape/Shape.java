/*
 * Declares the full contract of a drawing shape and adds two concrete methods over it. copy asks
 * the subclass's duplicate for a copy of this shape. draw calls drawShape only when the shape is
 * both visible and not hidden. Visibility and the HIDDEN flag are kept apart, so either one alone
 * suppresses drawing. Because apply is package-private and abstract, only classes in app.shape can
 * be concrete shapes.
 */
package app.shape;

import app.core.Context;
import app.core.Handle;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A shape of a drawing: the type every caller holds.
 */
public abstract class Shape {

    /* Results of pointPosition */
    public static final byte OUTSIDE = 0;
    public static final byte INSIDE  = 1;
    public static final byte HANDLE  = 2;

    /* Bits of the flags byte */
    public static final byte HIDDEN = 1;
    public static final byte LOCKED = 2;

    /* Modes of setBoundsAligned */
    public static final byte ALIGN_LEFT   = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT  = 2;
    public static final byte ALIGN_TOP    = 3;
    public static final byte ALIGN_MIDDLE = 4;
    public static final byte ALIGN_BOTTOM = 5;

    /** Returns a copy of this shape, of its own class */
    public Shape copy() {
        return duplicate(this);
    }

    /** Draws the shape unless it is invisible or hidden */
    public void draw(Graphics2D g) {
        if (isVisible() && !isHidden()) {
            drawShape(g);
        }
    }

    /**
     * Implementations build the copy from t; BaseShape copies t's fields only when t is a
     * BaseShape.
     */
    public abstract Shape duplicate(Shape t);

    abstract void apply(Context g);

    public abstract void setFillColor(Color newFillColor);

    public abstract Color getFillColor();

    public abstract void setStrokeColor(Color newStrokeColor);

    public abstract Color getStrokeColor();

    public abstract void setTextColor(Color newTextColor);

    public abstract Color getTextColor();

    public abstract void setStyle(Style newStyle);

    public abstract Style getStyle();

    public abstract void setVisible(boolean visible);

    public abstract boolean isVisible();

    public abstract void setName(String name);

    public abstract String getName();

    public abstract Pen getPen();

    public abstract void setPen(Pen newPen);

    public abstract void setFillPen(Pen newFillPen);

    public abstract void setStrokePen(Pen newStrokePen);

    public abstract Pen getTextPen();

    /**
     * Indexes the pens array; BaseShape's slots are 0 to 3, and any other index throws.
     */
    public abstract Pen getPen(int index);

    public abstract int getPenCount();

    public abstract int getIndex();

    public abstract void setIndex(int index);

    public abstract double getAnchorX();

    public abstract double getAnchorY();

    /**
     * In BaseShape this moves the frame by the offsets rather than to them.
     */
    public abstract void setLocation(double offsetx, double offsety);

    public abstract void setWidth(double width);

    public abstract void setHeight(double height);

    public abstract double getWidth();

    public abstract double getHeight();

    public abstract void setSize(double width, double height);

    public abstract void setStrokeWidth(double strokeWidth);

    public abstract void setRotation(double rotation);

    public abstract void setPosition(double x, double y);

    public abstract double getX();

    public abstract double getY();

    public abstract void setBounds(double x, double y, double w, double h);

    public abstract void setFrame(Rectangle2D r);

    public abstract void setOffset(double offsetx, double offsety);

    public abstract void setOpacity(double opacity);

    public abstract void setDashOffset(double dashOffset);

    public abstract void setHidden(boolean hidden);

    public abstract boolean isHidden();

    public abstract void setFlags(byte flags);

    public abstract byte getFlags();

    /**
     * Sets or clears the given bits of the flags and leaves the rest.
     */
    public abstract void setFlag(byte flag, boolean value);

    public abstract void setLocked(boolean locked);

    public abstract boolean isLocked();

    public abstract Rectangle2D.Double getBounds();

    /**
     * Answers OUTSIDE, INSIDE or HANDLE; BaseShape tests the handle first.
     */
    public abstract byte pointPosition(double px, double py);

    /**
     * Same as intersectSegment, except that the line runs on past its second point.
     */
    public abstract boolean intersectLine(double rx, double ry, double rx0, double ry0, Point2D intersection);

    public abstract boolean intersectSegment(double rx, double ry, double rx0, double ry0, Point2D intersection);

    /**
     * Moves along one axis to line up with r, chosen by an ALIGN constant, keeping the size; in
     * BaseShape other modes do nothing.
     */
    public abstract void setBoundsAligned(Rectangle2D r, byte mode);

    public abstract void setBounds(Rectangle2D r);

    public abstract boolean intersects(double x, double y, double w, double h);

    public abstract boolean contains(double x, double y);

    public abstract boolean containsRect(double x, double y, double w, double h);

    /**
     * d is the handle's side length.
     */
    public abstract Handle getHandle(double d);

    protected abstract void drawShape(Graphics2D g);

    public abstract void drawOutline(Graphics2D g);

    public abstract void drawStroke(Graphics2D g, byte style);

    public abstract void drawFill(Graphics2D g, byte style);

    public abstract void drawLabel(Graphics2D g);

    public abstract void drawHandles(Graphics2D g);

    public abstract void drawGuides(Graphics2D g);

    /**
     * Drops cached geometry; BaseShape calls it after every frame or rotation change and after
     * read.
     */
    public abstract void invalidate();

    /**
     * write and read must handle the same fields in the same order, led by a version byte.
     */
    public abstract void write(ObjectOutputStream s) throws IOException;

    public abstract void read(ObjectInputStream s) throws IOException, ClassNotFoundException;
}
