/*
 * Builds its message from both version bytes, so expected 0 and found 3 gives "Expected version 0
 * but found 3"; BaseShape.read throws it before reading any field.
 */
package app.io;

import java.io.IOException;

/**
 * Thrown when saved data has a version this code does not read.
 */
public class FormatException extends IOException {

    public FormatException(byte expected, byte found) {
        super("Expected version " + expected + " but found " + found);
    }
}
