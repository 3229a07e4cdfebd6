/*
 * Holds an ordered list of child shapes and makes the group act for one chosen child. Every
 * property, geometry, hit-test and drawing call goes to the selected child when there is one, and
 * to the group's own inherited state otherwise. setSelected changes the selection everywhere
 * except the no-argument constructor, and it also pushes the group's context to itself and to that
 * child. Copying deep-copies the children through copy and points the selection at the matching
 * copy. write and read store each child with its encoded class name, and store the selection as a
 * list index.
 */
package app.shape;

import app.core.Context;
import app.core.Handle;
import app.io.ClassNames;
import app.io.FormatException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A shape that groups child shapes and delegates its
 * properties to the selected child
 */
public class GroupShape extends BaseShape {

    /* Child shapes contained in this group */
    private List children = new ArrayList();
    /* Currently selected shape */
    private Shape selected;

    /** Constructs a new shape */
    public GroupShape() {
        super();
        // The field initializer already created a list. This starts the group with no children and
        // no selection, so every delegating method falls back to the inherited state.
        children = new ArrayList();
        selected = null;
    }

    /** Copy constructor, duplicates the children of a group */
    public GroupShape(Shape t) {
        // super(t) copies the base state first. Only a GroupShape source has its children
        // deep-copied through copy, so any other shape yields an empty group with no selection.
        super(t);
        children = new ArrayList();
        if (t instanceof GroupShape) {
            GroupShape g = (GroupShape) t;
            for (int i = 0; i < g.getChildCount(); i++) {
                Shape s = g.getChild(i);
                Shape d = s.copy();
                children.add(d);
                // Identity comparison finds the source's selected child. Its copy is selected, so
                // the new group delegates to its own child rather than to the source's child, and
                // setSelected also applies the context.
                if (s == g.getSelected()) {
                    setSelected(d);
                }
            }
        }
    }

    private void copyChildren(GroupShape g) {
        // copy all children of g
        for (int i = 0; i < g.getChildCount(); i++) {
            Shape s = g.getChild(i);
            Shape d = s.copy();
            children.add(d);

            if (s == g.getSelected()) {
                setSelected(d);
            }
        }
    }

    /** Creates a group copied from the given shape */
    @Override
    public Shape duplicate(Shape t) {
        // Goes through the copy constructor, so a group t gets its children deep-copied and any
        // other shape gives an empty group.
        return new GroupShape(t);
    }

    public void addChild(Shape t) {
        // The list accepts null and duplicate entries, and adding a child does not change the
        // selection.
        children.add(t);
    }

    public void removeChild(Shape t) {
        // List.remove drops only the first equal entry. The selection is left as it is, even when
        // the removed entry was the selected child.
        children.remove(t);
    }

    public int getChildCount() {
        return children.size();
    }

    public Shape getChild(int index) {
        // The list is raw, so the element is cast. An index outside 0 to count-1 throws
        // IndexOutOfBoundsException from the list.
        return (Shape) children.get(index);
    }

    public void setChild(int index, Shape t) {
        // Replaces the entry in place. If the replaced entry was selected, selected keeps
        // referring to the old shape.
        children.set(index, t);
    }

    public Shape getSelected() {
        return selected;
    }

    public void setSelected(Shape t) {
        // Passing null or the group itself clears the selection. Selecting the group itself would
        // make every delegating method call back into the group and recurse without end.
        if (t != this && t != null)
            this.selected = t;
        else {
            this.selected = null;
        }
        // Reapplied after every change, so both the group and the newly selected child receive the
        // group's current context.
        apply(getContext());
    }

    // delegate all properties to the selected shape

    @Override
    void apply(Context g) {
        // The group's own state receives the context first and the selected child second. With no
        // selection, only the group is updated.
        super.apply(g);
        if (selected != null) {
            selected.apply(g);
        }
    }

    /**
     * Every accessor pair below follows one rule: with a selection, the value is written to and
     * read from the child, and the group's own field stays untouched. For example, setting red
     * while child A is selected and then calling setSelected(null) makes getFillColor return the
     * group's own colour, not red.
     */
    @Override
    public void setFillColor(Color newFillColor) {
        if (selected == null) {
            super.setFillColor(newFillColor);
        } else {
            selected.setFillColor(newFillColor);
        }
    }

    @Override
    public Color getFillColor() {
        return selected == null ? super.getFillColor() : selected.getFillColor();
    }

    @Override
    public void setStrokeColor(Color newStrokeColor) {
        if (selected == null) {
            super.setStrokeColor(newStrokeColor);
        } else {
            selected.setStrokeColor(newStrokeColor);
        }
    }

    @Override
    public Color getStrokeColor() {
        return selected == null ? super.getStrokeColor() : selected.getStrokeColor();
    }

    @Override
    public void setTextColor(Color newTextColor) {
        if (selected == null) {
            super.setTextColor(newTextColor);
        } else {
            selected.setTextColor(newTextColor);
        }
    }

    @Override
    public Color getTextColor() {
        return selected == null ? super.getTextColor() : selected.getTextColor();
    }

    @Override
    public void setStyle(Style newStyle) {
        if (selected == null) {
            super.setStyle(newStyle);
        } else {
            selected.setStyle(newStyle);
        }
    }

    @Override
    public Style getStyle() {
        return selected == null ? super.getStyle() : selected.getStyle();
    }

    @Override
    public void setVisible(boolean visible) {
        if (selected == null) {
            super.setVisible(visible);
        } else {
            selected.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible() {
        return selected == null ? super.isVisible() : selected.isVisible();
    }

    @Override
    public void setZOrder(byte zOrder) {
        // Unlike the other setters, this tests for BaseShape, because z order is set through
        // BaseShape. A selected child of another Shape type, like having no selection, changes the
        // group's own z order instead.
        if (selected instanceof BaseShape) {
            ((BaseShape) selected).setZOrder(zOrder);
        } else {
            super.setZOrder(zOrder);
        }
    }

    @Override
    public byte getZOrder() {
        // Mirrors setZOrder, so the value is read from the same place the setter wrote it.
        if (selected instanceof BaseShape) {
            return ((BaseShape) selected).getZOrder();
        } else {
            return super.getZOrder();
        }
    }

    @Override
    public void setName(String name) {
        if (selected == null) {
            super.setName(name);
        } else {
            selected.setName(name);
        }
    }

    @Override
    public String getName() {
        return selected == null ? super.getName() : selected.getName();
    }

    // delegate shape drawing properties
    @Override
    public Pen getPen() {
        return selected == null ? super.getPen() : selected.getPen();
    }

    @Override
    public void setPen(Pen newPen) {
        if (selected == null) {
            super.setPen(newPen);
        } else {
            selected.setPen(newPen);
        }
    }

    @Override
    public void setFillPen(Pen newFillPen) {
        if (selected == null) {
            super.setFillPen(newFillPen);
        } else {
            selected.setFillPen(newFillPen);
        }
    }

    @Override
    public void setStrokePen(Pen newStrokePen) {
        if (selected == null) {
            super.setStrokePen(newStrokePen);
        } else {
            selected.setStrokePen(newStrokePen);
        }
    }

    @Override
    public Pen getTextPen() {
        return selected == null ? super.getTextPen() : selected.getTextPen();
    }

    @Override
    public Pen getPen(int index) {
        // The index is passed through unchanged. Its valid range is whatever the answering shape's
        // getPen(int) accepts.
        return selected == null ? super.getPen(index) : selected.getPen(index);
    }

    @Override
    public int getIndex() {
        return selected == null ? super.getIndex() : selected.getIndex();
    }

    // delegate changes to the selected shape
    @Override
    public double getAnchorX() {
        return selected == null ? super.getAnchorX() : selected.getAnchorX();
    }

    @Override
    public double getAnchorY() {
        return selected == null ? super.getAnchorY() : selected.getAnchorY();
    }

    @Override
    public void setLocation(double offsetx, double offsety) {
        if (selected == null) {
            super.setLocation(offsetx, offsety);
        } else {
            selected.setLocation(offsetx, offsety);
        }
    }

    @Override
    public void setWidth(double width) {
        if (selected == null) {
            super.setWidth(width);
        } else {
            selected.setWidth(width);
        }
    }

    @Override
    public void setHeight(double height) {
        if (selected == null) {
            super.setHeight(height);
        } else {
            selected.setHeight(height);
        }
    }

    @Override
    public double getWidth() {
        return selected == null ? super.getWidth() : selected.getWidth();
    }

    @Override
    public double getHeight() {
        return selected == null ? super.getHeight() : selected.getHeight();
    }

    @Override
    public void setSize(double width, double height) {
        if (selected == null) {
            super.setSize(width, height);
        } else {
            selected.setSize(width, height);
        }
    }

    @Override
    public void setStrokeWidth(double strokeWidth) {
        if (selected == null) {
            super.setStrokeWidth(strokeWidth);
        } else {
            selected.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setRotation(double rotation) {
        if (selected == null) {
            super.setRotation(rotation);
        } else {
            selected.setRotation(rotation);
        }
    }

    @Override
    public void setPosition(double x, double y) {
        if (selected == null) {
            super.setPosition(x, y);
        } else {
            selected.setPosition(x, y);
        }
    }

    @Override
    public double getX() {
        return selected == null ? super.getX() : selected.getX();
    }

    @Override
    public double getY() {
        return selected == null ? super.getY() : selected.getY();
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        if (selected == null) {
            super.setBounds(x, y, w, h);
        } else {
            selected.setBounds(x, y, w, h);
        }
    }

    @Override
    public void setFrame(Rectangle2D r) {
        if (selected == null) {
            super.setFrame(r);
        } else {
            selected.setFrame(r);
        }
    }

    @Override
    public void setOffset(double offsetx, double offsety) {
        if (selected == null) {
            super.setOffset(offsetx, offsety);
        } else {
            selected.setOffset(offsetx, offsety);
        }
    }

    @Override
    public void setOpacity(double opacity) {
        if (selected == null) {
            super.setOpacity(opacity);
        } else {
            selected.setOpacity(opacity);
        }
    }

    @Override
    public void setDashOffset(double dashOffset) {
        if (selected == null) {
            super.setDashOffset(dashOffset);
        } else {
            selected.setDashOffset(dashOffset);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        if (selected == null) {
            super.setHidden(hidden);
        } else {
            selected.setHidden(hidden);
        }
    }

    @Override
    public boolean isHidden() {
        return selected == null ? super.isHidden() : selected.isHidden();
    }

    @Override
    public void setFlags(byte flags) {
        if (selected == null) {
            super.setFlags(flags);
        } else {
            selected.setFlags(flags);
        }
    }

    @Override
    public byte getFlags() {
        return selected == null ? super.getFlags() : selected.getFlags();
    }

    @Override
    public void setFlag(byte flag, boolean value) {
        if (selected == null) {
            super.setFlag(flag, value);
        } else {
            selected.setFlag(flag, value);
        }
    }

    @Override
    public void setLocked(boolean locked) {
        if (selected == null) {
            super.setLocked(locked);
        } else {
            selected.setLocked(locked);
        }
    }

    @Override
    public boolean isLocked() {
        return selected == null ? super.isLocked() : selected.isLocked();
    }

    /**
     * Bounds, hit tests and intersections all answer for the selected child alone. A point over an
     * unselected child is therefore not reported as contained while another child is selected.
     */
    @Override
    public Rectangle2D.Double getBounds() {
        return selected == null ? super.getBounds() : selected.getBounds();
    }

    @Override
    public byte pointPosition(double px, double py) {
        return selected == null ? super.pointPosition(px, py) : selected.pointPosition(px, py);
    }

    @Override
    public boolean intersectLine(double rx, double ry, double rx0, double ry0, Point2D intersection) {
        return selected == null ? super.intersectLine(rx, ry, rx0, ry0, intersection) : selected.intersectLine(rx, ry, rx0, ry0, intersection);
    }

    @Override
    public boolean intersectSegment(double rx, double ry, double rx0, double ry0, Point2D intersection) {
        return selected == null ? super.intersectSegment(rx, ry, rx0, ry0, intersection) : selected.intersectSegment(rx, ry, rx0, ry0, intersection);
    }

    @Override
    public void setBoundsAligned(Rectangle2D r, byte mode) {
        if (selected == null) {
            super.setBoundsAligned(r, mode);
        } else {
            selected.setBoundsAligned(r, mode);
        }
    }

    @Override
    public void setBounds(Rectangle2D r) {
        if (selected == null) {
            super.setBounds(r);
        } else {
            selected.setBounds(r);
        }
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return selected == null ? super.intersects(x, y, w, h) : selected.intersects(x, y, w, h);
    }

    @Override
    public boolean contains(double x, double y) {
        return selected == null ? super.contains(x, y) : selected.contains(x, y);
    }

    @Override
    public boolean containsRect(double x, double y, double w, double h) {
        return selected == null ? super.containsRect(x, y, w, h) : selected.containsRect(x, y, w, h);
    }

    @Override
    public Handle getHandle(double d) {
        return selected == null ? super.getHandle(d) : selected.getHandle(d);
    }

    /**
     * Renders only the selected child, or the group's own shape when nothing is selected. The
     * other children are not drawn by this method.
     */
    @Override
    protected void drawShape(Graphics2D g) {
        if (selected == null) {
            super.drawShape(g);
        } else {
            selected.drawShape(g);
        }
    }

    @Override
    public void drawOutline(Graphics2D g) {
        if (selected == null) {
            super.drawOutline(g);
        } else {
            selected.drawOutline(g);
        }
    }

    @Override
    public void drawStroke(Graphics2D g, byte style) {
        if (selected == null) {
            super.drawStroke(g, style);
        } else {
            selected.drawStroke(g, style);
        }
    }

    @Override
    public void drawFill(Graphics2D g, byte style) {
        if (selected == null) {
            super.drawFill(g, style);
        } else {
            selected.drawFill(g, style);
        }
    }

    @Override
    public void drawLabel(Graphics2D g) {
        if (selected == null) {
            super.drawLabel(g);
        } else {
            selected.drawLabel(g);
        }
    }

    @Override
    public void drawHandles(Graphics2D g) {
        if (selected == null) {
            super.drawHandles(g);
        } else {
            selected.drawHandles(g);
        }
    }

    @Override
    public void drawGuides(Graphics2D g) {
        if (selected == null) {
            super.drawGuides(g);
        } else {
            selected.drawGuides(g);
        }
    }

    @Override
    public void invalidate() {
        if (selected == null) {
            super.invalidate();
        } else {
            selected.invalidate();
        }
    }

    // Input/Output

    @Override
    public void write(ObjectOutputStream s) throws IOException {
        // Stream layout: a version byte of 0, then the base state, then the child count. Each
        // child follows as its encoded class name written as an object plus its own data, and the
        // selected index comes last.
        s.writeByte(0); // version

        super.write(s);

        s.writeInt(children.size());
        // Stays -1 when nothing is selected, or when selected is not one of the children, because
        // matching is by identity.
        int selectedIndex = -1; // none selected
        for (int i = 0; i < children.size(); i++) {
            Shape c = (Shape) children.get(i);
            // The class name is written before the data, so read can create the right type before
            // the child reads its own fields.
            s.writeObject(ClassNames.encode(c.getClass().getName()));
            c.write(s);
            if (c == selected) {
                selectedIndex = i;
            }
        }
        s.writeInt(selectedIndex);
    }

    @Override
    public void read(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Only version 0 is accepted. Any other byte raises FormatException carrying the expected
        // and the found values.
        byte v = s.readByte();
        if (v != 0) throw new FormatException((byte) 0, v);
        super.read(s);

        int n = s.readInt();
        for (int i = 0; i < n; i++) {
            try {
                String name = ClassNames.decode((String) s.readObject());
                // The class is loaded without running its static initializers. It is checked to be
                // a Shape before an instance is made, so a stream naming any other class fails
                // with IOException.
                Class cls = Class.forName(name, false, GroupShape.class.getClassLoader());
                if (!Shape.class.isAssignableFrom(cls)) {
                    throw new IOException("Not a shape class: " + name);
                }
                // newInstance needs an accessible no-argument constructor. Its failures are
                // rethrown below as IOException with the same message.
                Shape c = (Shape) cls.newInstance();
                // The child holds the group's context while it reads its data. apply(null) clears
                // that context again before the child joins the group.
                c.apply(getContext());
                c.read(s);
                c.apply(null);
                addChild(c);
            } catch (InstantiationException t) {
                throw new IOException(t.getMessage());
            } catch (IllegalAccessException t) {
                throw new IOException(t.getMessage());
            }
        }
        int selectedIndex = s.readInt();
        // A negative index means no selection. A non-negative index is resolved only after all
        // children have been added, so it is a list position, and setSelected reapplies the
        // context.
        setSelected(selectedIndex < 0 ? null : getChild(selectedIndex));
    }
}
