/*
 * Joins a start and an end shape through the points held in its contour, with labelled parts and a
 * curve-step count. The path is never stored. buildPath makes a new one from the current shapes
 * and points on each call and hands loops and ordinary links to PathUtils. Both draw and getBounds
 * go through buildPath. Each end has its own Anchor, which reads that shape's anchor point and
 * border.
 */
package app.shape;

import app.core.Node2;
import core.shape.LinkPart;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection from a start shape to an end shape through the points of its contour.
 */
public class Link {

    private final Shape  start;
    private final Shape  end;
    private final Anchor startAnchor = new Anchor();
    private final Anchor endAnchor   = new Anchor();
    /* The points between the shapes; PathUtils walks it directly */
    Contour contour = new Contour();
    /**
     * Stays 0 unless set.
     */
    private int curveSteps;
    private final List<LinkPart> parts = new ArrayList<>();

    public Link(Shape start, Shape end) {
        this.start = start;
        this.end   = end;
    }

    public Shape getStart() {
        return start;
    }

    public Shape getEnd() {
        return end;
    }

    Anchor getStartAnchor() {
        return startAnchor;
    }

    Anchor getEndAnchor() {
        return endAnchor;
    }

    public void addPoint(double x, double y) {
        contour.add(new Point(x, y));
    }

    /**
     * Walks from the first node index times: a negative index gives the first point, and an index
     * at or past the point count reaches a null node and throws NullPointerException.
     */
    public Point getPoint(int index) {
        Node2 n = contour.getFirst();
        for (int i = 0; i < index; i++) {
            n = n.next();
        }
        return (Point) n.getValue();
    }

    /** Above 0 the corners of the path are rounded */
    public void setCurveSteps(int curveSteps) {
        this.curveSteps = curveSteps;
    }

    public int getCurveSteps() {
        return curveSteps;
    }

    public void addPart(LinkPart part) {
        parts.add(part);
    }

    public int getPartCount() {
        return parts.size();
    }

    public LinkPart getPart(int index) {
        return parts.get(index);
    }

    /** A link from a shape to itself is a loop, any other a path clipped at both shapes */
    GeneralPath buildPath() {
        GeneralPath path = new GeneralPath();

        // Compared by identity, so two distinct shapes with equal fields take the clipped branch.
        if (start == end) {
            PathUtils.buildArc(this, path);
            return path;
        }
        return PathUtils.buildRoundedPath(this, path);
    }

    /** Strokes the path, then writes each part's id near its centre, one line each */
    public void draw(Graphics2D g) {
        GeneralPath path = buildPath();
        Rectangle2D b    = path.getBounds2D();
        FontMetrics fm   = g.getFontMetrics();

        g.setColor(Color.black);
        g.setStroke(new BasicStroke(1));
        g.draw(path);
        for (int i = 0; i < parts.size(); i++) {
            // Labels start at the bounds centre and each later one drops by the font's line
            // height, for example 15 units lower for the second of two.
            g.drawString(parts.get(i).getId(), (float) b.getCenterX(), (float) (b.getCenterY() + i * fm.getHeight()));
        }
    }

    /**
     * Rebuilds the path on each call, so the bounds follow shapes that have moved since the last
     * call.
     */
    public Rectangle2D getBounds() {
        return buildPath().getBounds2D();
    }
}
