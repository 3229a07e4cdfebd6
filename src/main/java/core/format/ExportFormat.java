/*
 * Declares a format's description, extension and binary flag, and how it reads and writes a
 * Drawing through streams. Neither stream method declares a checked exception, so implementations
 * cannot throw IOException from them.
 */
package core.format;

import core.shape.Drawing;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file format that a drawing is written to or read from.
 */
public abstract class ExportFormat {

    public abstract String getDescription();

    public abstract String getExtension();

    public abstract boolean isBinaryFormat();

    public abstract void readFrom(Drawing d, InputStream in);

    public abstract void writeTo(Drawing d, OutputStream out);
}
