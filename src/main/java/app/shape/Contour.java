/*
 * Appends points through Node2 and sets first only on the first add; an empty contour has both
 * ends null.
 */
package app.shape;

import app.core.Node2;

/**
 * The points of a link, as a doubly linked list.
 */
class Contour {

    private Node2 first;
    private Node2 last;

    void add(Object value) {
        last = new Node2(value, last);
        if (first == null) {
            first = last;
        }
    }

    Node2 getFirst() {
        return first;
    }

    Node2 getLast() {
        return last;
    }
}
