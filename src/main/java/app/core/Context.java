package app.core;

/**
 * What a shape is applied to. Groups hand theirs on to the selected child.
 */
public class Context {
}
