/*
 * Counts an index from zero up to a count fixed at construction; callers read currentIndex and
 * then call next while hasNext holds.
 */
package core.iterator;

/**
 * Walks the link indices 0..n-1 of a drawing.
 */
public class LinkIterator {

    private final int count;
    private int       index;

    public LinkIterator(int count) {
        this.count = count;
    }

    public boolean hasNext() {
        return index < count;
    }

    public int currentIndex() {
        return index;
    }

    public void next() {
        index++;
    }
}
