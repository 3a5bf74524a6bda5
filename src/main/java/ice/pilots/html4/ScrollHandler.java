package ice.pilots.html4;

/**
 * Moves a DocumentView on keyboard and focus requests.
 */
public interface ScrollHandler {

    /** Called when the view replaces the handler. */
    public void dispose();

    /**
     * Scrolls by a step: 1 line up, 2 line down, 3 line left, 4 line right, 5 page up, 6 page down,
     * 7 top, 8 bottom.
     */
    public void scrollRequest(int reason);

    /** Scrolls so that the document point (x, y) becomes visible. */
    public void scrollRequest(int x, int y);
}
