/*
 * Checks SvgFormat end to end: each test writes a small Drawing to a byte stream, parses the SVG
 * with the JDK's DOM parser, and inspects elements and attributes. The public export and texts
 * helpers let other shape tests check what an export shows.
 */
package app.export.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.shape.BaseShape;
import app.shape.Link;
import app.shape.Pen;
import core.format.HyperlinkFilter;
import core.format.LinkAttributes;
import core.shape.Drawing;
import core.shape.LinkPart;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SvgFormatTest {

    /** Writes d and parses the SVG, without fetching its DTD */
    public static Document export(SvgFormat format, Drawing d) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        format.writeTo(d, out);
        return parse(out);
    }

    private static Document parse(ByteArrayOutputStream out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // The parser loads an external DTD even when it is not validating; turning this off keeps
        // parsing free of network and file access.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
    }

    public static String texts(Document svg) {
        StringBuilder b = new StringBuilder();
        NodeList texts = svg.getElementsByTagName("text");
        // Joins each text element's content in document order with a trailing ';', so the result
        // also shows the drawing order.
        for (int i = 0; i < texts.getLength(); i++) {
            b.append(texts.item(i).getTextContent()).append(';');
        }
        return b.toString();
    }

    private static BaseShape shape(String name, double x, double y) {
        BaseShape s = new BaseShape();
        s.setBounds(x, y, 40, 20);
        s.setName(name);
        return s;
    }

    /** A at (0,0) and B at (160,80), 40x20 each, linked through (180, 10) with the part "go" */
    private static Drawing drawing() {
        Drawing d = new Drawing();
        BaseShape a = shape("A", 0, 0);
        // A non-ASCII name checks that the text encoding survives writing and parsing.
        BaseShape b = shape("Bé", 160, 80);
        Link link = new Link(a, b);
        link.addPoint(180, 10);
        link.addPart(new LinkPart("go"));
        d.addShape(a);
        d.addShape(b);
        d.addLink(link);
        return d;
    }

    private static LinkAttributes attributes(String... pairs) {
        LinkAttributes a = new LinkAttributes();
        // Takes alternating names and values; called with none, it gives empty attributes, which
        // the filter contract reads as no link.
        for (int i = 0; i < pairs.length; i += 2) {
            a.setAttribute(pairs[i], pairs[i + 1]);
        }
        return a;
    }

    @Test
    void writesShapesThenLinksOnACanvasOfTheBoundsAndLeavesTheStreamOpen() throws Exception {
        // An array element lets the anonymous subclass record a close call from inside its body.
        boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        new SvgFormat().writeTo(drawing(), out);
        assertFalse(closed[0]);

        Element root = parse(out).getDocumentElement();
        // The bounds span (0,0) to (200,100), with the link point (180,10) lying inside them, and
        // the canvas is 5 larger each way.
        assertEquals("205", root.getAttribute("width"));
        assertEquals("105", root.getAttribute("height"));
        assertEquals("A;Bé;go;", texts(root.getOwnerDocument()));
        assertEquals(5, root.getElementsByTagName("path").getLength()); // fill and stroke of each shape, the link
    }

    @Test
    void scalesToTheTargetsKeepingTheAspectRatio() throws Exception {
        Drawing d = new Drawing();
        BaseShape s = new BaseShape();
        s.setBounds(0, 0, 200, 100);
        d.addShape(s);
        SvgFormat format = new SvgFormat();
        assertEquals(new Dimension(205, 105), format.getOutputSize(d));

        format.setTargetWidth(410);
        // The scale 410 / 200 = 2.05 applies to the padded size: 205 * 2.05 = 420.25 and 105 *
        // 2.05 = 215.25.
        assertEquals(new Dimension(420, 215), format.getOutputSize(d));
        assertEquals("420", export(format, d).getDocumentElement().getAttribute("width"));

        format.setTargetHeight(50);
        // Only the height target counts now: 50 / 100 = 0.5 gives 102.5 and 52.5, and the expected
        // 102 and 52 drop the fractions.
        assertEquals(new Dimension(102, 52), format.getOutputSize(d));

        format.setTargetSize(400, 100);
        // Width allows a factor of 2 but height only 100 / 100 = 1; taking the smaller keeps the
        // aspect ratio and leaves the size unscaled.
        assertEquals(new Dimension(205, 105), format.getOutputSize(d));

        // Without width or height there is nothing to scale by
        assertEquals(new Dimension(5, 5), format.getOutputSize(new Drawing()));
        assertEquals("5", export(format, new Drawing()).getDocumentElement().getAttribute("width"));
    }

    @Test
    void wrapsTheTextsOfLinkedPensAndPartsInAnchors() throws Exception {
        SvgFormat format = new SvgFormat();
        assertEquals(0, export(format, drawing()).getElementsByTagName("a").getLength());

        format.setHyperlinkFilter(new HyperlinkFilter() {
            public LinkAttributes getLinkAttributes(Pen pen) {
                // B's pen gets empty attributes, which must yield no anchor, so only A's text and
                // the link part are wrapped.
                return "A".equals(pen.getId()) ? attributes("href", "#a", "onClick", "go()") : attributes();
            }

            public LinkAttributes getLinkAttributes(LinkPart part) {
                return attributes("href", "#" + part.getId());
            }
        });
        NodeList anchors = export(format, drawing()).getElementsByTagName("a");

        assertEquals(2, anchors.getLength());
        Element a = (Element) anchors.item(0);
        Element text = (Element) a.getFirstChild();
        assertEquals("#a", a.getAttribute("href"));
        // Of A's attributes, href stays on the anchor while onClick goes onto the text element
        // inside it.
        assertFalse(a.hasAttribute("onClick"));
        assertEquals("A", text.getTextContent());
        assertEquals("go()", text.getAttribute("onClick"));
        assertEquals("#go", ((Element) anchors.item(1)).getAttribute("href"));
        assertEquals("go", anchors.item(1).getTextContent());
    }

    @Test
    void writesScriptsIntoEveryExportUntilRemoved() throws Exception {
        SvgFormat format = new SvgFormat();
        Script typed = new Script("text/ecmascript", "if (a < b && c) go();");
        Script untyped = new Script("", "f();");
        format.addScript(typed);
        // A script with an empty body is never written, so three added scripts give two elements.
        format.addScript(new Script("text/ecmascript", ""));
        format.addScript(untyped);

        for (int run = 0; run < 2; run++) {
            NodeList scripts = export(format, drawing()).getElementsByTagName("script");
            assertEquals(2, scripts.getLength());
            Element first = (Element) scripts.item(0);
            assertEquals("text/ecmascript", first.getAttribute("type"));
            // The '<' and '&&' must be escaped or wrapped by the writer to parse back unchanged.
            assertEquals("if (a < b && c) go();", first.getTextContent());
            // An empty type leaves the attribute out rather than writing it empty.
            assertFalse(((Element) scripts.item(1)).hasAttribute("type"));
        }

        format.removeScript(typed);
        format.removeScript(untyped);
        // Only the empty script is still added, and it is not written.
        assertEquals(0, export(format, drawing()).getElementsByTagName("script").getLength());
    }

    @Test
    void isAnExportOnlyTextFormat() {
        SvgFormat format = new SvgFormat();
        assertEquals("SVG Format", format.getDescription());
        assertEquals("svg", format.getExtension());
        assertFalse(format.isBinaryFormat());

        Drawing d = new Drawing();
        // Valid SVG input still adds no shapes.
        format.readFrom(d, new ByteArrayInputStream("<svg/>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(d.getShapeIterator().hasNext());
    }

    @Test
    void logsAFailingStreamInsteadOfThrowing() {
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // ErrorLog prints to standard error, so swapping System.err captures the log; the finally
        // block restores it even if writeTo throws.
        System.setErr(new PrintStream(log, true));
        try {
            new SvgFormat().writeTo(drawing(), broken);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("disk full"));
    }
}
