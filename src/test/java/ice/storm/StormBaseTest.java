/*
 * Tests StormBase across pilot and scripter mappings, an extra mapping file in the working
 * directory, MIME enabling, vetoable load events, viewport lookup, callback-hosted windows and
 * stopping a render. Several tests use slowBase, whose factory maps a private content type to
 * SlowPilot. SlowPilot's static latches let the test know when parsing has started and decide when
 * it ends.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StormBaseTest {

    private static final String HTML_PILOT = "ice.pilots.html4.ThePilot";

    /**
     * Assumes the base's pilot factory is a DefaultFactory and reads its cache field directly.
     */
    private static Cache cacheOf(StormBase base) {
        return ((DefaultFactory)base.getPilotFactory()).cache;
    }

    /**
     * The "content/unknown" type forces the cache to choose the pilot from the file extension.
     */
    private static PilotInfo[] infosByExtension(Cache cache, String file) throws Exception {
        return cache.getPilotInfos(new ContentLoader(new URL("file:/tmp/" + file), "content/unknown"));
    }

    @Test
    public void defaultFactoryMapsHtmlAndScripter() throws Exception {
        StormBase base = new StormBase();
        Cache cache = cacheOf(base);
        assertEquals(HTML_PILOT, cache.getPilotInfos("text/html")[0].className);
        assertEquals(HTML_PILOT, infosByExtension(cache, "a.html")[0].className);
        assertEquals("ice.scripters.Scripter", base.getScripterFactory().getScripterInfo("ECMAScript").className);
    }

    @Test
    public void stormFileInWorkingDirectoryAddsEntries() throws Exception {
        File dir = File.createTempFile("storm", "");
        dir.delete();
        dir.mkdir();
        File file = new File(dir, "storm");
        FileWriter w = new FileWriter(file);
        // Each pilot property ends with " ;\", so the backslash joins the next line into one
        // entry. The image/png section then maps the .png extension to that type.
        w.write("pilot:\nname=Images ;\\\nclassname=example.ImagePilot ;\\\ncontent_types=image/png\n"
                + "image/png:\nfile_extensions=.png\n");
        w.close();
        String userDir = System.getProperty("user.dir");
        // The working directory points at the temporary directory only while the base is built and
        // its factory is fetched. The file is deleted afterwards, yet the assertions below still
        // find its entries.
        System.setProperty("user.dir", dir.getPath());
        StormBase base;
        try {
            base = new StormBase();
            base.getPilotFactory();
        } finally {
            System.setProperty("user.dir", userDir);
            file.delete();
            dir.delete();
        }
        Cache cache = cacheOf(base);
        assertEquals("example.ImagePilot", infosByExtension(cache, "b.png")[0].className);
        // The built-in HTML mapping is still present, so the file's entries are added alongside
        // it.
        assertEquals(HTML_PILOT, cache.getPilotInfos("text/html")[0].className);
    }

    @Test
    public void disabledMimeTypeIsSeenByPilotContext() {
        StormBase base = new StormBase();
        base.setContainer(new Panel(), "main");
        PilotContext ctx = base.findViewportByName("main").getPilotContext();
        // The change is made on the base after the context was taken, and the context still
        // reports it.
        base.setMimeTypeEnabled("image/gif", false);
        assertFalse(ctx.isMimeTypeEnabled("image/gif"));
        assertTrue(ctx.isMimeTypeEnabled("image/jpeg"));
    }

    /**
     * Logs each change as "name value". It vetoes any change whose new value is "request".
     */
    static class Recorder implements PropertyChangeListener, VetoableChangeListener {
        Vector events = new Vector();

        public void propertyChange(PropertyChangeEvent e) {
            events.addElement(e.getPropertyName() + " " + e.getNewValue());
        }

        public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
            if ("request".equals(e.getNewValue()))
                throw new PropertyVetoException("no", e);
        }
    }

    @Test
    public void vetoedRequestStopsTheLoad() throws Exception {
        StormBase base = new StormBase();
        base.setContainer(new Panel(), "main");
        Recorder r = new Recorder();
        // Registered with a null viewport name, it still receives the events from "main".
        base.addPropertyChangeListener(r, null);
        base.renderContent("file:/tmp/none.html", null, "main");
        // Polls for up to 5 seconds until the viewport returns to "ready" after the vetoed load.
        for (int i = 0; i < 100 && !"ready".equals(base.getViewportState("main")); i++)
            Thread.sleep(50);
        assertEquals("ready", base.getViewportState("main"));
        assertTrue(r.events.contains("contentLoading request"));
        // The veto at the request stage ends the load before the connect stage is reported.
        assertFalse(r.events.contains("contentLoading connect"));
    }

    @Test
    public void viewportsAreFoundByNameOrIdUntilClosed() {
        StormBase base = new StormBase();
        base.setContainer(new Panel(), "main");
        Viewport vp = base.findViewportByName("main");
        // A viewport can also be found by its id.
        assertSame(vp, base.findViewportByName(vp.getId()));
        assertEquals("empty", base.getViewportState("main"));
        base.closeViewport("main");
        assertNull(base.findViewportByName("main"));
        assertNull(base.getViewportState("main"));
    }

    @Test
    public void callbackHostsNewTopLevelViewports() {
        final Vector created = new Vector();
        final Vector disposed = new Vector();
        StormBase base = new StormBase();
        base.setCallback(new StormCallback() {
            public void init(StormBase b) {
            }

            public Container createTopLevelContainer(Viewport vp) {
                created.addElement(vp);
                return new Panel();
            }

            public void disposeTopLevelContainer(Viewport vp) {
                disposed.addElement(vp);
            }
        });
        // Clearing content into an unknown name makes the base ask the callback for a top-level
        // container. The viewport it passes in is the one then found as "win", and closing it
        // hands the same viewport to disposeTopLevelContainer.
        base.clearContent("text/plain", "win");
        assertSame(created.elementAt(0), base.findViewportByName("win"));
        base.closeViewport("win");
        assertEquals(created, disposed);
    }

    /** A pilot whose parse waits until the test lets it go. */
    public static class SlowPilot extends Pilot {
        /**
         * The static latches are shared by every instance and are usable only once per run.
         * parsing signals that parse has been entered, and release lets parse return.
         */
        static CountDownLatch parsing = new CountDownLatch(1);
        static CountDownLatch release = new CountDownLatch(1);

        public Component createComponent() {
            return null;
        }

        public String getCurrentLocation() {
            return null;
        }

        public URL getBaseLocation() {
            return null;
        }

        public void gotoRef(String ref) {
        }

        public void clear(String contentType) {
        }

        /**
         * Blocks for at most 10 seconds so a failing test cannot hang the render thread forever.
         */
        public void parse(ContentLoader loader) {
            parsing.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Registers only SlowPilot, for the made-up type "text/x-slow", and attaches a panel as
     * "main".
     */
    private static StormBase slowBase() {
        DefaultFactory factory = new DefaultFactory();
        PilotInfo info = new PilotInfo();
        info.className = SlowPilot.class.getName();
        info.supportedContentTypes = new String[] {"text/x-slow"};
        factory.addPilotInfo(info);
        StormBase base = new StormBase();
        base.setPilotFactory(factory);
        base.setContainer(new Panel(), "main");
        return base;
    }

    @Test
    public void emptyFactoryReusesNoPilot() {
        // A factory with no pilot info added does not report SlowPilot as able to handle the slow
        // type.
        assertFalse(new DefaultFactory().isContentTypeSupported(new SlowPilot(), null, "text/x-slow"));
    }

    @Test
    public void reservedTargetClearsTheContextsOwnViewport() {
        StormBase base = slowBase();
        Viewport vp = base.findViewportByName("main");
        // "_self" from the viewport's own context targets that same viewport, so its pilot becomes
        // a SlowPilot.
        vp.getPilotContext().clearContent("text/x-slow", "_self");
        assertTrue(vp.getPilot() instanceof SlowPilot);
    }

    @Test
    public void stopIsNotHeldUpByAFullRender() throws Exception {
        final StormBase base = slowBase();
        Thread render = new Thread() {
            public void run() {
                try {
                    base.renderContentFully(new ContentLoader(new URL("file:/tmp/slow"), "text/x-slow"), "main");
                } catch (Exception e) {
                }
            }
        };
        render.start();
        try {
            // Waits until the render is inside parse, so the stop below arrives while the full
            // render is still blocked.
            assertTrue(SlowPilot.parsing.await(10, TimeUnit.SECONDS));
            Thread stop = new Thread() {
                public void run() {
                    base.stopLoading("main");
                }
            };
            stop.start();
            // The stop must finish within 2 seconds while parse is still held.
            stop.join(2000);
            assertFalse(stop.isAlive());
        } finally {
            // Releases the parse and joins the render thread so it does not outlive the test.
            SlowPilot.release.countDown();
            render.join();
        }
    }
}
