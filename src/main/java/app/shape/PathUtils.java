/*
 * Turns a link's endpoints and route into java.awt.geom paths. buildOutline joins the start
 * anchor, the contour nodes and the end anchor, and buildRoundedPath rounds that outline's corners
 * with quadratic curves. buildArc draws a full circle through the start anchor, which
 * intersectPath then trims at the link's shapes. Clipping walks points away from each end shape
 * until one lies outside, then cuts the crossing segment at the shape's border. The last two
 * helpers stand alone: an outcode test of a segment against a rectangle's interior, and the
 * reversal of a flattened path.
 */
package app.shape;

import app.core.Node2;
import app.geom.Intersector;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class provides methods for link routing operations
 */
class PathUtils {

    /**
     * Clips a path against the start and end shapes of the link.
     *
     * Returns a newly created path which does not start
     * or end inside the shapes.
     */
    public static GeneralPath intersectPath(Link link, GeneralPath path) {
        GeneralPath result = new GeneralPath(GeneralPath.WIND_NON_ZERO, 2);
        PathIterator pi = path.getPathIterator(null);
        Shape shp1 = link.getStart();
        Shape shp2 = link.getEnd();
        // x1,y1 start at the start anchor and are replaced by each skipped point. They end at the
        // last point inside shp1, or stay at the anchor when the first point is already outside.
        float x1 = (float) link.getStartAnchor().getX(shp1);
        float y1 = (float) link.getStartAnchor().getY(shp1);
        float[] coords = new float[2];
        // rest keeps the retained points as x,y pairs, and count is the number of floats in use.
        // Each point is read into a two-float buffer, so the path must contain only move and line
        // segments.
        float[] rest = new float[32];
        int count = 0;
        Point2D pt = new Point2D.Double();

        /* Skip all points until the first one outside shp1 */
        while (!pi.isDone()) {
            pi.currentSegment(coords);
            pi.next();
            // If every point lies inside shp1, the loop simply runs out and leaves coords at the
            // last point.
            if (!shp1.contains(coords[0], coords[1])) {
                break;
            } else {
                x1 = coords[0];
                y1 = coords[1];
            }
        }

        // The crossing is sought on the segment from the last inside point to the first outside
        // one. When it is found, rest keeps both the border point and that outside point;
        // otherwise the outside point alone starts the result.
        if (shp1.intersectSegment(x1, y1, coords[0], coords[1], pt)) {
            result.moveTo((float) pt.getX(), (float) pt.getY());
            rest[count++] = (float) pt.getX();
            rest[count++] = (float) pt.getY();
            rest[count++] = coords[0];
            rest[count++] = coords[1];
        } else {
            /* The first segment didn't intersect shp1 */
            rest[count++] = coords[0];
            rest[count++] = coords[1];
            result.moveTo(coords[0], coords[1]);
        }

        /* Collect the remaining points */
        while (!pi.isDone()) {
            pi.currentSegment(coords);
            pi.next();

            // count and the array length are always even, so checking for a full array before each
            // pair always leaves room for two floats. The array doubles from 32 to 64, 128 and so
            // on.
            if (count == rest.length) {
                final float[] tmp = new float[rest.length * 2];
                System.arraycopy(rest, 0, tmp, 0, rest.length);
                rest = tmp;
            }
            rest[count++] = coords[0];
            rest[count++] = coords[1];
        }

        // search backwards for the last point outside shp2
        float x2 = (float) link.getEndAnchor().getX(shp2);
        float y2 = (float) link.getEndAnchor().getY(shp2);

        int j;
        // Pairs are read from the end, and j stops at the x index of the last point outside shp2.
        // x2,y2 then hold the inside point just after it, or the end anchor when the last point is
        // already outside. If every kept point is inside, j reaches 0.
        for (j = count; j > 1;) {
            coords[1] = rest[--j];
            coords[0] = rest[--j];
            if (!shp2.contains(coords[0], coords[1]))
                break;
            x2 = coords[0];
            y2 = coords[1];
        }

        // Pair 0 has already been used by moveTo, so lines start at pair 2 and include the pair at
        // j. For example, with count 8 and only the last pair inside shp2, j ends at 4, and the
        // pairs at 2 and 4 are added.
        for (int i = 2; i <= j;) {
            coords[0] = rest[i++];
            coords[1] = rest[i++];
            result.lineTo(coords[0], coords[1]);
        }

        /* Now connect with the end point */
        if (shp2.intersectSegment(x2, y2, coords[0], coords[1], pt)) {
            // coords holds the last point added, or the last point read by the backward scan. The
            // final segment runs from it towards x2,y2; without a crossing, the result ends at
            // x2,y2 itself.
            result.lineTo((float) pt.getX(), (float) pt.getY());
        } else {
            result.lineTo(x2, y2);
        }

        return result;
    }

    /**
     * Builds a polyline from the start shape through the contour
     * nodes to the end shape, clipped at the borders of both shapes.
     */
    public static void buildOutline(Link link, GeneralPath path) {
        Contour ctr = link.contour; // all connection info goes here
        // The shared scratch point carries the clip point: first the start point, then the end
        // point once moveTo has consumed the start. The two halves therefore have to run in this
        // order.
        Point2D.Double pd = Defaults.getInstance().scratch; // scratch point

        pd.setLocation(0, 0);

        Shape shp1 = link.getStart();
        Shape shp2 = link.getEnd();

        Anchor a1 = link.getStartAnchor();
        Anchor a2 = link.getEndAnchor();

        // from start anchor point
        double rx1 = a1.getX(shp1);
        double ry1 = a1.getY(shp1);

        boolean ok = false;

        path.reset();

        // get first node
        Node2 n1 = ctr.getFirst();

        // Only an anchor inside shp1 needs clipping. Each contour node is tried as the far end of
        // a segment from the current point, and rx1,ry1 advance to that node when no crossing is
        // found. n1 stops at the first node whose incoming segment leaves the shape, or becomes
        // null.
        if (shp1.contains(rx1, ry1)) {

            // start at first contour node point
            while (n1 != null) {
                Point pc = (Point) n1.getValue();
                ok = a1.intersect(shp1, rx1, ry1, pc.getX(), pc.getY(), pd);
                if (ok)
                    break;
                rx1 = pc.getX();
                ry1 = pc.getY();
                n1 = n1.next();
            }
            if (!ok) {
                // handle it directly if there is no contour
                ok = a1.intersect(shp1, rx1, ry1, a2.getX(shp2), a2.getY(shp2), pd);
            }

            // With neither a crossing toward a contour node nor a direct one toward the end
            // anchor, the path stays empty after the reset above.
            if (!ok) {
                // link inside a shape
                return;
            }
        } else {
            // ensure these are set
            pd.setLocation(rx1, ry1);
        }
        // Starts at the clip point on shp1's border or, when the anchor lies outside shp1, at the
        // anchor itself.
        path.moveTo((float) pd.getX(), (float) pd.getY());

        // again for endpoints
        ok = false;
        double rx2 = a2.getX(shp2);
        double ry2 = a2.getY(shp2);
        boolean overlap = false;

        Node2 n2 = ctr.getLast();

        // The end side mirrors the start side, walking backwards from the last node. overlap
        // records that n2 reached the node where n1 stopped.
        if (shp2.contains(rx2, ry2)) {

            // Scan contour from last to first
            while (n2 != null) {
                if (n1 == n2) // n2 has reached n1
                    overlap = true;
                Point pc = (Point) n2.getValue();
                ok = a2.intersect(shp2, rx2, ry2, pc.getX(), pc.getY(), pd);
                if (ok)
                    break;
                rx2 = pc.getX();
                ry2 = pc.getY();

                n2 = n2.prev();
            }

            if (!ok) {
                // handle it directly if there is no contour nodes
                ok = a2.intersect(shp2, rx2, ry2, a1.getX(shp1), a1.getY(shp1), pd);
            }
            // Failure here also clears the moveTo already added, so the caller receives an empty
            // path.
            if (!ok) {
                // end point could not be clipped
                path.reset();
                return;
            }
        } else {
            pd.setLocation(rx2, ry2);
        }

        // Nodes are added only when both scans stopped on a node. n2 is advanced once so that the
        // loop includes it. When the scans crossed, n1 jumps to n2 and only that node is added.
        if (n2 != null && n1 != null) {
            // if the scans crossed, start at n2
            if (overlap)
                n1 = n2;

            // add the nodes from n1 up to and including n2
            n2 = n2.next();
            while (n1 != n2) {
                Point pc = (Point) n1.getValue();
                path.lineTo((float) pc.getX(), (float) pc.getY());
                n1 = n1.next();
            }
        }
        // pd now holds the end clip point, or the end anchor when it lies outside shp2.
        path.lineTo((float) pd.getX(), (float) pd.getY());
    }

    /**
     * Builds a circle whose diameter runs from the start anchor point
     * to the first link point, starting at the anchor point and
     * clipped at the link's shapes.
     */
    public static void buildArc(Link link, GeneralPath arc) {
        float flatness = 0.2f;
        Shape shp1 = link.getStart();
        double rx1 = link.getStartAnchor().getX(shp1);
        double ry1 = link.getStartAnchor().getY(shp1);

        /* first link point */
        Point pc = link.getPoint(0);

        // The circle's diameter runs from the anchor to the first link point. For anchor (0,0) and
        // point (10,0), the centre is (5,0) and r is 5, so setFrameFromCenter receives the square
        // from (0,-5) to (10,5).
        double centerx = (pc.getX() + rx1) / 2;
        double centery = (pc.getY() + ry1) / 2;

        double r = Point2D.distance(centerx, centery, rx1, ry1);
        Arc2D.Float circle = new Arc2D.Float(Arc2D.OPEN);
        circle.setFrameFromCenter(centerx, centery, centerx - r, centery - r);
        // Starting the angle in the anchor's direction and sweeping 360 degrees makes the circle
        // begin and end at the anchor.
        circle.setAngleStart(new Point2D.Double(rx1, ry1));
        circle.setAngleExtent(360);

        // Flattening with 0.2 turns the arc into straight pieces, which intersectPath reads two
        // floats at a time.
        PathIterator pi = circle.getPathIterator(null, flatness);

        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 2);
        path.append(pi, false);

        // clip with anchor points and other shapes
        path = intersectPath(link, path);

        // return new iterator
        pi = path.getPathIterator(null);

        // The caller's path is reset and refilled, so the same object can be rebuilt on every
        // call.
        arc.reset();
        arc.append(pi, false);
    }

    /**
     * Builds the outline of the link and rounds its corners
     * with quadratic curves.
     */
    public static GeneralPath buildRoundedPath(Link link, GeneralPath pp) {
        // build a simple outline
        buildOutline(link, pp);

        // smooth corners
        int curveSteps = link.getCurveSteps();
        // A non-positive step count returns the plain outline unchanged.
        if (curveSteps > 0) {
            PathIterator pi = pp.getPathIterator(null);

            // nothing to smooth
            if (pi.isDone())
                return pp;

            final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, curveSteps + 2);

            float orgx, orgy;
            float[] first = new float[2];
            float[] last = new float[2];
            float[] next = new float[2];
            float[] temp = new float[2];
            float[] curr = new float[2];

            // first and last take the first two points. buildOutline always follows its moveTo
            // with a lineTo, so a non-empty outline has at least two points.
            pi.currentSegment(first);
            pi.next();
            path.moveTo(first[0], first[1]);
            pi.currentSegment(last);
            pi.next();

            // offset of the first segment
            computeOffset(first, last, temp);

            while (!pi.isDone()) {
                pi.currentSegment(next);
                pi.next();

                // skip duplicate points
                if (next[0] == last[0] && next[1] == last[1])
                    continue;

                // The window slides forward: curr is the point before the corner, first is the
                // corner and last is the point after it.
                curr[0] = first[0];
                curr[1] = first[1];
                first[0] = last[0];
                first[1] = last[1];
                last[0] = next[0];
                last[1] = next[1];

                // A zero orientation means the three points are collinear. The middle point is
                // then passed over, and the final lineTo or a later corner covers it.
                int orientation = Intersector.orientation(curr[0], curr[1], last[0], last[1], first[0], first[1]);
                if (orientation != 0) {
                    // stop before the corner by the offset of the incoming segment
                    orgx = first[0] - temp[0];
                    orgy = first[1] - temp[1];
                    path.lineTo(orgx, orgy);

                    // prepare the next segment
                    computeOffset(first, last, temp);
                    // The curve runs from the offset point before the corner to the offset point
                    // along the outgoing segment, with the corner as its control point. For corner
                    // (100,0), reached from (0,0) and followed by (100,50), it goes from (90,0) to
                    // (100,10).
                    orgx = first[0] + temp[0];
                    orgy = first[1] + temp[1];

                    // add a smooth transition
                    path.quadTo(first[0], first[1], orgx, orgy);
                }
            }

            // final segment
            path.lineTo(last[0], last[1]);

            return path;
        }

        return pp;
    }

    /**
     * temp receives the vector from last toward next, scaled to length 10, or to half the segment
     * when the segment is shorter than 20. For (0,0) to (30,40), d is 50 and temp is (6,8); a
     * segment 12 long gives an offset 6 long. At d 20 both rules give 0.5, so the offset never
     * exceeds 10.
     */
    private static void computeOffset(float[] last, float[] next, float[] temp) {
        float offset = 10f;
        float scale, dx, dy, d;

        // deltas of the segment
        dx = next[0] - last[0];
        dy = next[1] - last[1];
        d = (float) Math.sqrt(dx * dx + dy * dy);

        // short segments use half their length
        scale = d < 20 ? 0.5f : (offset / d);

        temp[0] = scale * dx;
        temp[1] = scale * dy;
    }

    /**
     * Tests if the specified line segment intersects the interior
     * of the given <code>Rectangle2D</code>.
     */
    public static final boolean intersectsLine(final Rectangle2D r,
                                               double x1, double y1, double x2, double y2) {
        double rx0 = r.getX();
        double ry0 = r.getY();
        double rx1 = rx0 + r.getWidth();
        double ry1 = ry0 + r.getHeight();
        // Trivial reject cases
        int out1 = 0;
        int out2 = 0;

        // Bits 1, 2, 4 and 8 mark x at or left of the left edge, x at or right of the right edge,
        // y at or below the minimum y, and y at or above the maximum y. Using <= and >= puts
        // points lying on an edge outside, since only the interior counts.
        if (x1 <= rx0)
            out1 |= 1;
        if (x1 >= rx1)
            out1 |= 2;
        if (y1 <= ry0)
            out1 |= 4;
        if (y1 >= ry1)
            out1 |= 8;
        if (x2 <= rx0)
            out2 |= 1;
        if (x2 >= rx1)
            out2 |= 2;
        if (y2 <= ry0)
            out2 |= 4;
        if (y2 >= ry1)
            out2 |= 8;

        // A shared bit puts both ends beyond the same edge, so the segment cannot reach the
        // interior. No bits at all means both ends are inside.
        if ((out1 & out2) != 0)
            return false;

        if ((out1 | out2) == 0)
            return true;

        // Intersect the line with each side of the rectangle
        double slope = (y2 - y1) / (x2 - x1);

        // Each edge is tested where the line through the two points crosses it, strictly between
        // that edge's corners. A vertical segment gives an infinite slope, so x equals x1 here and
        // the first two tests decide. A horizontal segment gives slope 0, so the x tests fail and
        // the y tests decide.
        double x = x1 + (ry1 - y1) / slope;
        if (x > rx0 && x < rx1)
            return true;

        x = x1 + (ry0 - y1) / slope;
        if (x > rx0 && x < rx1)
            return true;

        double y = y1 + (rx0 - x1) * slope;
        if (y > ry0 && y < ry1)
            return true;

        y = y1 + (rx1 - x1) * slope;
        if (y > ry0 && y < ry1)
            return true;

        return false;
    }

    /**
     * Returns a reverse path.
     */
    public static GeneralPath reversePath(GeneralPath path) {
        // Flattening with 0.1 makes every segment a move or a line, so the first two floats are
        // always its point.
        PathIterator pi = path.getPathIterator(null, 0.1);

        float[] points = new float[60];
        int count = 0;
        float[] segment = new float[2];

        while (!pi.isDone()) {
            pi.currentSegment(segment);
            points[count++] = segment[0];
            points[count++] = segment[1];
            // The check after each pair grows the array before it fills. It doubles while small
            // and adds at most 300 floats at a time after that.
            if (count == points.length) {
                float[] tmp = new float[Math.min(points.length * 2, points.length + 300)];
                System.arraycopy(points, 0, tmp, 0, points.length);
                points = tmp;
            }
            pi.next();
        }

        GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO, count / 2 + 5);

        // segment still holds the last point read, which becomes the new start. The loop then
        // walks back from the second-to-last pair: with three points (count 6), i starts at 3 and
        // draws to the points at indices 2-3 and then 0-1.
        gp.moveTo(segment[0], segment[1]);

        for (int i = count - 3; i >= 0;) {
            float y = points[i--];
            float x = points[i--];
            gp.lineTo(x, y);
        }

        return gp;
    }
}
