package ice.storm;

import java.awt.Container;

/**
 * Supplied by the application to host top-level viewports.
 *
 * @see StormBase#setCallback(StormCallback)
 */
public interface StormCallback {

    void init(StormBase base);

    /**
     * Returns the container of a new top-level viewport, or null to refuse it.
     */
    Container createTopLevelContainer(Viewport vp);

    /**
     * Called when a top-level viewport has been closed.
     */
    void disposeTopLevelContainer(Viewport vp);
}
