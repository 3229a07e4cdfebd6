/*
 * Strips and restores the app.shape prefix. encode turns app.shape.BaseShape into BaseShape and
 * decode turns it back, while names from other packages pass through both unchanged.
 */
package app.io;

/**
 * Shape class names as they are saved: the shape package is left out.
 */
public class ClassNames {

    private static final String SHAPE_PACKAGE = "app.shape.";

    public static String encode(String className) {
        return className.startsWith(SHAPE_PACKAGE) ? className.substring(SHAPE_PACKAGE.length()) : className;
    }

    /** A name with a dot is already whole */
    public static String decode(String name) {
        return name.indexOf('.') < 0 ? SHAPE_PACKAGE + name : name;
    }
}
