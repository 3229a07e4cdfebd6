/*
 * Exports a drawing as SVG text by drawing each shape and then each link onto a Batik
 * SVGGraphics2D whose DOM document is wrapped so that every node it creates is reported to a
 * listener. The listener, ScriptCollector, puts the registered scripts into each element named svg
 * as it is made, and records the text elements created while the current item draws. After each
 * item is drawn, the hyperlink filter is asked for attributes for each pen or link part. A
 * recorded text element whose content equals that pen's or part's id is moved inside a new anchor
 * element, which receives those attributes. The wrapper document and the recorded text elements
 * are per-export state held in fields, so writeTo sets them up and tears them down around one
 * export, and the link helpers only work inside that call.
 */
package app.export.svg;

import core.iterator.ShapeIterator;
import core.iterator.LinkIterator;
import core.log.ErrorLog;
import core.format.LinkAttributes;
import core.format.ExportFormat;
import core.format.HyperlinkFilter;
import core.shape.LinkPart;
import core.shape.Drawing;
import app.shape.Link;
import app.shape.Shape;
import app.shape.Pen;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public class SvgFormat extends ExportFormat {

    /**
     * Lives as long as this format, so scripts added through addScript apply to every later
     * export; it is attached to a document only while writeTo runs.
     */
    private final ScriptCollector scriptCollector;
    /**
     * Null means no hyperlinks are added, but shapes and links are still drawn.
     */
    private HyperlinkFilter hyperlinkFilter;
    /**
     * Zero or below means this axis does not constrain the scale; -1 is the unset value used by
     * the constructor and the single-axis setters.
     */
    private double targetHeight;
    private double targetWidth;
    /**
     * Non-null only during writeTo; the link helpers use it to create anchor elements without
     * notifying the collector.
     */
    private TrackingDocument trackingDocument;

    public SvgFormat() {
        super();
        targetHeight = -1;
        targetWidth = -1;
        scriptCollector = new ScriptCollector();
        hyperlinkFilter = null;
        trackingDocument = null;
    }

    @Override
    public String getDescription() {
        return "SVG Format";
    }

    @Override
    public String getExtension() {
        return "svg";
    }

    @Override
    public boolean isBinaryFormat() {
        return false;
    }

    @Override
    public void readFrom(Drawing d, InputStream in) {
        // SVG is an export only format, no reading
    }

    /**
     * Fixing only the width clears the height, so the scale follows the width alone and the
     * drawing keeps its proportions.
     */
    public void setTargetWidth(double width) {
        targetWidth = width;
        targetHeight = -1;
    }

    /**
     * Mirror of setTargetWidth: the width is cleared so only the height decides the scale.
     */
    public void setTargetHeight(double height) {
        targetHeight = height;
        targetWidth = -1;
    }

    /**
     * With both set, computeScale takes the smaller of the two ratios so the drawing fits inside
     * both; a value of zero or below on either side falls back to the single-axis rules.
     */
    public void setTargetSize(double width, double height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Computes the canvas size that writeTo uses: the bounds plus 5 units on each axis, multiplied
     * by the scale and truncated to int. For bounds of 200 by 100 and a target width of 400 the
     * scale is 2, giving 410 by 210.
     */
    public Dimension getOutputSize(Drawing d) {
        Rectangle r  = d.getBounds();
        double    sf = 1.0;

        // Scaling divides by the width and height, so a box with a zero side keeps scale 1.
        if ((r.width > 0) && (r.height > 0)) {
            sf = this.computeScale(r);
        }

        return new Dimension((int) (sf * (r.width + 5)), (int) (sf * (r.height + 5)));
    }

    /**
     * Chooses the scale from whichever targets are set; callers only reach it with a nonzero width
     * and height. For bounds of 200 by 100 with targets of 400 by 100, the ratios are 2 and 1 and
     * the minimum, 1, is used so the height fits. With only a height of 50 set, the scale is 0.5.
     */
    private double computeScale(Rectangle r) {
        double sf = 1;

        if ((targetHeight <= 0) && (targetWidth <= 0)) {
            sf = 1;
        } else if ((targetWidth > 0) && (targetHeight > 0)) {
            sf = Math.min(targetWidth / r.getWidth(), targetHeight / r.getHeight());
        } else if (targetHeight <= 0) {
            // Only the width can be set here, because the both-set and both-unset cases were taken
            // above.
            sf = targetWidth / r.getWidth();
        } else if (targetWidth <= 0) {
            sf = targetHeight / r.getHeight();
        }
        return sf;
    }

    /**
     * Builds the whole SVG DOM in memory and only then streams it, so nothing reaches out until
     * drawing has finished. Any exception, from drawing or from writing, is logged and not
     * rethrown, so the caller gets no failure signal and out may hold partial output or none.
     */
    @Override
    public void writeTo(Drawing d, OutputStream out) {
        try {
            // createDocument already gives the document an svg document element; it is made before
            // the wrapper exists and so is never reported to the collector.
            Document document = GenericDOMImplementation.getDOMImplementation().createDocument(null,
                    "svg", null);

            trackingDocument = new TrackingDocument(document);
            // The listener must be registered before the graphics object is built on the wrapper,
            // so that every node the graphics object creates is seen.
            trackingDocument.addListener(scriptCollector);

            // Batik creates its DOM nodes through the document it is given, which is why it
            // receives the wrapper rather than the raw document.
            SVGGraphics2D outGraphics = new SVGGraphics2D(trackingDocument);
            Rectangle     r           = d.getBounds();

            // Negative bounds skip all drawing, and an empty canvas is still streamed below.
            if ((r.width >= 0) && (r.height >= 0)) {
                // A zero width or height would divide by zero in computeScale, so such drawings
                // stay at scale 1.
                double sf = ((r.width > 0) && (r.height > 0)) ? computeScale(r) : 1;

                // Scale is applied before translate, so drawing coordinates are first shifted by
                // the bounds' origin and then scaled, which puts (r.x, r.y) at 0,0. For bounds at
                // (50, 20) and scale 2, a point at (60, 30) is drawn at (20, 20).
                outGraphics.scale(sf, sf);
                outGraphics.translate(-r.x, -r.y);
                // Uses the same size formula as getOutputSize, so the two agree for the same
                // bounds and targets.
                outGraphics.setSVGCanvasSize(new Dimension((int) (sf * (r.width + 5)),
                        (int) (sf * (r.height + 5))));

                // Shapes are drawn before links, so link elements come later in the document and
                // paint over the shapes.
                applyLinksToShapes(outGraphics, d);
                applyLinksToLinks(outGraphics, d);
            }

            Writer writer = null;

            try {
                // The wrapper turns close into a detach, so closing the writer below still pushes
                // its last encoded bytes into out but leaves the caller's stream open for the
                // caller to close.
                writer = new OutputStreamWriter(new DelegatingOutputStream(out), "UTF-8");
                outGraphics.stream(writer, true);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (Exception ioe) {
            ErrorLog.log(ioe);
        } finally {
            // Detaching the collector and clearing its recorded text elements keeps nodes from
            // this export out of the next one; the registered scripts stay.
            trackingDocument.removeListener(scriptCollector);
            trackingDocument = null;
            scriptCollector.clearTextNodes();
        }
    }

    public HyperlinkFilter getHyperlinkFilter() {
        return hyperlinkFilter;
    }

    public void setHyperlinkFilter(HyperlinkFilter filter) {
        hyperlinkFilter = filter;
    }

    /**
     * Scripts are kept across exports and added to every later writeTo; a null script is ignored.
     */
    public void addScript(Script script) {
        scriptCollector.addScript(script);
    }

    /**
     * Removes one entry that matches by the list's equality rule; a null script is ignored.
     */
    public void removeScript(Script script) {
        scriptCollector.removeScript(script);
    }

    /**
     * Draws every shape and, when a filter is set, wraps the text elements drawn for a pen in
     * anchors. It relies on trackingDocument being set, so it only works inside writeTo.
     */
    private void applyLinksToShapes(SVGGraphics2D outGraphics, Drawing d) {
        ShapeIterator it = d.getShapeIterator();

        // Each pass reads the shape at currentIndex and calls next only at the end, after all link
        // work for that shape is done.
        while (it.hasNext()) {

            // Make sure we clear the text nodes, otherwise we may
            // introduce false positives.
            scriptCollector.clearTextNodes();

            // Draw the shape
            Shape shape = d.getShape(it.currentIndex());

            // Drawing is what creates the text elements; the collector records each one made
            // during this call, and those are the only candidates for this shape's pens.
            shape.draw(outGraphics);

            // Add hyper links to the output
            if (hyperlinkFilter != null) {
                for (int i = 0; i < shape.getPenCount(); i++) {

                    // Get the hyperlink attributes for the pen
                    Pen            pen        = shape.getPen(i);
                    LinkAttributes attributes = hyperlinkFilter.getLinkAttributes(pen);

                    // Null or empty attributes leave the pen's text unwrapped.
                    if ((attributes != null) && attributes.hasAttributes()) {

                        // Only apply the link to a text node
                        Node textNode = scriptCollector.takeTextNode(pen.getId());

                        // A match needs a recorded text element whose first child's text equals
                        // the pen id exactly. Taking removes it, so two pens with the same id wrap
                        // two different elements, in the order they were drawn.
                        if (textNode != null) {
                            Node  parentNode = textNode.getParentNode();
                            // Made with the raw factory so the collector does not see it, and in
                            // the parent's namespace so the anchor shares its parent's namespace.
                            final Element linkElement = trackingDocument.createRawElementNS(parentNode.getNamespaceURI(), "a");

                            // The anchor takes the text element's exact place before the text
                            // moves inside it; appending first would remove the text from the
                            // parent and leave nothing to replace.
                            parentNode.replaceChild(linkElement, textNode);
                            linkElement.appendChild(textNode);

                            // Set the attributes of the hyperlink
                            applyLinkAttributes(linkElement, attributes);
                        }
                    }
                }
            }

            it.next();
        }
    }

    /**
     * Same scheme as applyLinksToShapes, but text elements are matched against each link part's id
     * instead of each pen's id.
     */
    private void applyLinksToLinks(SVGGraphics2D outGraphics, Drawing d) {
        LinkIterator lit = d.getLinkIterator();

        while (lit.hasNext()) {

            // Make sure we clear the text nodes, otherwise we may
            // introduce false positives.
            scriptCollector.clearTextNodes();

            // Draw the link
            Link link = d.getLink(lit.currentIndex());

            // Only text elements created by this draw call stay recorded for the parts below.
            link.draw(outGraphics);

            // Add hyper links to the output
            if (hyperlinkFilter != null) {
                for (int i = 0; i < link.getPartCount(); i++) {

                    // Get the hyperlink attributes for the link part
                    LinkPart       linkPart   = link.getPart(i);
                    // The filter is asked per link part, so one link can carry different anchors
                    // on different parts.
                    LinkAttributes attributes = hyperlinkFilter.getLinkAttributes(linkPart);

                    if ((attributes != null) && attributes.hasAttributes()) {

                        // Only apply the link to a text node
                        Node textNode = scriptCollector.takeTextNode(linkPart.getId());

                        // No text element with this part's id means no anchor is made for the
                        // part.
                        if (textNode != null) {
                            Node  parentNode = textNode.getParentNode();
                            final Element linkElement = trackingDocument.createRawElementNS(parentNode.getNamespaceURI(), "a");

                            parentNode.replaceChild(linkElement, textNode);
                            linkElement.appendChild(textNode);

                            // Set the attributes of the hyperlink
                            applyLinkAttributes(linkElement, attributes);
                        }
                    }
                }
            }

            // Move to the next link
            lit.next();

        }
    }

    /**
     * At call time the anchor's only child is the wrapped text element, so event attributes end up
     * on the text itself. Each value comes from getAttribute for a name returned by
     * attributeNames, and setAttribute replaces any earlier value with the same name.
     */
    private void applyLinkAttributes(Element element, LinkAttributes attributes) {

        // Attributes for the link are stored in the SVG anchor
        // element, but event attributes are stored in the first
        // child element of the SVG anchor element.
        Node         firstNode    = element.getFirstChild();
        final Element firstElement = ((firstNode != null) && (firstNode.getNodeType() == Node.ELEMENT_NODE)) ? (Element) firstNode : null;

        for (Iterator it = attributes.attributeNames(); it.hasNext();) {
            final String attributeName = (String) it.next();

            // A name counts as an event when it starts with on in any letter case, such as onclick
            // or ONMOUSEOVER. Other names, such as href, go on the anchor, and event names also go
            // there when the first child is not an element.
            if (attributeName.toLowerCase().startsWith("on") && (firstElement != null)) {

                // An event related attribute
                firstElement.setAttribute(attributeName, attributes.getAttribute(attributeName));
            } else {

                // Anything else should be applied to the anchor element
                element.setAttribute(attributeName, attributes.getAttribute(attributeName));
            }

        }
    }

    /**
     * Receives each node the wrapper document creates, right after creation and before the caller
     * attaches it or fills it.
     */
    private static interface NodeListener {
        void onNodeCreated(CreatedNode n);
    }

    /**
     * Carries the created node to listeners; the no-argument form leaves it null.
     */
    private static final class CreatedNode {
        Node node;

        CreatedNode() {
            this(null);
        }

        CreatedNode(Node n) {
            node = n;
        }
    }

    /**
     * Forwards writes and flushes to the caller's stream but turns close into detaching, so a
     * writer wrapped around it can be closed without closing the caller's stream.
     */
    private static final class DelegatingOutputStream extends OutputStream {
        private OutputStream target;

        public DelegatingOutputStream(OutputStream target) {
            this.target = target;
        }

        @Override
        public void write(final int i) throws IOException {
            target.write(i);
        }

        @Override
        public void write(final byte[] b) throws IOException {
            target.write(b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            target.write(b, off, len);
        }

        @Override
        public void close() {
            // After this the target is gone, so the wrapper must not be written to or flushed
            // again.
            target = null;
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

    }

    /**
     * A Document that passes every call to a wrapped DOM document; each create method also reports
     * the new node to every listener after delegating. Nodes returned by importNode, cloneNode,
     * adoptNode or renameNode are not reported.
     */
    private static final class TrackingDocument implements Document {
        /**
         * Listeners are called in registration order.
         */
        private final List     listeners;
        private final Document delegate;

        TrackingDocument(Document delegate) {
            this.delegate = delegate;
            listeners     = new ArrayList(0);
        }

        public Attr createAttribute(String name) {
            Attr attr = delegate.createAttribute(name);

            notifyListeners(new CreatedNode(attr));

            return attr;
        }

        public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
            Attr attr = delegate.createAttributeNS(namespaceURI, qualifiedName);

            notifyListeners(new CreatedNode(attr));

            return attr;
        }

        public CDATASection createCDATASection(String data) {
            CDATASection section = delegate.createCDATASection(data);

            notifyListeners(new CreatedNode(section));

            return section;
        }

        public Comment createComment(String data) {
            Comment comment = delegate.createComment(data);

            notifyListeners(new CreatedNode(comment));

            return comment;
        }

        public DocumentFragment createDocumentFragment() {
            DocumentFragment fragment = delegate.createDocumentFragment();

            notifyListeners(new CreatedNode(fragment));

            return fragment;
        }

        public Element createElement(String tagName) {
            // Goes through createRawElement, so the reporting and the non-reporting paths build
            // elements the same way.
            Element element = createRawElement(tagName);

            notifyListeners(new CreatedNode(element));

            return element;
        }

        public Element createElementNS(String namespaceURI, String qualifiedName) {
            // Batik's namespaced elements take this path, so they are reported just like elements
            // from createElement.
            Element element = createRawElementNS(namespaceURI, qualifiedName);

            notifyListeners(new CreatedNode(element));

            return element;
        }

        public EntityReference createEntityReference(String name) {
            EntityReference reference = delegate.createEntityReference(name);

            notifyListeners(new CreatedNode(reference));

            return reference;
        }

        public ProcessingInstruction createProcessingInstruction(String target, String data) {
            ProcessingInstruction instruction = delegate.createProcessingInstruction(target, data);

            notifyListeners(new CreatedNode(instruction));

            return instruction;
        }

        public Text createTextNode(String data) {
            Text text = delegate.createTextNode(data);

            notifyListeners(new CreatedNode(text));

            return text;
        }

        public DocumentType getDoctype() {
            return delegate.getDoctype();
        }

        public Element getDocumentElement() {
            return delegate.getDocumentElement();
        }

        public Element getElementById(String elementId) {
            return delegate.getElementById(elementId);
        }

        public NodeList getElementsByTagName(String tagname) {
            return delegate.getElementsByTagName(tagname);
        }

        public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
            return delegate.getElementsByTagNameNS(namespaceURI, localName);
        }

        public DOMImplementation getImplementation() {
            return delegate.getImplementation();
        }

        public Node importNode(Node importedNode, boolean deep) {
            return delegate.importNode(importedNode, deep);
        }

        public Node adoptNode(Node source) {
            return delegate.adoptNode(source);
        }

        public String getDocumentURI() {
            return delegate.getDocumentURI();
        }

        public DOMConfiguration getDomConfig() {
            return delegate.getDomConfig();
        }

        public String getInputEncoding() {
            return delegate.getInputEncoding();
        }

        public boolean getStrictErrorChecking() {
            return delegate.getStrictErrorChecking();
        }

        public String getXmlEncoding() {
            return delegate.getXmlEncoding();
        }

        public boolean getXmlStandalone() {
            return delegate.getXmlStandalone();
        }

        public String getXmlVersion() {
            return delegate.getXmlVersion();
        }

        public void normalizeDocument() {
            delegate.normalizeDocument();
        }

        public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
            return delegate.renameNode(n, namespaceURI, qualifiedName);
        }

        public void setDocumentURI(String documentURI) {
            delegate.setDocumentURI(documentURI);
        }

        public void setStrictErrorChecking(boolean strictErrorChecking) {
            delegate.setStrictErrorChecking(strictErrorChecking);
        }

        public void setXmlStandalone(boolean xmlStandalone) {
            delegate.setXmlStandalone(xmlStandalone);
        }

        public void setXmlVersion(String xmlVersion) {
            delegate.setXmlVersion(xmlVersion);
        }

        public Node appendChild(Node newChild) {
            return delegate.appendChild(newChild);
        }

        public Node cloneNode(boolean deep) {
            return delegate.cloneNode(deep);
        }

        public NamedNodeMap getAttributes() {
            return delegate.getAttributes();
        }

        public NodeList getChildNodes() {
            return delegate.getChildNodes();
        }

        public Node getFirstChild() {
            return delegate.getFirstChild();
        }

        public Node getLastChild() {
            return delegate.getLastChild();
        }

        public String getLocalName() {
            return delegate.getLocalName();
        }

        public String getNamespaceURI() {
            return delegate.getNamespaceURI();
        }

        public Node getNextSibling() {
            return delegate.getNextSibling();
        }

        public String getNodeName() {
            return delegate.getNodeName();
        }

        public short getNodeType() {
            return delegate.getNodeType();
        }

        public String getNodeValue() {
            return delegate.getNodeValue();
        }

        public Document getOwnerDocument() {
            return delegate.getOwnerDocument();
        }

        public Node getParentNode() {
            return delegate.getParentNode();
        }

        public String getPrefix() {
            return delegate.getPrefix();
        }

        public Node getPreviousSibling() {
            return delegate.getPreviousSibling();
        }

        public boolean hasAttributes() {
            return delegate.hasAttributes();
        }

        public boolean hasChildNodes() {
            return delegate.hasChildNodes();
        }

        public Node insertBefore(Node newChild, Node refChild) {
            return delegate.insertBefore(newChild, refChild);
        }

        public boolean isSupported(String feature, String version) {
            return delegate.isSupported(feature, version);
        }

        public void normalize() {
            delegate.normalize();
        }

        public Node removeChild(Node oldChild) {
            return delegate.removeChild(oldChild);
        }

        public Node replaceChild(Node newChild, Node oldChild) {
            return delegate.replaceChild(newChild, oldChild);
        }

        public void setNodeValue(String nodeValue) {
            delegate.setNodeValue(nodeValue);
        }

        public void setPrefix(String prefix) {
            delegate.setPrefix(prefix);
        }

        public short compareDocumentPosition(Node other) {
            return delegate.compareDocumentPosition(other);
        }

        public String getBaseURI() {
            return delegate.getBaseURI();
        }

        public Object getFeature(String feature, String version) {
            return delegate.getFeature(feature, version);
        }

        public String getTextContent() {
            return delegate.getTextContent();
        }

        public Object getUserData(String key) {
            return delegate.getUserData(key);
        }

        public boolean isDefaultNamespace(String namespaceURI) {
            return delegate.isDefaultNamespace(namespaceURI);
        }

        public boolean isEqualNode(Node arg) {
            return delegate.isEqualNode(arg);
        }

        public boolean isSameNode(Node other) {
            return delegate.isSameNode(other);
        }

        public String lookupNamespaceURI(String prefix) {
            return delegate.lookupNamespaceURI(prefix);
        }

        public String lookupPrefix(String namespaceURI) {
            return delegate.lookupPrefix(namespaceURI);
        }

        public void setTextContent(String textContent) {
            delegate.setTextContent(textContent);
        }

        public Object setUserData(String key, Object data, UserDataHandler handler) {
            return delegate.setUserData(key, data, handler);
        }

        public void addListener(NodeListener listener) {
            listeners.add(listener);
        }

        public void removeListener(NodeListener listener) {
            listeners.remove(listener);
        }

        /**
         * Listeners run synchronously inside the create call, so each one sees the node before the
         * caller has attached it or set its content.
         */
        protected void notifyListeners(CreatedNode n) {
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                final NodeListener current = (NodeListener) it.next();

                current.onNodeCreated(n);
            }
        }

        /**
         * Creates an element without notifying listeners; the anchor wrappers are made this way so
         * they are not recorded.
         */
        Element createRawElement(String tagName) {
            return delegate.createElement(tagName);
        }

        Element createRawElementNS(String namespaceURI, String qualifiedName) {
            return delegate.createElementNS(namespaceURI, qualifiedName);
        }
    }

    /**
     * The ScriptCollector listens for the creation nodes on the
     * document. For the root SVG element, it adds the script elements
     * for the collected scripts. It also scans for any text elements,
     * and records these, because they may require a link wrapper.
     */
    private static class ScriptCollector implements NodeListener {

        /** Storage for the text nodes found while drawing a shape or link */
        final List textNodes;

        /** Storage for the associated scripts in the output stream */
        final List scripts;

        /**
         * Create a new ScriptCollector
         */
        ScriptCollector() {
            textNodes = new ArrayList(8);
            scripts   = new ArrayList(1);
        }

        /**
         * Callback from the document when a new node is created. Check to
         * see if this is the root SVG element, or a text node, and act as
         * appropriate.
         *
         * @param n the node that was created
         */
        public void onNodeCreated(CreatedNode n) {

            // Attributes are reported too, so the checks below go by node name alone; text nodes
            // are named #text and are never recorded.
            Node node = n.node;

            // Check for the root 'svg' element requiring scripts
            if ("svg".equals(node.getNodeName()) && !scripts.isEmpty()) {
                // Any element named svg qualifies, not only the first. It was created by the
                // wrapped document, so its owner is that document rather than the wrapper, and the
                // script and CDATA nodes made here are not reported back to this listener.
                Document doc       = node.getOwnerDocument();
                // The element is brand new, so it has no children and this is null; insertBefore
                // with a null reference appends, so the scripts end up in registration order.
                Node     firstChild = node.getFirstChild();

                for (Iterator it = scripts.iterator(); it.hasNext();) {
                    final Script script = (Script) it.next();
                    String text = script.getText();
                    
                    // Scripts with null or empty text are skipped, so they add no element at all.
                    if (text == null || text.length() <= 0) {
                        continue;                    
                    }
                    
                    Element scriptElement = doc.createElement("script");
                    String  scriptType    = script.getType();

                    // The type attribute is written only when the script's type is non-empty.
                    if ((scriptType != null) && (scriptType.length() > 0)) {
                        scriptElement.setAttribute("type", scriptType);
                    }

                    // The script needs to be wrapped in a <![CDATA[ section,  to
                    // escape any embedded javascript. Without this the parser may
                    // choke if it encounters " or & in the script.
                    scriptElement.appendChild(doc.createCDATASection(text));
                    node.insertBefore(scriptElement, firstChild);
                }
            }

            // Check for text elements.
            if ("text".equals(node.getNodeName())) {
                // Recorded at creation, before it has content; takeTextNode reads it only after
                // the whole item has been drawn.
                textNodes.add(node);
            }
        }

        /**
         * Clear the text nodes.
         */
        void clearTextNodes() {
            // Called before each item is drawn and at the end of writeTo, so matches never cross
            // items or exports.
            textNodes.clear();
        }

        /**
         * Extract the first text node with the specified identifier
         *
         * @param identifier the identifier of the node required
         * @return the matching node, or null if there is none
         */
        Node takeTextNode(String identifier) {
            // Linear scan in creation order; the first element whose text equals the identifier
            // wins and is removed, so it cannot be matched twice, and a null identifier never
            // matches.
            for (Iterator it = textNodes.iterator(); it.hasNext();) {
                Node current = (Node) it.next();

                if (getTextOf(current).equals(identifier)) {
                    it.remove();
                    return current;
                }
            }
            return null;
        }

        /**
         * Add a script to the collected scripts
         *
         * @param script the script to be added
         */
        void addScript(Script script) {
            if (script != null) {
                // Duplicates are kept, so a script added twice is written twice.
                scripts.add(script);
            }
        }

        /**
         * Remove a script from the collected scripts
         *
         * @param script the script to remove
         */
        void removeScript(Script script) {
            if (script != null) {
                scripts.remove(script);
            }
        }

        //=======================================================================
        // Private Implementation

        /**
         * Get the data of the first child of a text element.
         *
         * @param text the text node to use
         * @return the identifier stored in the specified node
         */
        private static String getTextOf(Node text) {
            // Only the first child is read, so it must be a Text node. A text element whose
            // content is split across several children is compared by its first piece only.
            return ((Text) text.getFirstChild()).getData();
        }
    }

}
