/*
 * Writes four small HTML pages to a temporary directory and shows them in a "main" viewport hosted
 * by a Frame. A listener records every "location" change in order. After each navigation call the
 * test waits for one more recorded location before checking the history order and the back and
 * forward flags.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;

/**
 * Back, forward and reload through StormBase, with the HTML pilot rendering each page.
 */
public class HistoryTest {

    private StormBase base = new StormBase();
    /** Locations the viewport has shown, in order. */
    private Vector shown = new Vector();

    /**
     * Writes a page whose body is its file name. It returns the file's URL string, which is
     * compared with the recorded location values.
     */
    private String page(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write("<html><body>" + name + "</body></html>");
        w.close();
        f.deleteOnExit();
        return f.toURI().toURL().toExternalForm();
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 seconds, for n locations. It then asserts exactly
     * n, so an unexpected extra location also fails.
     */
    private void await(int n) throws Exception {
        for (int i = 0; i < 400 && shown.size() < n; i++)
            Thread.sleep(50);
        assertEquals(n, shown.size());
    }

    @Test
    public void backForwardAndReloadFollowTheVisitedOrder() throws Exception {
        // Uses the unique temporary file name as a directory by deleting the file and creating a
        // directory in its place.
        File dir = File.createTempFile("hist", "");
        dir.delete();
        dir.mkdir();
        dir.deleteOnExit();
        String a = page(dir, "a.html"), b = page(dir, "b.html"), c = page(dir, "c.html"), d = page(dir, "d.html");
        Frame frame = new Frame();
        frame.setSize(300, 200);
        base.setContainer(frame, "main");
        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("location"))
                    shown.addElement(e.getNewValue());
            }
        }, "main");
        try {
            base.renderContent(a, null, "main");
            await(1);
            base.renderContent(b, null, "main");
            await(2);
            base.renderContent(c, null, "main");
            await(3);
            assertTrue(base.canGoBack("main"));
            assertFalse(base.canGoForward("main"));

            // From c, going back twice shows b and then a. At a there is nothing further back.
            // Going forward shows b, and reloading shows b again without moving in the history, so
            // both directions stay available.
            base.goBack("main");
            await(4);
            base.goBack("main");
            await(5);
            assertFalse(base.canGoBack("main"));
            base.goForward("main");
            await(6);
            base.reload("main");
            await(7);
            assertTrue(base.canGoBack("main"));
            assertTrue(base.canGoForward("main"));
            String[] order = {a, b, c, b, a, b, b};
            for (int i = 0; i < order.length; i++)
                assertEquals(order[i], shown.elementAt(i));

            // Loading d while at b drops c from the forward list, so going back from d returns to
            // b, the ninth recorded location.
            base.renderContent(d, null, "main");
            await(8);
            assertFalse(base.canGoForward("main"));
            base.goBack("main");
            await(9);
            assertEquals(b, shown.elementAt(8));
        } finally {
            // Disposes the base and the frame even when an assertion fails.
            base.dispose();
            frame.dispose();
        }
    }
}
