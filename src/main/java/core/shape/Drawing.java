/*
 * Keeps shapes and links in two insertion-ordered lists and numbers each shape by its position.
 * Iterators are sized to the counts at the time they are created, and callers fetch items by index
 * through getShape and getLink. getBounds unions the bounds of the shapes and the links.
 */
package core.shape;

import app.shape.Link;
import app.shape.Shape;
import core.iterator.LinkIterator;
import core.iterator.ShapeIterator;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The shapes and links of a diagram, in the order they were added.
 */
public class Drawing {

    private final List<Shape> shapes = new ArrayList<>();
    private final List<Link>  links  = new ArrayList<>();

    /** The shape's index becomes its position in the drawing */
    public void addShape(Shape s) {
        // The index is taken from the size before the add, so the first shape gets 0 and each
        // index equals its list position.
        s.setIndex(shapes.size());
        shapes.add(s);
    }

    public void addLink(Link l) {
        links.add(l);
    }

    public Shape getShape(int index) {
        return shapes.get(index);
    }

    public Link getLink(int index) {
        return links.get(index);
    }

    public ShapeIterator getShapeIterator() {
        return new ShapeIterator(shapes.size());
    }

    public LinkIterator getLinkIterator() {
        return new LinkIterator(links.size());
    }

    /** Encloses every shape and link, or is empty when there are none */
    public Rectangle getBounds() {
        // Stays null until the first bounds arrive, which lets an empty drawing give an empty
        // rectangle instead of one anchored at some shape.
        Rectangle2D r = null;

        for (Shape s : shapes) {
            r = union(r, s.getBounds());
        }
        for (Link l : links) {
            r = union(r, l.getBounds());
        }
        // Rectangle2D.getBounds rounds outward to the smallest whole-number rectangle that
        // encloses the union.
        return r == null ? new Rectangle() : r.getBounds();
    }

    private static Rectangle2D union(Rectangle2D r, Rectangle2D b) {
        return r == null ? b : r.createUnion(b);
    }
}
