/*
 * Prints a caught throwable's stack trace to standard error.
 */
package core.log;

/**
 * Reports errors that an operation catches instead of throwing.
 */
public class ErrorLog {

    public static void log(Throwable t) {
        t.printStackTrace();
    }
}
