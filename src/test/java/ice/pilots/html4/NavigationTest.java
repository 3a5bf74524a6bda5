/*
 * Drives ThePilot through a StormBase and checks how it follows links, targets, framesets,
 * embedded documents, image maps, stopped loads, meta refresh, read errors and its worker thread.
 * The constructor gives each test a fresh temporary directory holding b.html. It also installs a
 * callback that opens a visible 400x300 Frame for every top-level viewport and records it in
 * frames, plus a listener that logs every property change as "viewport property value". Because
 * loading runs on other threads, tests start work with renderContent or DOM events and then poll
 * that log through await and count. tearDown disposes the base, every recorded frame and the
 * files.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Links, frames, embedded documents, meta refresh and page info, joined as the example program
 * joins them: a StormBase whose callback hands out a Frame per top-level viewport.
 */
public class NavigationTest {

    /**
     * A temporary file turned into a directory; every page a test writes goes here, and tearDown
     * deletes its files and then the directory itself.
     */
    private File dir;
    private StormBase base = new StormBase();
    /**
     * Frames in the order the callback created them, one per top-level viewport, so its size tells
     * how many top-level viewports a test has opened.
     */
    private Vector frames = new Vector();
    /** "viewport-name property new-value" of every change. */
    private Vector events = new Vector();
    /**
     * Location of each loader whose change carried the new value "request", query string included;
     * unlike events, load never clears it.
     */
    private Vector requests = new Vector();

    /**
     * JUnit builds a new instance for each test, so every test gets its own directory, base and
     * logs.
     */
    public NavigationTest() throws Exception {
        // createTempFile only reserves a unique name; the delete and mkdir that follow turn that
        // name into a directory.
        dir = File.createTempFile("nav", "");
        dir.delete();
        dir.mkdir();
        // b.html is the common link target, written before any test runs so every link to it
        // resolves to a real file.
        page("b.html", "<html><head><title>B</title></head><body><p>page b</p></body></html>");
        base.setCallback(new StormCallback() {
            public void init(StormBase b) {
            }

            // Named after the viewport, so each new name such as _blank, other or far adds exactly
            // one entry to frames.
            public Container createTopLevelContainer(Viewport vp) {
                Frame f = new Frame(vp.getName());
                f.setSize(400, 300);
                f.setVisible(true);
                frames.addElement(f);
                return f;
            }

            // The frames stay open here; tearDown disposes them after the base.
            public void disposeTopLevelContainer(Viewport vp) {
            }
        });
        // Registered with null, so changes from every viewport arrive here, child and top-level
        // alike, which is how events can hold "_blank …", "top …" or "far …".
        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                events.addElement(((Viewport)e.getSource()).getName() + " " + e.getPropertyName()
                                  + " " + e.getNewValue());
                // For a "request" change the old value is the ContentLoader, and its location is
                // the URL that was actually asked for.
                if ("request".equals(e.getNewValue()))
                    requests.addElement(((ContentLoader)e.getOldValue()).getLocation());
            }
        }, null);
    }

    @After
    public void tearDown() {
        // The base is disposed first and its frames afterwards.
        base.dispose();
        for (int i = 0; i < frames.size(); i++)
            ((Frame)frames.elementAt(i)).dispose();
        // Pages are written flat into dir, so one level of listFiles is enough before the
        // directory can be removed.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    /**
     * Writes the page with the platform's default charset and returns its file URL in the same
     * form the location events carry.
     */
    private String page(String name, String html) throws Exception {
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(html);
        w.close();
        return url(name);
    }

    /**
     * toURI().toURL().toExternalForm() gives the string that matches "… location <url>" entries
     * and the values in requests.
     */
    private String url(String name) throws Exception {
        return new File(dir, name).toURI().toURL().toExternalForm();
    }

    /**
     * Polls every 50 ms for up to 400 rounds, about 20 seconds; on failure the message lists
     * everything seen. Vector is synchronized, so reading it while the listener appends from
     * another thread is allowed.
     */
    private void await(String event) throws Exception {
        for (int i = 0; i < 400 && !events.contains(event); i++)
            Thread.sleep(50);
        assertTrue(event + " in " + events, events.contains(event));
    }

    /**
     * Counts exact repeats of one entry, e.g. the two "_blank location …" events that two clicks
     * on a _blank link produce.
     */
    private int count(String event) {
        int n = 0;
        for (int i = 0; i < events.size(); i++)
            if (event.equals(events.elementAt(i)))
                n++;
        return n;
    }

    /** Loads a page into the top-level viewport "main" and returns its document. */
    private DDocument load(String url) throws Exception {
        // Clearing first keeps an earlier load of the same URL from satisfying the awaits below.
        events.removeAllElements();
        base.renderContent(url, null, "main");
        // Waits for the new location and then for the end of loading, so the returned document is
        // the one for url.
        await("main location " + url);
        await("main contentLoading end");
        return doc("main");
    }

    private DDocument doc(String viewport) {
        // Reaches the DOM through the viewport's pilot, which here must be the HTML pilot.
        return (DDocument)((ThePilot)base.findViewportByName(viewport).getPilot()).getDocument();
    }

    private void dispatch(DNode target, String type) {
        // The event is created by the target's own document, with the given type, and dispatched
        // straight at the target.
        target.dispatchEvent(target.doc.createEvent(type));
    }

    @Test
    public void hoverShowsUrlAndClickLoadsInSameViewport() throws Exception {
        DDocument doc = load(page("a.html", "<html><body><a id=l href=b.html>b</a></body></html>"));
        DElement a = (DElement)doc.getElementById("l");
        dispatch(a, "mouseover");
        assertTrue(events.contains("main statusLine " + url("b.html")));
        dispatch(a, "mouseout");
        assertTrue(events.contains("main statusLine "));
        ((DAnchorElement)a).click();
        await("main location " + url("b.html"));
        assertEquals(1, frames.size());
    }

    @Test
    public void blankUnknownAndBaseTargetsOpenTopLevelWindows() throws Exception {
        DDocument doc = load(page("a.html", "<html><body><a id=n href=b.html target=_blank>n</a>"
                                  + "<a id=o href=b.html target=other>o</a></body></html>"));
        ((DAnchorElement)doc.getElementById("n")).click();
        await("_blank location " + url("b.html"));
        ((DAnchorElement)doc.getElementById("n")).click();
        // The second _blank click logs the same string again, so this loop waits on the count
        // rather than on contains.
        for (int i = 0; i < 400 && count("_blank location " + url("b.html")) < 2; i++)
            Thread.sleep(50);
        assertEquals(3, frames.size());
        ((DAnchorElement)doc.getElementById("o")).click();
        await("other location " + url("b.html"));
        assertEquals(4, frames.size());

        doc = load(page("base.html", "<html><head><base target=\"far\"></head>"
                        + "<body><a id=l href=b.html>b</a></body></html>"));
        ((DAnchorElement)doc.getElementById("l")).click();
        await("far location " + url("b.html"));
        // the next page has no <base>: its links stay in its own viewport
        doc = load(page("plain.html", "<html><body><a id=l href=b.html>b</a></body></html>"));
        ((DAnchorElement)doc.getElementById("l")).click();
        await("main location " + url("b.html"));
    }

    @Test
    public void fragmentLinkAndGotoRefScroll() throws Exception {
        DDocument doc = load(page("a.html", "<html><body><a id=l href=#end>end</a>"
                                  + "<p style=\"height:2000px\">tall</p><a name=end>e</a></body></html>"));
        ThePilot pilot = (ThePilot)base.findViewportByName("main").getPilot();
        // the scroll bars take the document height after the view's own reflow
        for (int i = 0; i < 400 && pilot.getScrollPosition(new Point()).y != 1000; i++) {
            Thread.sleep(50);
            pilot.setScrollPosition(0, 1000);
        }
        pilot.setScrollPosition(0, 0);
        ((DAnchorElement)doc.getElementById("l")).click();
        assertTrue(pilot.getScrollPosition(new Point()).y > 0);
        pilot.setScrollPosition(0, 0);
        pilot.gotoRef("end");
        assertTrue(pilot.getScrollPosition(new Point()).y > 0);
        assertEquals(1, requests.size());
    }

    @Test
    public void framesetRowsShowsBothDocumentsInChildViewports() throws Exception {
        page("a.html", "<html><body><p>a</p></body></html>");
        final Vector mainEvents = new Vector();
        // main gets an empty HTML content before a listener is added for the name "main". That
        // listener then also hears changes from the child bot, as the check below shows.
        base.clearContent("text/html", "main");
        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                mainEvents.addElement(((Viewport)e.getSource()).getName() + " " + e.getNewValue());
            }
        }, "main");
        load(page("fs.html", "<html><frameset rows=\"30%,*\"><frame name=top src=a.html>"
                  + "<frame name=bot src=b.html></frameset></html>"));
        await("top location " + url("a.html"));
        await("bot location " + url("b.html"));
        assertTrue(mainEvents.contains("bot " + url("b.html")));
        Viewport main = base.findViewportByName("main");
        Viewport top = base.findViewportByName("top");
        Viewport bot = base.findViewportByName("bot");
        assertSame(main, top.getParent());
        assertSame(main, bot.getParent());
        Frame f = (Frame)frames.elementAt(0);
        f.validate();
        // Inner height of the frame. With h = 270, top gets 270 * 30 / 100 = 81 and bot 270 - 81 =
        // 189, and bot starts 81 below top.
        int h = f.getHeight() - f.getInsets().top - f.getInsets().bottom;
        assertEquals(h * 30 / 100, top.getPilotComponent().getHeight());
        assertEquals(h - h * 30 / 100, bot.getPilotComponent().getHeight());
        // bot starts directly below top, with no gap between the rows.
        assertEquals(top.getPilotComponent().getY() + h * 30 / 100, bot.getPilotComponent().getY());
        // both documents, laid out side by side, have the user agent sheet's body padding
        await("top contentRendering end");
        await("bot contentRendering end");
        // The first <p> in each child document starts 8 pixels from the left edge of its own
        // viewport, not offset by the other frame.
        assertEquals(8, left(top));
        assertEquals(8, left(bot));
    }

    /**
     * x of the first <p> in the viewport's document, as its view's findPosition reports it.
     */
    private int left(Viewport frame) {
        ThePilot pilot = (ThePilot)frame.getPilot();
        Point at = new Point();
        pilot.getView().findPosition((DNode)pilot.getDocument().getElementsByTagName("p").item(0), at);
        return at.x;
    }

    @Test
    public void iframeAndObjectEmbedNestedViewports() throws Exception {
        load(page("e.html", "<html><body><iframe src=b.html width=200 height=100></iframe>"
                  + "<object data=b.html type=text/html width=200 height=100></object></body></html>"));
        Viewport main = base.findViewportByName("main");
        int embedded = 0;
        // The count is redone from scratch each round until both children exist. getChildren can
        // return null while main has none yet.
        for (int i = 0; i < 400 && embedded < 2; i++) {
            Thread.sleep(50);
            embedded = 0;
            Enumeration e = main.getChildren();
            while (e != null && e.hasMoreElements())
                if (url("b.html").equals(((Viewport)e.nextElement()).getLocation()))
                    embedded++;
        }
        assertEquals(2, embedded);
    }

    @Test
    public void imageMapAreasAndServerSideIsmapFollowLinks() throws Exception {
        DDocument doc = load(page("m.html", "<html><body><img src=x.png usemap=#m>"
                                  + "<map name=m><area id=r shape=rect coords=0,0,10,10 href=b.html></map>"
                                  + "<a href=srv.html><img id=s src=x.png ismap></a></body></html>"));
        DNode area = (DNode)doc.getElementById("r");
        dispatch(area, "mouseover");
        assertTrue(events.contains("main statusLine " + url("b.html")));
        dispatch(area, "click");
        await("main location " + url("b.html"));

        doc = load(url("m.html"));
        DNode img = (DNode)doc.getElementById("s");
        DOMEvent click = (DOMEvent)doc.createEvent("click");
        // With posX 12 and posY 34 the request must be ".../srv.html?12,34".
        click.posX = 12;
        click.posY = 34;
        img.dispatchEvent(click);
        for (int i = 0; i < 400 && !requests.contains(url("srv.html") + "?12,34"); i++)
            Thread.sleep(50);
        assertTrue(requests.toString(), requests.contains(url("srv.html") + "?12,34"));
        await("main contentLoading error");
    }

    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile boolean released;

    @Test
    public void stoppedLoadLeavesTheViewportReady() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            // Synchronized because wait needs the handler's monitor. Nothing calls notify, so
            // every wait lasts its 100 ms, and the request is held at most 100 × 100 ms before an
            // empty 200 answer.
            public synchronized void handle(HttpExchange x) throws java.io.IOException {
                try {
                    for (int i = 0; i < 100 && !released; i++)
                        wait(100);
                } catch (InterruptedException e) {
                }
                x.sendResponseHeaders(200, 0);
                x.getResponseBody().close();
            }
        });
        server.start();
        try {
            base.renderContent("http://127.0.0.1:" + server.getAddress().getPort() + "/s.html", null, "main");
            await("main contentLoading connect");
            base.stopLoading("main");
            // Releases the server thread only after stopLoading, so the stop happens while the
            // request is still pending.
            released = true;
            for (int i = 0; i < 400 && !"ready".equals(base.getViewportState("main")); i++)
                Thread.sleep(50);
            assertEquals("ready", base.getViewportState("main"));
            assertTrue(events.contains("main contentLoading stop"));
            assertFalse(events.contains("main contentLoading begin"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void metaRefreshLoadsAfterDelayAndHttpHeadersArePageInfo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // The page is chosen only by the end of the request path.
                byte[] body = (x.getRequestURI().getPath().endsWith("r.html")
                               ? "<html><head><meta http-equiv=refresh content=\"1; url=b.html\"></head>"
                               + "<body>r</body></html>" : "<html><body>b</body></html>").getBytes();
                x.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
                x.sendResponseHeaders(200, body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            load(root + "r.html");
            ThePilot pilot = (ThePilot)base.findViewportByName("main").getPilot();
            assertEquals("text/html; charset=ISO-8859-1", pilot.getPageInfo("content-type"));
            long start = System.currentTimeMillis();
            await("main location " + root + "b.html");
            // 500 rather than 1000 ms because part of the refresh delay may already have passed
            // before start was read.
            assertTrue(System.currentTimeMillis() - start >= 500);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readErrorClosesTheStreamAndEndsTheParse() throws Exception {
        load(url("b.html"));
        ThePilot pilot = (ThePilot)base.findViewportByName("main").getPilot();
        final byte[] html = "<p id=p onclick=\"document.write('<b id=w>new</b>')\">x".getBytes();
        // A one-element array, so the anonymous stream can set the flag that the test reads
        // afterwards.
        final boolean[] closed = new boolean[1];
        InputStream in = new InputStream() {
            int n;
            public int read() throws IOException {
                // After the last byte, every further read fails instead of returning -1, so the
                // parse never sees a normal end of input.
                if (n == html.length)
                    throw new IOException("connection reset");
                return html[n++];
            }
            public void close() {
                closed[0] = true;
            }
        };
        // Here parse is called on the pilot directly, after clearing it for text/html, without
        // going through StormBase's loading.
        pilot.clear("text/html");
        try {
            pilot.parse(new ContentLoader(new URL(url("c.html")), in, "text/html"));
            // Reached only if parse returns normally despite the failing stream.
            fail();
        } catch (IOException e) {
        }
        assertTrue(closed[0]);
        // the page's scripts may still write a new page
        DDocument doc = doc("main");
        dispatch((DNode)doc.getElementById("p"), "click");
        assertNotNull(doc.getElementById("w"));
    }

    /**
     * Counts live threads named "html4-awt". activeCount is only an estimate, so ten spare slots
     * are added, and enumerate returns how many it actually filled.
     */
    private static int workers() {
        Thread[] ts = new Thread[Thread.activeCount() + 10];
        int n = 0;
        for (int i = Thread.enumerate(ts) - 1; i >= 0; i--)
            if (ts[i].getName().equals("html4-awt"))
                n++;
        return n;
    }

    @Test
    public void viewTakenOffAndBackAtOnceKeepsOneWorker() throws Exception {
        load(url("b.html"));
        Thread.sleep(300);
        int before = workers();
        // The frame's first component is the view, and the view's first component is the document
        // panel.
        Container view = (Container)((Frame)frames.elementAt(0)).getComponent(0);
        Component panel = view.getComponent(0);
        view.remove(panel);
        view.add(panel, BorderLayout.CENTER);
        // Polls for up to 40 × 50 ms for the count to settle back.
        for (int i = 0; i < 40 && workers() != before; i++)
            Thread.sleep(50);
        assertEquals(before, workers());
    }
}
