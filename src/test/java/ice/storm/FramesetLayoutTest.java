/*
 * Checks how a viewport frameset divides a 600 by 400 panel among its cells. Each test opens a
 * frameset on the panel's top viewport, adds one canvas-backed child viewport per cell, closes the
 * frameset and lays the panel out. It then compares each canvas's bounds with the expected cell.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;

import java.awt.Canvas;
import java.awt.Panel;
import java.awt.Rectangle;

import org.junit.Test;

public class FramesetLayoutTest {

    private Panel panel = new Panel();
    /**
     * Each test sets this before calling frame(), which adds its viewport here.
     */
    private Viewport top;

    /**
     * Wraps a new canvas in a child viewport of top and returns the canvas, whose bounds show
     * where layout put that cell.
     */
    private Canvas frame() {
        Viewport v = new Viewport();
        Canvas c = new Canvas();
        v.pilotComponent = c;
        top.addChild(v);
        return c;
    }

    /**
     * The expected rectangles are computed from this 600 by 400 size.
     */
    private void layout() {
        panel.setSize(600, 400);
        panel.doLayout();
    }

    private Viewport topViewport() {
        StormBase base = new StormBase();
        base.setContainer(panel, "main");
        return base.findViewportByName("main");
    }

    @Test
    public void cellsSplitByPixelsRelativeAndPercent() {
        top = topViewport();
        // The bounds below show the meaning. Column 200 of kind 0 gets 200 pixels, and column 1 of
        // kind 2 gets the remaining 400. Rows 25 and 75 of kind 1 get 25% and 75% of 400, which is
        // 100 and 300. Cells fill row by row.
        top.beginFrameset(new int[] {200, 1}, new int[] {0, 2}, new int[] {25, 75}, new int[] {1, 1});
        Canvas a = frame(), b = frame(), c = frame(), d = frame();
        top.endFrameset();
        layout();
        assertEquals(new Rectangle(0, 0, 200, 100), a.getBounds());
        assertEquals(new Rectangle(200, 0, 400, 100), b.getBounds());
        assertEquals(new Rectangle(0, 100, 200, 300), c.getBounds());
        assertEquals(new Rectangle(200, 100, 400, 300), d.getBounds());
    }

    @Test
    public void nestedFramesetFillsItsCell() {
        top = topViewport();
        top.beginFrameset(new int[] {50, 50}, new int[] {1, 1}, new int[] {100}, new int[] {1});
        // Frames added before the matching endFrameset land in this inner frameset, which fills
        // the outer 300 by 400 cell. Its two equal relative rows take 200 each.
        top.beginFrameset(new int[] {100}, new int[] {1}, new int[] {1, 1}, new int[] {2, 2});
        Canvas a = frame(), b = frame();
        top.endFrameset();
        Canvas c = frame();
        top.endFrameset();
        layout();
        assertEquals(new Rectangle(0, 0, 300, 200), a.getBounds());
        assertEquals(new Rectangle(0, 200, 300, 200), b.getBounds());
        assertEquals(new Rectangle(300, 0, 300, 400), c.getBounds());
    }
}
