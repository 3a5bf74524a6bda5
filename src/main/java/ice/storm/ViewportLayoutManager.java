/*
 * Hands the layout of an AWT container to a viewport's viewportLayout, the same call FramesetInfo
 * makes for child frames.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a viewport, and so its whole frame tree, over the area
 * inside the container's insets.
 */
public class ViewportLayoutManager implements LayoutManager {

    private Viewport vp;

    public ViewportLayoutManager(Viewport vp) {
        this.vp = vp;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        // The preferred size is the container's current size, so this manager asks for nothing
        // beyond what it already has.
        return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        Dimension d = parent.getSize();
        // Example: a 400x300 container with 2-pixel insets on every side gives the viewport x=2,
        // y=2 and a 396x296 area.
        vp.viewportLayout(in.left, in.top, d.width - in.left - in.right,
                          d.height - in.top - in.bottom);
    }
}
