/*
 * Lets an exporter ask, per pen or link label, for the hyperlink attributes to write around it.
 */
package core.format;

import app.shape.Pen;
import core.shape.LinkPart;

/**
 * Tells which pens and link parts carry a hyperlink. Null or empty attributes mean no link.
 */
public interface HyperlinkFilter {

    LinkAttributes getLinkAttributes(Pen pen);

    LinkAttributes getLinkAttributes(LinkPart part);
}
