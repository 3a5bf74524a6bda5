package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * The scrollable view of a document, as the scroll handlers and the search see it. All values are
 * in document coordinates.
 */
public interface DocumentView {

    /** Fills p with the scroll position and returns it. */
    public Point getScrollPosition(Point p);

    /** Fills d with the size of the visible area and returns it. */
    public Dimension getViewDimension(Dimension d);

    /** Fills d with the size of the laid out document and returns it. */
    public Dimension getDocumentDimension(Dimension d);

    /** Scrolls to (x, y); the view keeps the position inside the document. */
    public void setScrollPosition(int x, int y);

    /** True if the document point (x, y) lies in the visible area. */
    public boolean isVisibleOnScreen(int x, int y);
}
