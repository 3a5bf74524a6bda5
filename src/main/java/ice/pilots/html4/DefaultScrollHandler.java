/*
 * Scrolls a DocumentView for numbered requests. Line steps move 20 pixels and page steps move one
 * view height. Top goes to the origin and bottom to the full document size. A point request
 * scrolls only when the point lies outside the visible rectangle, and then places it just inside
 * the top-left corner.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

public class DefaultScrollHandler implements ScrollHandler
{
    DocumentView theDocView;

    public DefaultScrollHandler(DocumentView docView)
    {
        theDocView = docView;
    }

    /**
     * The bounds are inclusive: at scroll y 100 with a view height of 400, y from 100 to 500
     * counts as visible and 501 does not.
     */
    private boolean isVisible(int x, int y) {
        Point pos = new Point();
        theDocView.getScrollPosition(pos);
        Dimension dim = new Dimension();
        theDocView.getViewDimension(dim);
        if (x<pos.x || x>pos.x+dim.width || y<pos.y || y>pos.y+dim.height) {
            return false;
        } else {
            return true;
        }
    }

    public void dispose()
    {
    }

    public void scrollRequest(int reason)
    {
        Point pos = new Point();
        theDocView.getScrollPosition(pos);
        Dimension dim = new Dimension();
        theDocView.getViewDimension(dim);
        // Reason codes other than 1 to 8 change nothing.
        switch (reason) {
            case 1: // line up
                theDocView.setScrollPosition(pos.x,pos.y-20);
                break;
            case 2: // line down
                theDocView.setScrollPosition(pos.x,pos.y+20);
                break;
            case 3: // line left
                theDocView.setScrollPosition(pos.x-20,pos.y);
                break;
            case 4: // line right
                theDocView.setScrollPosition(pos.x+20,pos.y);
                break;
            case 5: // page up
                theDocView.setScrollPosition(pos.x,pos.y-dim.height);
                break;
            case 6: // page down
                theDocView.setScrollPosition(pos.x,pos.y+dim.height);
                break;
            case 7: // top
                theDocView.setScrollPosition(0,0);
                break;
            case 8: // bottom
                // dim is reused to hold the document size, and the position is set to its full
                // width and height.
                theDocView.getDocumentDimension(dim);
                theDocView.setScrollPosition(dim.width, dim.height);
                break;
        }
    }

    public void scrollRequest(int x, int y)
    {
        Point pos = new Point();
        theDocView.getScrollPosition(pos);
        Dimension dim = new Dimension();
        theDocView.getViewDimension(dim);
        // A point outside the view is placed 10 pixels in from the top-left, so (300, 900) scrolls
        // to (290, 890).
        if (!isVisible(x,y)) {
            theDocView.setScrollPosition(x-10, y-10);
        }
    }
}
