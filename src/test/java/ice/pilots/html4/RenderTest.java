/*
 * Shows pages in a real AWT Frame through StormBase and ThePilot, then checks boxes, computed
 * styles, painted pixels, scrolling, keys, focus, selection, search, zoom, images, applets and
 * nested pilots. It also checks layout rules for tables, floats, lists and fixed boxes, and the
 * OutlinePainter. The nested View is the harness, also used by PrintTest: it writes files into a
 * temporary directory, loads them into the viewport "main", and waits on its log of property
 * changes rather than on fixed sleeps. Tests read layout through the pilot's view, and read
 * colours by painting the document panel into a BufferedImage. The @After method closes whatever
 * view a test created.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ice.storm.ContentLoader;
import ice.storm.DefaultFactory;
import ice.storm.LPilot;
import ice.storm.PilotInfo;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Pages shown the way ice.example.Browser shows them: a StormBase with a Frame, ThePilot and its
 * AWT view.
 */
public class RenderTest {

    /** One viewport "main" in a frame; every property change is kept as "name value". */
    static class View implements PropertyChangeListener {
        /**
         * Made visible in the constructor, so the view inside it gets a real size before any page
         * is laid out.
         */
        Frame frame = new Frame();
        StormBase base = new StormBase();
        Vector events = new Vector();
        /**
         * Set by load once a page has finished loading; null until the first show or load.
         */
        ThePilot pilot;
        File dir;

        /**
         * The frame is given the requested size and holds the viewport "main". This object listens
         * to changes from every viewport.
         */
        View(int width, int height) throws Exception {
            dir = File.createTempFile("page", "");
            dir.delete();
            dir.mkdir();
            frame.setSize(width, height);
            frame.setVisible(true);
            base.setContainer(frame, "main");
            base.addPropertyChangeListener(this, null);
        }

        /**
         * The log is also the monitor that waitFor waits on, so appends happen under it and
         * notifyAll wakes a waiting test at once.
         */
        public void propertyChange(PropertyChangeEvent e) {
            synchronized (events) {
                events.addElement(e.getPropertyName() + " " + e.getNewValue());
                events.notifyAll();
            }
        }

        /**
         * Each char is written as one ISO-8859-1 byte, so test pages stay at most Latin-1.
         */
        File write(String name, String text) throws Exception {
            File f = new File(dir, name);
            FileOutputStream out = new FileOutputStream(f);
            out.write(text.getBytes("ISO-8859-1"));
            out.close();
            return f;
        }

        /** A 50x40 red PNG. */
        void png(String name) throws Exception {
            BufferedImage img = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(Color.red);
            g.fillRect(0, 0, 50, 40);
            ImageIO.write(img, "png", new File(dir, name));
        }

        /** Loads a page and waits until it is laid out, its images too. */
        View show(String html) throws Exception {
            return load(write("page.html", html).toURI().toURL().toString());
        }

        /**
         * from marks where this load's events start: the log is never cleared, so waitFor and
         * settle must skip everything earlier. The pilot is looked up again after each load.
         */
        View load(String url) throws Exception {
            int from = events.size();
            base.renderContent(url, null, "main");
            waitFor("contentLoading end", from);
            pilot = (ThePilot) base.findViewportByName("main").getPilot();
            settle(from);
            return this;
        }

        /** Waits for the layout, then until the images are in and the view is quiet. */
        void settle(int from) throws Exception {
            waitFor("contentRendering end", from);
            long end = System.currentTimeMillis() + 10000;
            for (int n = -1; n != events.size() || loading(); ) {
                assertTrue("not settled: " + events, System.currentTimeMillis() < end);
                n = events.size();
                Thread.sleep(300); // the view's loop reflows and places its controls every 100 ms
            }
        }

        /**
         * Only the latest outstandingImages event counts: true unless it reads "outstandingImages
         * 0", and false if no such event has arrived.
         */
        private boolean loading() {
            for (int i = events.size() - 1; i >= 0; i--)
                if (((String) events.elementAt(i)).startsWith("outstandingImages"))
                    return !events.elementAt(i).equals("outstandingImages 0");
            return false;
        }

        /**
         * Returns the index of the first matching entry at or after from. The assertion fails once
         * time runs out, which also means wait is never called with 0, a wait with no limit.
         */
        int waitFor(String event, int from) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            synchronized (events) {
                for (;;) {
                    for (int i = from; i < events.size(); i++)
                        if (events.elementAt(i).equals(event))
                            return i;
                    long left = end - System.currentTimeMillis();
                    assertTrue("no " + event + " in " + events, left > 0);
                    events.wait(left);
                }
            }
        }

        /** The view's document panel: the component that gets the mouse and the keys. */
        Component panel() {
            // The frame's first component is the view: its child 0 is the document panel, and
            // child 1 is the scroll bar that keysScrollAndTabMovesTheFocus checks.
            return ((Container) frame.getComponent(0)).getComponent(0);
        }

        DElement byId(String id) {
            return (DElement) pilot.getDocument().getElementById(id);
        }

        CSSBox box(DNode n) {
            return pilot.getView().getCSSBox(n);
        }

        /** Where an image or object is shown. */
        Rectangle object(String id) {
            Rectangle r = new Rectangle();
            // The first child box of the element's box is the one that shows the image or object,
            // so its bounding box gives the drawn size and place.
            box(byId(id)).getFirstChild().findBoundingBox(r);
            return r;
        }

        Rectangle bounds(DNode n) {
            Rectangle r = new Rectangle();
            pilot.getView().findBoundingBox(n, r);
            return r;
        }

        void key(int code, int modifiers) {
            Component c = panel();
            // Only a KEY_PRESSED event is sent, with no typed or released event, and it goes
            // straight to the panel.
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
        }

        static void mouse(Component c, int id, int x, int y) {
            // Button 1 with a click count of 1; click sends a press and a release at the same
            // point.
            c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        }

        static void click(Component c, int x, int y) {
            mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
            mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
        }

        Point scroll() {
            return pilot.getScrollPosition(new Point());
        }

        /** What the view shows, painted the way AWT paints it. */
        BufferedImage screen() {
            Component c = panel();
            // Painted by calling paint directly, so the image shows the state at this moment
            // rather than after a queued repaint.
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            c.paint(g);
            g.dispose();
            return img;
        }

        void close() {
            base.dispose();
            frame.dispose();
            delete(dir);
        }

        /**
         * Recursive: listFiles returns null for a plain file, which ends the recursion at the
         * leaves.
         */
        static void delete(File f) {
            File[] files = f.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                delete(files[i]);
            f.delete();
        }
    }

    /**
     * Left null by tests that never build a view; close only disposes a view that exists.
     */
    private View view;

    @After
    public void close() {
        if (view != null)
            view.close();
    }

    @Test
    public void pageBecomesBoxesWithStylesAndTitle() throws Exception {
        view = new View(500, 460);
        view.png("dot.png");
        view.show("<html><head><title>Styled</title><style>h1 { color: #000080; border: 2px solid red }"
                  + " .box { margin: 20px; width: 200px }</style></head><body bgcolor=#ccffcc>"
                  + "<h1 id=h>Head</h1><div id=d class=box>box</div>"
                  + "<p>A <span id=s style=\"color: red\">red</span> word."
                  + "<img id=i src=dot.png align=left><span id=t>beside the float</span></p><ul><li>one</ul>"
                  + "<table border=1><tr><td id=c1>a</td><td id=c2>b</td></tr></table>"
                  + "<span id=l1>one</span><br><span id=l2>two</span><hr id=r><pre id=p>a  b\n c</pre>"
                  + "</body></html>");
        assertTrue(view.events.contains("title Styled"));

        CSSBox h1 = view.box(view.byId("h"));
        assertEquals(2, h1.css.border_top_width);
        assertEquals(new Color(0, 0, 128), h1.css.color);
        assertEquals(Color.red, view.box(view.byId("s")).css.color);
        CSSBox div = view.box(view.byId("d"));
        assertEquals(200, div.width);
        assertEquals(28, view.bounds(view.byId("d")).x); // body padding 8 + margin 20

        Rectangle img = view.bounds(view.byId("i"));
        assertEquals(new Dimension(50, 40), img.getSize());
        Rectangle beside = view.bounds(view.byId("t").first);
        // The text after the float starts right of the image's 50 px and above its bottom edge, so
        // it flows beside the image.
        assertTrue(beside.x >= img.x + 50 && beside.y < img.y + 40);

        Rectangle c1 = view.bounds(view.byId("c1")), c2 = view.bounds(view.byId("c2"));
        assertEquals(c1.y, c2.y);
        assertTrue(c2.x >= c1.x + c1.width);
        assertTrue(view.bounds(view.byId("l2")).y > view.bounds(view.byId("l1")).y);
        assertTrue(view.box(view.byId("r")).width > 400);
        assertEquals("a  b\n c", ((DTextNode) view.byId("p").first).getData());

        Dimension doc = view.pilot.getDocumentDimension(new Dimension());
        Dimension shown = view.pilot.getViewDimension(new Dimension());
        // The document is as wide as the view but shorter, so the view shows space below the page.
        assertEquals(shown.width, doc.width);
        assertTrue(doc.height < shown.height);
        // the body colour is the canvas: it also fills the view below the page
        BufferedImage screen = view.screen();
        assertEquals(screen.getRGB(2, 2), screen.getRGB(2, shown.height - 2));
    }

    @Test
    public void zoomAndRefreshLayOutAgain() throws Exception {
        view = new View(400, 300);
        view.show("<p id=p>text</p>");
        int size = view.box(view.byId("p")).css.font_size;
        assertEquals(100, view.pilot.getZoom());

        // Every relayout is awaited from the log position taken just before the change.
        int from = view.events.size();
        view.pilot.setZoom(200);
        view.settle(from);
        assertEquals(200, view.pilot.getZoom());
        assertEquals(size * 2, view.box(view.byId("p")).css.font_size, 1);

        view.pilot.setZoom(100);
        System.setProperty("ice.pilots.html4.baseFontSize", "20");
        try {
            from = view.events.size();
            view.pilot.refresh();
            view.settle(from);
            assertEquals(size * 2, view.box(view.byId("p")).css.font_size, 1);
        } finally {
            System.getProperties().remove("ice.pilots.html4.baseFontSize");
            FontCache.setBaseFontSize(10);
        }
    }

    @Test
    public void imagesLoadThroughTheSharedCache() throws Exception {
        view = new View(400, 300);
        view.png("dot.png");
        view.show("<img id=a src=dot.png><img id=b src=dot.png width=20 height=10>");
        // one image to load for both (none when it comes in before prepareImage answers)
        assertFalse(view.events.contains("outstandingImages 2"));
        Rectangle a = view.object("a");
        assertEquals(new Dimension(50, 40), a.getSize());
        assertEquals(new Dimension(20, 10), view.object("b").getSize());
        assertEquals(Color.red, new Color(view.screen().getRGB(a.x + 25, a.y + 20)));
    }

    /** A long page: a link, a text field, 80 paragraphs, a far link. */
    private static String longPage() {
        StringBuffer sb = new StringBuffer("<p id=top>first words here <a href=a.html>near</a> <input name=q></p>");
        for (int i = 0; i < 80; i++)
            sb.append("<p>para ").append(i).append("</p>");
        return sb.append("<p><a id=far href=b.html>far</a> needle</p><p>tail</p>").toString();
    }

    @Test
    public void keysScrollAndTabMovesTheFocus() throws Exception {
        view = new View(400, 300);
        view.show(longPage());
        Dimension shown = view.pilot.getViewDimension(new Dimension());
        Dimension doc = view.pilot.getDocumentDimension(new Dimension());
        assertTrue(doc.height > 3 * shown.height);
        assertTrue(((Container) view.frame.getComponent(0)).getComponent(1).isVisible()); // scroll bar

        view.key(KeyEvent.VK_DOWN, 0);
        assertEquals(20, view.scroll().y);
        view.key(KeyEvent.VK_PAGE_DOWN, 0);
        assertEquals(20 + shown.height, view.scroll().y);
        view.key(KeyEvent.VK_END, 0);
        assertEquals(doc.height - shown.height, view.scroll().y);
        view.key(KeyEvent.VK_HOME, 0);
        assertEquals(0, view.scroll().y);
        view.pilot.setScrollPosition(0, 100);
        assertEquals(new Point(0, 100), view.scroll());

        final Vector focused = new Vector();
        ((EventTarget) view.pilot.getDocument()).addEventListener("focus", new EventListener() {
            public void handleEvent(Event e) {
                focused.addElement(e.getTarget());
            }
        }, false);
        view.key(KeyEvent.VK_TAB, 0);
        view.key(KeyEvent.VK_TAB, 0);
        view.key(KeyEvent.VK_TAB, 0);
        assertEquals(3, focused.size());
        assertEquals("a", ((DElement) focused.elementAt(0)).getTagName().toLowerCase());
        assertEquals("input", ((DElement) focused.elementAt(1)).getTagName().toLowerCase());
        assertSame(view.byId("far"), focused.elementAt(2));
        Rectangle far = view.bounds(view.byId("far"));
        // The focused far link lies within the visible band from the scroll position to one view
        // height below it.
        assertTrue(far.y >= view.scroll().y && far.y < view.scroll().y + shown.height);
    }

    @Test
    public void smoothScrollingMovesInSteps() throws Exception {
        System.setProperty("ice.browser.scroll", "smooth");
        try {
            view = new View(400, 300);
            view.show(longPage());
        } finally {
            System.getProperties().remove("ice.browser.scroll");
        }
        view.key(KeyEvent.VK_DOWN, 0);
        for (int i = 0; i < 100 && view.scroll().y < 49; i++)
            Thread.sleep(50);
        assertEquals(49, view.scroll().y);
        // End from near the bottom: there in steps, as Home goes to the top
        int bottom = view.pilot.getDocumentDimension(new Dimension()).height
            - view.pilot.getViewDimension(new Dimension()).height;
        view.pilot.setScrollPosition(0, bottom - 40);
        view.key(KeyEvent.VK_END, 0);
        for (int i = 0; i < 100 && view.scroll().y < bottom; i++)
            Thread.sleep(50);
        assertEquals(bottom, view.scroll().y);
    }

    @Test
    public void clearContentLeavesNoTraceOfThePage() throws Exception {
        view = new View(400, 300);
        view.show("<body bgcolor=black>");
        assertEquals(Color.black, new Color(view.screen().getRGB(200, 150)));
        view.base.clearContent("text/html", "main");
        assertEquals(Color.white, new Color(view.screen().getRGB(200, 150)));
    }

    @Test
    public void mouseSelectionIsCopiedAndFindScrollsToTheHit() throws Exception {
        view = new View(400, 300);
        view.show(longPage());
        Rectangle first = view.bounds(view.byId("top").first);
        Component panel = view.panel();
        // from inside the line to the left of the text, where there is none: the text before
        drag(panel, first.x + first.width - 4, 2, first.y + 5);
        String selected = view.pilot.getSelectedText();
        assertTrue(selected, selected.startsWith("first words h") && !selected.contains("near"));
        // from the first letter to the right of the line's end
        drag(panel, first.x + 1, 390, first.y + 5);
        selected = view.pilot.getSelectedText();
        assertTrue(selected, selected.startsWith("first words here"));
        view.key(KeyEvent.VK_C, InputEvent.CTRL_MASK);
        assertEquals(selected, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        Search search = view.pilot.getSearch();
        search.setSearchText("NEEDLE");
        assertTrue(search.findNext());
        assertEquals("needle", view.pilot.getSelectedText());
        assertTrue(view.scroll().y > 1000);
        search.setSearchText("tail");
        assertTrue(search.findNext());
        assertEquals("tail", view.pilot.getSelectedText());
        search.setSearchText("absent");
        assertFalse(search.findNext());
    }

    /**
     * Press, drag without moving, drag to the end point, and release, all on one y.
     */
    private static void drag(Component panel, int from, int to, int y) {
        View.mouse(panel, MouseEvent.MOUSE_PRESSED, from, y);
        View.mouse(panel, MouseEvent.MOUSE_DRAGGED, from, y);
        View.mouse(panel, MouseEvent.MOUSE_DRAGGED, to, y);
        View.mouse(panel, MouseEvent.MOUSE_RELEASED, to, y);
    }

    /** A lightweight pilot for a made-up type, to be nested by &lt;object&gt;. */
    public static class Probe extends LPilot {
        /**
         * The most recently constructed probe, shared through a static field because StormBase
         * creates it and the test has no other handle on it.
         */
        static Probe last;
        /** How long a new probe takes, to come after the layout of its page. */
        static int delay;
        URL parsed;
        Dimension size = new Dimension();

        public Probe() {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            last = this;
        }

        public void setSize(int w, int h) {
            size.setSize(w, h);
        }

        public int getWidth() {
            return size.width;
        }

        public int getHeight() {
            return size.height;
        }

        public void paint(Graphics g) {
        }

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

        public void parse(ContentLoader loader) {
            parsed = loader.getURL();
        }
    }

    /** Compiles cls/Hello.java, an applet that names itself "started" or "stopped". */
    private File hello() throws Exception {
        File cls = new File(view.dir, "cls");
        cls.mkdir();
        File src = view.write("cls/Hello.java", "public class Hello extends java.applet.Applet {"
                              + " public void start() { setName(\"started\"); }"
                              + " public void stop() { setName(\"stopped\"); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, new ByteArrayOutputStream(),
                                                                 src.getPath()));
        return cls;
    }

    /**
     * Adds Probe to the base's DefaultFactory under "application/x-probe", so an <object> of that
     * type gets a Probe pilot.
     */
    private void addProbe() {
        PilotInfo info = new PilotInfo();
        info.className = Probe.class.getName();
        info.supportedContentTypes = new String[] { "application/x-probe" };
        ((DefaultFactory) view.base.getPilotFactory()).addPilotInfo(info);
    }

    @Test
    public void appletRunsFromItsCodebaseAndObjectsGetNestedPilots() throws Exception {
        view = new View(400, 300);
        File cls = hello();
        addProbe();

        view.show("<applet id=a code=Hello.class codebase=cls width=120 height=60>"
                  + "<param name=Msg value=hi></applet>"
                  + "<object data=thing.prb type=application/x-probe width=30 height=20></object>");
        Applet applet = (Applet) ((DAppletElement) view.byId("a")).getActualObject();
        assertNotNull(applet);
        assertEquals("Hello", applet.getClass().getName());
        assertNotSame(getClass().getClassLoader(), applet.getClass().getClassLoader());
        assertEquals(new File(cls, "").toURI().toURL(), applet.getCodeBase());
        assertEquals("hi", applet.getParameter("msg"));
        assertTrue(applet.isActive() && applet.isShowing());
        assertEquals(new Dimension(120, 60), applet.getSize());

        assertTrue(Probe.last.parsed.toString().endsWith("/thing.prb"));
        assertEquals(new Dimension(30, 20), Probe.last.size);
    }

    @Test
    public void objectPilotThatComesAfterTheLayoutGetsItsSize() throws Exception {
        view = new View(400, 300);
        addProbe();
        Probe.last = null;
        Probe.delay = 500;
        try {
            view.show("<object data=thing.prb type=application/x-probe width=30 height=20></object>");
            // Waits until the delayed probe exists and has parsed, for up to 100 × 50 ms.
            for (int i = 0; i < 100 && (Probe.last == null || Probe.last.parsed == null); i++)
                Thread.sleep(50);
        } finally {
            Probe.delay = 0;
        }
        assertEquals(new Dimension(30, 20), Probe.last.size);
    }

    /**
     * Reads the applet from a viewport whose pilot is the applet pilot.
     */
    private static Applet applet(Viewport vp) {
        return ((ice.pilots.applet.ThePilot) vp.getPilot()).getApplet(null);
    }

    @Test
    public void javaObjectRunsItsClassidAndSuspendStopsTheApplet() throws Exception {
        view = new View(400, 300);
        File cls = hello();
        view.show("<object classid=\"java:Hello.class\" codebase=cls width=120 height=60></object>");
        Viewport main = view.base.findViewportByName("main");
        assertEquals("started", applet((Viewport) main.getChildren().nextElement()).getName());

        // an applet shown in a top-level viewport, whose pilot StormBase suspends and resumes
        URL url = new File(cls, "Hello.class").toURI().toURL();
        ContentLoader loader = new ContentLoader(url, "application/java");
        Hashtable params = new Hashtable();
        params.put("code", "Hello");
        loader.setParams(params);
        view.base.renderContentFully(loader, "main");
        Applet applet = applet(main);
        view.base.suspend();
        assertEquals("stopped", applet.getName());
        assertFalse(applet.isActive());
        view.base.resume();
        assertEquals("started", applet.getName());
    }

    // --- the layout rules these jobs rest on

    @Test
    public void tableColumnsFloatsAndListNumbers() throws Exception {
        view = new View(600, 400);
        view.show("<body style=\"margin: 0; padding: 0\">"
                  + "<table id=tb cellspacing=0 cellpadding=0><caption id=cap>Cap</caption>"
                  + "<tr id=tr><td id=a width=100>a</td><td id=b>bb</td></tr></table>"
                  + "<table id=s cellspacing=0 cellpadding=0><tr><td id=e width=100>a</td><td id=f>bb bb</td></tr>"
                  + "<tr><td id=w colspan=2>a cell wider than both</td></tr></table>"
                  + "<div id=l style=\"float: left; width: 50px; height: 40px\"></div>"
                  + "<div id=r style=\"float: right; width: 30px; height: 60px\"></div>"
                  + "<p id=t style=\"margin: 0\">text</p><p id=c style=\"clear: left; margin: 0\">cleared</p>"
                  + "<ol start=5><li id=o1>x<li id=o2 value=10>y<li id=o3>z</ol>"
                  + "<ol type=a><li id=a1>p<li id=a2>q</ol></body>");
        Rectangle a = view.bounds(view.byId("a")), b = view.bounds(view.byId("b"));
        assertEquals(100, a.width);
        assertEquals(a.x + a.width, b.x);
        assertTrue(a.y > 0); // below the caption
        // a table's rectangle covers its caption and rows; a row and its group span the table
        Rectangle tb = view.bounds(view.byId("tb")), cap = view.bounds(view.byId("cap"));
        assertEquals(new Rectangle(0, 0, view.box(view.byId("tb")).width, a.y + a.height), tb);
        assertTrue(cap.y == 0 && cap.height > 0 && view.bounds(view.byId("cap").first).width > 0);
        assertEquals(new Rectangle(0, a.y, tb.width, a.height), view.bounds(view.byId("tr")));
        assertEquals(view.bounds(view.byId("tr")), view.bounds((DNode) view.byId("tr").getParentNode()));
        // a spanning cell wider than its columns widens them, and its text stays on one line
        CSSBox e = view.box(view.byId("e")), f = view.box(view.byId("f")), w = view.box(view.byId("w"));
        // The spanning cell's width is shared out so both columns together equal it, and its
        // height equal to a one-line cell's shows it did not wrap.
        assertEquals(w.width, e.width + f.width);
        assertEquals(e.height, w.height);

        Rectangle l = view.bounds(view.byId("l")), r = view.bounds(view.byId("r"));
        Point table = new Point();
        view.pilot.getView().findPosition(view.byId("s"), table);
        assertEquals(new Rectangle(0, table.y + view.box(view.byId("s")).height, 50, 40), l);
        // The right float is 30 wide, so it starts at 600 - 30 = 570, on the same line as the left
        // float.
        assertEquals(new Rectangle(600 - 30, l.y, 30, 60), r);
        Rectangle t = view.bounds(view.byId("t").first);
        assertTrue(t.x >= 50 && t.y == l.y);
        assertEquals(l.y + 40, view.bounds(view.byId("c")).y);

        // start=5 numbers the first item 5, value=10 resets the second to 10, and the third
        // continues at 11; type=a gives a and b.
        assertEquals("5. 10. 11. a. b.", marker("o1") + " " + marker("o2") + " " + marker("o3") + " "
                     + marker("a1") + " " + marker("a2"));
    }

    /**
     * The marker is the first child box of the list item's markerBefore box, backed by a text node
     * that holds the marker's text.
     */
    private String marker(String id) {
        CSSBox text = ((BlockBox) view.box(view.byId(id))).markerBefore.getFirstChild();
        return ((DTextNode) text.getDomNode()).getData();
    }

    @Test
    public void fixedBoxesFloatsAndTableColumns() throws Exception {
        view = new View(600, 400);
        // more floats side by side than the float manager first has room for
        StringBuffer thumbs = new StringBuffer();
        for (int i = 0; i < 25; i++)
            thumbs.append("<div style=\"float: left; width: 10px; height: 10px\"></div>");
        view.show("<body style=\"margin: 0\">"
                  + "<table id=t width=200 cellspacing=0 style=\"margin: 0 auto\"><tr><td>a</td></tr></table>"
                  + "<table cellspacing=0><colgroup> <col span=2> </colgroup><col style=\"background: red\">"
                  + "<tr><td>a<td>b<td id=c>c</tr></table>"
                  + "<div id=f style=\"position: fixed; top: 10px; bottom: 10px; height: 50px; margin: 5px 0\">f</div>"
                  + "<div id=l style=\"float: left; margin-top: 10px; width: 30px; height: 30px\"></div>"
                  + "<div id=r style=\"float: right; margin-top: 10px; width: 30px; height: 30px\"></div>"
                  + "<p style=\"clear: both\">" + thumbs + "</body>");
        // auto margins centre a table that fits; the cols of a group count by their spans
        assertEquals((view.pilot.getViewDimension(new Dimension()).width - 200) / 2, view.bounds(view.byId("t")).x);
        // The colgroup's col span=2 covers the first two columns, so the red col that follows
        // applies to the third, which holds c.
        assertEquals(Color.red, view.box(view.byId("c")).css.background_color);
        // an over-constrained fixed box keeps its top
        assertEquals(15, view.box(view.byId("f")).oy);
        // a right float keeps its top margin as a left one does
        assertEquals(view.bounds(view.byId("l")).y, view.bounds(view.byId("r")).y);
    }

    @Test
    public void changedImageSourceIsLaidOutAndDrawn() throws Exception {
        view = new View(400, 300);
        view.png("dot.png");
        BufferedImage big = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(big, "png", new File(view.dir, "big.png"));
        view.show("<img id=a src=missing.png>");
        int from = view.events.size();
        view.byId("a").setAttribute("src", "dot.png");
        view.settle(from);
        Rectangle a = view.object("a");
        assertEquals(new Dimension(50, 40), a.getSize());
        assertEquals(Color.red, new Color(view.screen().getRGB(a.x + 25, a.y + 20)));
        from = view.events.size();
        view.byId("a").setAttribute("src", "big.png");
        view.settle(from);
        assertEquals(new Dimension(80, 60), view.object("a").getSize());
    }

    @Test
    public void blockInNestedInlinesKeepsTheOrderOfItsSiblings() throws Exception {
        view = new View(400, 300);
        view.show("<div><span id=o>a<span id=i>b<span id=d style=\"display: block\">c</span>e</span>d</span>"
                  + "<span id=o2><span id=i2>x</span><span id=y>y</span></span></div>");
        assertTrue(view.bounds(view.byId("o").last).y > view.bounds(view.byId("d").first).y);
        // a block added to an inline: its inline parent becomes a block too, holding the later children
        InlineBox i = (InlineBox) view.box(view.byId("i2"));
        CSSBox y = view.box(view.byId("y"));
        // The new block's parent must be y's grandparent, one level above the box that now holds
        // y.
        CSSBox block = i.addChild(new BlockBox(null, new CSSAttribs(i.css), i.cssLayout, (byte) 0));
        assertSame(block.getParentBox(), y.getParentBox().getParentBox());
        // a disposed box drops the frames of its background image
        block.dispose();
        assertFalse(block.imageUpdate(null, ImageObserver.FRAMEBITS, 0, 0, 1, 1));
    }

    @Test
    public void outlinesOfEveryStyleAreDrawn() {
        OutlinePainter op = new OutlinePainter();
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // two same rectangles leave no edge
        op.addRectangle(null, 60, 60, 10, 10, 1, Color.red, 150);
        op.addRectangle(null, 60, 60, 10, 10, 1, Color.red, 150);
        op.paint(g);
        // corners (1,23) and (12,3) are told apart
        op.addRectangle(null, 1, 23, 20, 20, 1, Color.green, 150);
        op.addRectangle(null, 12, 3, 30, 10, 1, Color.green, 150);
        op.paint(g);
        // Sample points on each green edge: (10,23) and (10,43) on the top and bottom of the first
        // rectangle, (1,30) and (21,30) on its sides, and likewise on the four edges of the
        // second.
        int[][] edges = { { 10, 23 }, { 10, 43 }, { 1, 30 }, { 21, 30 }, { 25, 3 }, { 25, 13 }, { 12, 8 }, { 42, 8 } };
        for (int k = 0; k < edges.length; k++)
            assertEquals(Color.green.getRGB(), img.getRGB(edges[k][0], edges[k][1]));
        // the style nodes emptied by the last paint do not stop the others
        op.addRectangle(null, 50, 80, 10, 10, 1, Color.blue, 150);
        op.addRectangle(null, 80, 50, 10, 10, 1, Color.yellow, 150);
        op.paint(g);
        assertEquals(Color.blue.getRGB(), img.getRGB(55, 80));
        assertEquals(Color.yellow.getRGB(), img.getRGB(85, 50));
    }
}
