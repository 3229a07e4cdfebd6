/*
 * Counts shape indices from zero; the count is captured when built, so shapes added afterwards are
 * not visited.
 */
package core.iterator;

/**
 * Walks the shape indices 0..n-1 of a drawing.
 */
public class ShapeIterator {

    private final int count;
    private int       index;

    public ShapeIterator(int count) {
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
