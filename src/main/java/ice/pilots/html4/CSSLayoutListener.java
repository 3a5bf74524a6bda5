package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * The view a CSSLayout paints into: it scrolls, repaints, reflows and sets the cursor on request.
 * Coordinates are document coordinates.
 */
public interface CSSLayoutListener {

    /** Fills p with the scroll position and returns it. */
    public Point getScrollPosition(Point p);

    /** Scrolls to (x, y). */
    public void setScrollPosition(int x, int y);

    /** Fills d with the size of the visible area and returns it. */
    public Dimension getViewDimension(Dimension d);

    /** Called before the document is parsed, so the view can lay out while it grows. */
    public void beginAutoLayout();

    /** Called once the document is parsed. */
    public void endAutoLayout();

    /** Repaints the whole view. */
    public void reqRepaint();

    /** Repaints the given area of the document. */
    public void reqRepaint(int x, int y, int width, int height);

    /** Lays the document out again before the next paint. */
    public void reqReflow();

    /** Clears the view and resets its scroll position. */
    public void reqClear();

    /** Sets the cursor to a java.awt.Cursor type. */
    public void setCursor(int cursor);

    /** Creates an off-screen image, used to tile backgrounds. */
    public Image createImage(int width, int height);
}
