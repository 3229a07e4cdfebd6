/*
 * Holds the immutable id of a link's text label.
 */
package core.shape;

/**
 * A text label of a link. The link writes its id.
 */
public class LinkPart {

    private final String id;

    public LinkPart(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
