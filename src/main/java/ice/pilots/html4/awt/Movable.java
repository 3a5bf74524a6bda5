package ice.pilots.html4.awt;

/**
 * A component on the document panel that follows its box when the document scrolls.
 */
interface Movable {

    /** Places the component at its box's position less the scroll offset. */
    void syncLocation(int scrollX, int scrollY);
}
