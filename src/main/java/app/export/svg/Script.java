/*
 * Holds a type string and a script text unchanged; Example passes "text/ecmascript" with the
 * highlight function that its onclick attribute calls.
 */
package app.export.svg;

/**
 * A script written into the root of an exported SVG, such as the handlers that hyperlinks call.
 */
public class Script {

    private final String type;
    private final String text;

    public Script(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
