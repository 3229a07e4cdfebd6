/*
 * Builds two plain shapes, a two-child group and two links into one drawing, then writes it
 * through an SVG format and prints the size that format reports. A hyperlink filter maps pen ids
 * and link-part ids to link attributes. The onclick value it gives the Start shape calls the
 * highlight function defined by the script added to the format. Every shape and link is added
 * before writeTo runs. The program needs at least one argument.
 */
package app;

import app.export.svg.Script;
import app.export.svg.SvgFormat;
import app.shape.BaseShape;
import app.shape.GroupShape;
import app.shape.Link;
import app.shape.Pen;
import core.format.HyperlinkFilter;
import core.format.LinkAttributes;
import core.shape.Drawing;
import core.shape.LinkPart;

import java.awt.Color;
import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds a small diagram and writes it as SVG to the path given as the first argument.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        BaseShape start = new BaseShape();
        start.setBounds(20, 20, 120, 60);
        start.setName("Start");
        start.setFillColor(new Color(0xdd, 0xee, 0xff));

        BaseShape end = new BaseShape();
        end.setBounds(260, 140, 120, 60);
        end.setName("End");

        // The group shows only its selected child
        GroupShape group = new GroupShape();
        BaseShape shown = new BaseShape();
        shown.setBounds(20, 160, 120, 40);
        shown.setName("Shown child");
        BaseShape other = new BaseShape();
        other.setBounds(20, 160, 120, 40);
        other.setName("Hidden child");
        group.addChild(shown);
        group.addChild(other);
        group.setSelected(shown);

        // Start's anchor is its centre (20 + 120 / 2, 20 + 60 / 2) = (80, 50) and End's is (320,
        // 170), so the point (320, 50) has Start's y and End's x, and the path turns one
        // right-angle corner there.
        Link next = new Link(start, end);
        next.addPoint(320, 50);
        next.setCurveSteps(4);
        next.addPart(new LinkPart("next"));

        // Start and end are the same object, so Link.buildPath takes its loop branch; the point at
        // y = -30 lies above Start's top edge at y = 20.
        Link loop = new Link(start, start);
        loop.addPoint(80, -30);

        Drawing drawing = new Drawing();
        drawing.addShape(start);
        drawing.addShape(end);
        drawing.addShape(group);
        drawing.addLink(next);
        drawing.addLink(loop);

        SvgFormat format = new SvgFormat();
        format.setTargetWidth(600);
        format.setHyperlinkFilter(new HyperlinkFilter() {
            public LinkAttributes getLinkAttributes(Pen pen) {
                // A shape's text pen carries its name as the id, so only the shape named Start
                // matches; putting the literal first keeps a null id from throwing.
                return "Start".equals(pen.getId()) ? link("#end", "highlight(evt)") : null;
            }

            public LinkAttributes getLinkAttributes(LinkPart part) {
                return "next".equals(part.getId()) ? link("next.svg", null) : null;
            }
        });
        format.addScript(new Script("text/ecmascript",
                "function highlight(evt) { evt.target.setAttribute('fill', 'red'); }"));

        // try-with-resources closes the file even if writeTo throws, and the output size is asked
        // for only after the file is closed.
        try (OutputStream out = new FileOutputStream(args[0])) {
            format.writeTo(drawing, out);
        }
        Dimension size = format.getOutputSize(drawing);
        System.out.println("Wrote " + args[0] + ", " + size.width + " x " + size.height);
    }

    /**
     * href is always set and onclick only when given, so the next.svg link gets an href alone.
     */
    private static LinkAttributes link(String href, String onclick) {
        LinkAttributes attributes = new LinkAttributes();
        attributes.setAttribute("href", href);
        if (onclick != null) {
            attributes.setAttribute("onclick", onclick);
        }
        return attributes;
    }
}
