/*
 * Holds one value and links to its neighbours. The constructor sets prev.next to the new node and
 * leaves next null, so a list is built by creating each node after the current last one, as
 * Contour.add does.
 */
package app.core;

/**
 * A node of a doubly linked list. next and prev are null at the ends.
 */
public class Node2 {

    private final Object value;
    private Node2        prev;
    private Node2        next;

    /** Links the new node after prev, which may be null for the first node */
    public Node2(Object value, Node2 prev) {
        this.value = value;
        this.prev  = prev;
        if (prev != null) {
            prev.next = this;
        }
    }

    public Object getValue() {
        return value;
    }

    public Node2 next() {
        return next;
    }

    public Node2 prev() {
        return prev;
    }
}
