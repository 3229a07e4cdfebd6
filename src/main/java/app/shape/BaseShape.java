/*
 * Keeps a rectangle frame, a rotation in degrees about its centre and an anchor offset. All
 * geometry comes from a cached rotated outline, built lazily and dropped whenever the frame,
 * rotation or read state changes. Hit tests, bounds and border crossings go through that outline,
 * so they honour rotation, while the handle, label and anchor use the unturned frame. Colours live
 * in four immutable Pen slots, and the text pen's id doubles as the shape's name. Drawing runs
 * fill, stroke, then label under an opacity composite, and write and read stream the fields in one
 * fixed order behind a version byte.
 */
package app.shape;

import app.core.Context;
import app.core.Handle;
import app.io.FormatException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The plain shape: a rectangle frame, turned about its centre by the rotation.
 */
public class BaseShape extends Shape {

    /* Slots of the pens array */
    private static final int PEN    = 0;
    private static final int STROKE = 1;
    private static final int FILL   = 2;
    private static final int TEXT   = 3;

    /** Side of the resize handle that pointPosition tests */
    private static final double HANDLE_SIZE = 6;
    /**
     * Five units drawn, then five skipped, for DASHED strokes.
     */
    private static final float[] DASH = {5, 5};

    /**
     * The unturned frame; outline rotates it, while the handle and the label use it as is.
     */
    private double x, y, width, height;
    /* Degrees about the centre */
    private double rotation;
    /* Anchor offset from the centre */
    private double offsetX, offsetY;
    private double strokeWidth = 1;
    /**
     * Alpha for the whole shape, handed to AlphaComposite, which accepts only 0 to 1.
     */
    private double opacity = 1;
    private double dashOffset;
    /**
     * Bit set of Shape.HIDDEN and Shape.LOCKED.
     */
    private byte flags;
    private byte zOrder;
    private boolean visible = true;
    /**
     * Not copied by the copy constructor and not written by write.
     */
    private int index;
    /* The text pen's id is the name */
    private Pen[] pens = {new Pen("pen", Color.black), new Pen("stroke", Color.black),
            new Pen("fill", Color.white), new Pen("", Color.black)};
    /**
     * Both stroke and fill stay solid until setStyle is called.
     */
    private Style style = new Style(Style.SOLID, Style.SOLID);
    /**
     * Set by apply and shared by reference with copies.
     */
    private Context context;
    /* The turned frame, built on demand and dropped by invalidate */
    private Path2D outline;

    /** Constructs a new shape */
    public BaseShape() {
    }

    /** Copies t's own fields; a group's getters would answer for its child instead */
    public BaseShape(Shape t) {
        // Any other kind of shape leaves every field at its default. The pens array is cloned, so
        // replacing a slot on either shape leaves the other alone. The Pen and Style objects
        // themselves are shared, which their final fields allow, and outline stays null so the
        // copy builds its own.
        if (t instanceof BaseShape) {
            BaseShape b = (BaseShape) t;
            x = b.x;
            y = b.y;
            width = b.width;
            height = b.height;
            rotation = b.rotation;
            offsetX = b.offsetX;
            offsetY = b.offsetY;
            strokeWidth = b.strokeWidth;
            opacity = b.opacity;
            dashOffset = b.dashOffset;
            flags = b.flags;
            zOrder = b.zOrder;
            visible = b.visible;
            pens = b.pens.clone();
            style = b.style;
            context = b.context;
        }
    }

    /**
     * Returns a BaseShape even when t is another kind of shape; that copy then has default fields.
     */
    @Override
    public Shape duplicate(Shape t) {
        return new BaseShape(t);
    }

    @Override
    void apply(Context g) {
        context = g;
    }

    public Context getContext() {
        return context;
    }

    public void setZOrder(byte zOrder) {
        this.zOrder = zOrder;
    }

    public byte getZOrder() {
        return zOrder;
    }

    // pens and colours

    @Override
    public Pen getPen() {
        return pens[PEN];
    }

    @Override
    public void setPen(Pen newPen) {
        pens[PEN] = newPen;
    }

    @Override
    public void setStrokePen(Pen newStrokePen) {
        pens[STROKE] = newStrokePen;
    }

    @Override
    public void setFillPen(Pen newFillPen) {
        pens[FILL] = newFillPen;
    }

    @Override
    public Pen getTextPen() {
        return pens[TEXT];
    }

    @Override
    public Pen getPen(int index) {
        return pens[index];
    }

    @Override
    public int getPenCount() {
        return pens.length;
    }

    /* A colour change keeps the pen's id, so hyperlinks still find it */
    private void recolor(int slot, Color c) {
        pens[slot] = new Pen(pens[slot].getId(), c);
    }

    @Override
    public void setFillColor(Color newFillColor) {
        recolor(FILL, newFillColor);
    }

    @Override
    public Color getFillColor() {
        return pens[FILL].getColor();
    }

    @Override
    public void setStrokeColor(Color newStrokeColor) {
        recolor(STROKE, newStrokeColor);
    }

    @Override
    public Color getStrokeColor() {
        return pens[STROKE].getColor();
    }

    @Override
    public void setTextColor(Color newTextColor) {
        recolor(TEXT, newTextColor);
    }

    @Override
    public Color getTextColor() {
        return pens[TEXT].getColor();
    }

    @Override
    public void setName(String name) {
        // The name is stored as the text pen's id, so renaming makes a new pen with the old
        // colour, and getName reads the id back.
        pens[TEXT] = new Pen(name, pens[TEXT].getColor());
    }

    @Override
    public String getName() {
        return pens[TEXT].getId();
    }

    // how it is drawn

    @Override
    public void setStyle(Style newStyle) {
        style = newStyle;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    @Override
    public void setDashOffset(double dashOffset) {
        this.dashOffset = dashOffset;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    // flags

    @Override
    public void setFlags(byte flags) {
        this.flags = flags;
    }

    @Override
    public byte getFlags() {
        return flags;
    }

    /**
     * Works in int and casts back to byte: with flags 1, setting LOCKED gives 1 | 2 = 3, then
     * clearing HIDDEN gives 3 & ~1 = 2.
     */
    @Override
    public void setFlag(byte flag, boolean value) {
        flags = (byte) (value ? flags | flag : flags & ~flag);
    }

    @Override
    public void setHidden(boolean hidden) {
        setFlag(HIDDEN, hidden);
    }

    @Override
    public boolean isHidden() {
        return (flags & HIDDEN) != 0;
    }

    @Override
    public void setLocked(boolean locked) {
        setFlag(LOCKED, locked);
    }

    @Override
    public boolean isLocked() {
        return (flags & LOCKED) != 0;
    }

    // frame

    private void frame(double x, double y, double w, double h) {
        // Every frame setter funnels through here, so the cached outline is always dropped after a
        // move or a resize.
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        invalidate();
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setPosition(double x, double y) {
        frame(x, y, width, height);
    }

    /**
     * Moves by the given amounts rather than to them: (20, 20) with (5, -5) becomes (25, 15).
     */
    @Override
    public void setLocation(double offsetx, double offsety) {
        frame(x + offsetx, y + offsety, width, height);
    }

    /**
     * The parameter shadows the field, so the new width reaches frame while the height stays;
     * setHeight and setSize work the same way.
     */
    @Override
    public void setWidth(double width) {
        frame(x, y, width, height);
    }

    @Override
    public void setHeight(double height) {
        frame(x, y, width, height);
    }

    @Override
    public void setSize(double width, double height) {
        frame(x, y, width, height);
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        frame(x, y, w, h);
    }

    @Override
    public void setBounds(Rectangle2D r) {
        frame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    @Override
    public void setFrame(Rectangle2D r) {
        frame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    @Override
    public void setRotation(double rotation) {
        this.rotation = rotation;
        invalidate();
    }

    /**
     * Lines up the unturned frame with r on one axis and keeps the size: for ALIGN_CENTER with r
     * from x 0 to 200 and width 120, x becomes 100 - 60 = 40. An unknown mode changes nothing.
     */
    @Override
    public void setBoundsAligned(Rectangle2D r, byte mode) {
        switch (mode) {
            case ALIGN_LEFT:
                frame(r.getX(), y, width, height);
                break;
            case ALIGN_CENTER:
                frame(r.getCenterX() - width / 2, y, width, height);
                break;
            case ALIGN_RIGHT:
                frame(r.getMaxX() - width, y, width, height);
                break;
            case ALIGN_TOP:
                frame(x, r.getY(), width, height);
                break;
            case ALIGN_MIDDLE:
                frame(x, r.getCenterY() - height / 2, width, height);
                break;
            case ALIGN_BOTTOM:
                frame(x, r.getMaxY() - height, width, height);
                break;
            default:
                break;
        }
    }

    /**
     * The outline does not depend on the offset, so no invalidate is needed.
     */
    @Override
    public void setOffset(double offsetx, double offsety) {
        offsetX = offsetx;
        offsetY = offsety;
    }

    /**
     * Frame centre plus offset, ignoring rotation: x 20, width 120 and offset 0 give 80.
     */
    @Override
    public double getAnchorX() {
        return x + width / 2 + offsetX;
    }

    @Override
    public double getAnchorY() {
        return y + height / 2 + offsetY;
    }

    /**
     * Sits on the unturned bottom-right corner, so on a rotated shape it can lie off the drawn
     * outline.
     */
    @Override
    public Handle getHandle(double d) {
        return new Handle(x + width, y + height, d);
    }

    // outline and hit tests

    @Override
    public void invalidate() {
        // Only drops the cache; the next outline() call rebuilds it.
        outline = null;
    }

    /**
     * Builds the frame rectangle turned by rotation degrees about its centre and keeps it until
     * invalidate; every hit test, bound and drawing call reads it through here.
     */
    private Path2D outline() {
        if (outline == null) {
            outline = new Path2D.Double(new Rectangle2D.Double(x, y, width, height),
                    AffineTransform.getRotateInstance(Math.toRadians(rotation), x + width / 2, y + height / 2));
        }
        return outline;
    }

    /**
     * Bounds of the turned outline, so a 120 by 60 frame at 90 degrees gives 60 by 120 about the
     * same centre.
     */
    @Override
    public Rectangle2D.Double getBounds() {
        Rectangle2D b = outline().getBounds2D();
        return new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    /**
     * Tests against the turned outline, not the frame fields; intersects and containsRect do the
     * same.
     */
    @Override
    public boolean contains(double x, double y) {
        return outline().contains(x, y);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return outline().intersects(x, y, w, h);
    }

    @Override
    public boolean containsRect(double x, double y, double w, double h) {
        return outline().contains(x, y, w, h);
    }

    /**
     * The handle is tested first, so a point in its square wins even where it also lies inside the
     * outline; with frame (20, 20, 120, 60) the square spans 137 to 143 by 77 to 83.
     */
    @Override
    public byte pointPosition(double px, double py) {
        if (getHandle(HANDLE_SIZE).contains(px, py)) {
            return HANDLE;
        }
        return contains(px, py) ? INSIDE : OUTSIDE;
    }

    @Override
    public boolean intersectSegment(double rx, double ry, double rx0, double ry0, Point2D intersection) {
        return crossBorder(rx, ry, rx0, ry0, intersection, false);
    }

    /**
     * Same as intersectSegment, but with no upper limit on t.
     */
    @Override
    public boolean intersectLine(double rx, double ry, double rx0, double ry0, Point2D intersection) {
        return crossBorder(rx, ry, rx0, ry0, intersection, true);
    }

    /**
     * Sets p to where the line from (x1, y1) towards (x2, y2) crosses the outline nearest (x1, y1).
     * A segment stops at (x2, y2); a ray goes on.
     */
    private boolean crossBorder(double x1, double y1, double x2, double y2, Point2D p, boolean ray) {
        double[] c = new double[6];
        // The line is (x1, y1) + t (dx, dy), with t = 0 at the start and t = 1 at (x2, y2).
        double dx = x2 - x1;
        double dy = y2 - y1;
        // Smallest t found so far; if it stays at MAX_VALUE there was no crossing and p is left
        // untouched.
        double best = Double.MAX_VALUE;
        double sx = 0, sy = 0, px = 0, py = 0;

        for (PathIterator it = outline().getPathIterator(null); !it.isDone(); it.next()) {
            // The outline has only straight edges, so c[0], c[1] is each segment's end point;
            // currentSegment writes no point for a close, which is why the close case uses the
            // saved start.
            int type = it.currentSegment(c);
            // a close runs back to the start of the outline
            double qx = type == PathIterator.SEG_CLOSE ? sx : c[0];
            double qy = type == PathIterator.SEG_CLOSE ? sy : c[1];

            if (type == PathIterator.SEG_MOVETO) {
                sx = qx;
                sy = qy;
            } else {
                // t runs along the line, u along the edge from (px, py) to (qx, qy)
                double ex = qx - px;
                double ey = qy - py;
                // Cross product of the line and edge directions; zero means they are parallel and
                // the edge is skipped.
                double den = dx * ey - dy * ex;
                if (den != 0) {
                    double t = ((px - x1) * ey - (py - y1) * ex) / den;
                    double u = ((px - x1) * dy - (py - y1) * dx) / den;
                    // Keeps only hits on the edge and ahead of the start: from the centre (80, 50)
                    // of frame (20, 20, 120, 60) towards (320, 50), the right edge gives t = (140
                    // - 80) / 240 = 0.25 and p = (140, 50).
                    if (t >= 0 && (ray || t <= 1) && u >= 0 && u <= 1 && t < best) {
                        best = t;
                        p.setLocation(x1 + t * dx, y1 + t * dy);
                    }
                }
            }
            // The current end becomes the next edge's start, after a move as well.
            px = qx;
            py = qy;
        }
        return best != Double.MAX_VALUE;
    }

    // drawing

    @Override
    protected void drawShape(Graphics2D g) {
        // Saves the composite so the opacity does not carry into later drawing; the fill, stroke,
        // label order leaves the name on top.
        Composite old = g.getComposite();

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity));
        drawFill(g, style.getFill());
        drawStroke(g, style.getStroke());
        drawLabel(g);
        g.setComposite(old);
    }

    @Override
    public void drawFill(Graphics2D g, byte style) {
        // Any fill mode but NONE fills solid in the fill pen's colour.
        if (style != Style.NONE) {
            g.setColor(pens[FILL].getColor());
            g.fill(outline());
        }
    }

    @Override
    public void drawStroke(Graphics2D g, byte style) {
        if (style == Style.NONE) {
            return;
        }
        float w = (float) strokeWidth;
        // DASHED starts the five-on, five-off pattern at dashOffset with butt caps and miter limit
        // 10; any other mode but NONE is a plain stroke. The stroke and the colour stay set on g
        // afterwards.
        g.setStroke(style == Style.DASHED
                ? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, DASH, (float) dashOffset)
                : new BasicStroke(w));
        g.setColor(pens[STROKE].getColor());
        g.draw(outline());
    }

    /** Writes the name centred in the frame; an empty name writes nothing */
    @Override
    public void drawLabel(Graphics2D g) {
        String name = pens[TEXT].getId();

        // The id can be null, as after setName(null).
        if (name != null && !name.isEmpty()) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(pens[TEXT].getColor());
            // Centres on the unturned frame: the baseline is y + (height + ascent - descent) / 2,
            // so height 60, ascent 12 and descent 3 give y + 34.5.
            g.drawString(name, (float) (x + (width - fm.stringWidth(name)) / 2),
                    (float) (y + (height + fm.getAscent() - fm.getDescent()) / 2));
        }
    }

    @Override
    public void drawOutline(Graphics2D g) {
        g.setColor(pens[PEN].getColor());
        g.draw(outline());
    }

    @Override
    public void drawHandles(Graphics2D g) {
        g.setColor(pens[PEN].getColor());
        g.fill(getHandle(HANDLE_SIZE));
    }

    /** A small cross at the anchor */
    @Override
    public void drawGuides(Graphics2D g) {
        // Each arm reaches 3 units either way from the anchor, offset included.
        double ax = getAnchorX();
        double ay = getAnchorY();

        g.setColor(pens[PEN].getColor());
        g.draw(new Line2D.Double(ax - 3, ay, ax + 3, ay));
        g.draw(new Line2D.Double(ax, ay - 3, ax, ay + 3));
    }

    // Input/Output

    @Override
    public void write(ObjectOutputStream s) throws IOException {
        // Version 0 goes first, then the fields in the exact order read takes them back; index and
        // context are not written.
        s.writeByte(0); // version
        s.writeDouble(x);
        s.writeDouble(y);
        s.writeDouble(width);
        s.writeDouble(height);
        s.writeDouble(rotation);
        s.writeDouble(offsetX);
        s.writeDouble(offsetY);
        s.writeDouble(strokeWidth);
        s.writeDouble(opacity);
        s.writeDouble(dashOffset);
        s.writeByte(flags);
        s.writeByte(zOrder);
        s.writeBoolean(visible);
        s.writeObject(pens);
        s.writeObject(style);
    }

    @Override
    public void read(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Checks the version before any field, so an unknown version leaves the shape unchanged.
        byte v = s.readByte();
        if (v != 0) throw new FormatException((byte) 0, v);
        x = s.readDouble();
        y = s.readDouble();
        width = s.readDouble();
        height = s.readDouble();
        rotation = s.readDouble();
        offsetX = s.readDouble();
        offsetY = s.readDouble();
        strokeWidth = s.readDouble();
        opacity = s.readDouble();
        dashOffset = s.readDouble();
        flags = s.readByte();
        zOrder = s.readByte();
        visible = s.readBoolean();
        pens = (Pen[]) s.readObject();
        style = (Style) s.readObject();
        // The frame and the rotation were just replaced, so the old outline is dropped.
        invalidate();
    }
}
