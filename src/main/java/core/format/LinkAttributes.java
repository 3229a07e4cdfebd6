/*
 * Holds a hyperlink's attributes in insertion order, so iterating names yields them in the order
 * they were first set.
 */
package core.format;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name/value pairs of a hyperlink, kept in the order they were set.
 */
public class LinkAttributes {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public void setAttribute(String name, String value) {
        // Setting a name again replaces its value but keeps its first position, as LinkedHashMap
        // does.
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Iterator<String> attributeNames() {
        return attributes.keySet().iterator();
    }

    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }
}
