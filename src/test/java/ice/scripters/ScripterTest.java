/*
 * Runs scripts end to end: each test writes HTML into its own temporary directory, has a StormBase
 * render it into a shown frame, and then inspects the resulting document. The test itself listens
 * to the base's property changes. It counts viewport events as navigation requests and
 * contentLoading end or error events as finished loads, waking any waiter on each finished load.
 * Values that scripts store on the document are polled for, since handlers may run after the load
 * is signalled.
 */
package ice.scripters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScripterTest implements PropertyChangeListener {

    private StormBase base;
    private Frame frame;
    private File dir;
    /**
     * Both counts run from setUp and are never reset, so they are totals for the test rather than
     * per call.
     */
    private int loads;
    private int requests;

    @Before
    public void setUp() throws Exception {
        // createTempFile reserves a unique name, and replacing that file with a directory gives
        // each test its own folder.
        dir = File.createTempFile("scripter", "");
        dir.delete();
        dir.mkdir();
        base = new StormBase();
        // a shown frame, so that layout runs and ends (body onload waits for it)
        frame = new Frame();
        frame.setSize(400, 300);
        frame.setVisible(true);
        base.setContainer(frame, "main");
        // The listener is added before any load, so no contentLoading event is missed.
        base.addPropertyChangeListener(this, null);
    }

    @After
    public void tearDown() {
        base.dispose();
        frame.dispose();
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    public synchronized void propertyChange(PropertyChangeEvent e) {
        // "viewport" fires at once when a load is asked for; "contentLoading" ends it
        if (e.getPropertyName().equals("viewport"))
            requests++;
        if (e.getPropertyName().equals("contentLoading")
            && ("end".equals(e.getNewValue()) || "error".equals(e.getNewValue()))) {
            loads++;
            // The method is synchronized, so it holds the lock that notifyAll needs to wake
            // waitForLoads.
            notifyAll();
        }
    }

    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(text);
        w.close();
    }

    /**
     * Waits at most 100 × 100 ms, about 10 s, for n finished loads in total, not n more; wait
     * releases the lock so propertyChange can count meanwhile.
     */
    private synchronized void waitForLoads(int n) throws Exception {
        for (int i = 0; i < 100 && loads < n; i++)
            wait(100);
        assertTrue(loads >= n);
    }

    private ThePilot pilot() {
        return (ThePilot)base.findViewportByName("main").getPilot();
    }

    /**
     * Always writes a.html and waits for one load in total, so it serves one page per test; a
     * second call would return at once because loads is already 1.
     */
    private DDocument load(String html) throws Exception {
        write("a.html", html);
        base.renderContent(new File(dir, "a.html").toURI().toURL().toExternalForm(), null, "main");
        waitForLoads(1);
        return (DDocument)pilot().getDocument();
    }

    /** A number a script stored on the document, waited for as layout events run handlers. */
    private static double number(DDocument doc, String name) throws Exception {
        // Polls at most 200 × 50 ms, about 10 s; if the name is still unset, doubleValue on null
        // throws and the test fails.
        for (int i = 0; i < 200 && doc.getDynamicValue(name, null) == null; i++)
            Thread.sleep(50);
        return ((Number)doc.getDynamicValue(name, null)).doubleValue();
    }

    @Test
    public void documentWriteIsParsedInPlace() throws Exception {
        // The write runs inside the p, so the b lands between a and c as a child of p.
        DDocument doc = load("<p id=p>a<script>document.write('<b>hi</b>')</script>c</p>");
        DElement b = (DElement)doc.getElementsByTagName("b").item(0);
        assertSame(doc.getElementById("p"), b.getParentNode());
        assertEquals("hi", b.getInnerText());
    }

    @Test
    public void scriptFromSrcRuns() throws Exception {
        write("s.js", "document.write('<i id=i>js</i>')");
        DDocument doc = load("<body><script src=\"s.js\"></script></body>");
        assertNotNull(doc.getElementById("i"));
    }

    @Test
    public void onclickChangesStyleAndText() throws Exception {
        DDocument doc = load("<p id=p onclick=\"this.style.color='#ff0000'; document.getElementsByTagName('p')[0].innerText='done'\">x</p>");
        DElement p = (DElement)doc.getElementById("p");
        p.dispatchEvent(doc.createEvent("click"));
        assertEquals("#ff0000", p.getStyle().getPropertyValue("color"));
        assertEquals("done", p.getInnerText());
    }

    @Test
    public void documentWriteFromHandlerIsParsedAsNewPage() throws Exception {
        // Once the page has loaded, a write from a handler starts a new page in the same DDocument
        // object, so the old p is gone.
        DDocument doc = load("<p id=p onclick=\"document.write('<b id=w>new</b>')\">x</p>");
        ((DElement)doc.getElementById("p")).dispatchEvent(doc.createEvent("click"));
        assertNotNull(doc.getElementById("w"));
        assertNull(doc.getElementById("p"));
    }

    @Test
    public void returnFalseStopsLinkAndSubmit() throws Exception {
        DDocument doc = load("<a id=l href=b.html onclick=\"document.n = 1; return false\">b</a>"
                             + "<form action=b.html onsubmit=\"document.n++; return false\">"
                             + "<input type=submit id=s></form>");
        // Sampled after the load, so only requests from the two clicks could change it; both
        // handlers return false, so n goes 1 then 2 with no navigation.
        int before = requests;
        ((DAnchorElement)doc.getElementById("l")).click();
        ((DInputElement)doc.getElementById("s")).click();
        assertEquals(2.0, number(doc, "n"), 0);
        assertEquals(before, requests);
    }

    @Test
    public void bodyOnloadRunsOnce() throws Exception {
        // The handler counts from 0, so n is 1 only if onload has run exactly once when number
        // reads it.
        DDocument doc = load("<body onload=\"document.n = (document.n || 0) + 1\">x</body>");
        assertEquals(1.0, number(doc, "n"), 0);
    }

    @Test
    public void windowLocationNavigates() throws Exception {
        write("b.html", "<p>b</p>");
        load("<script>window.location = 'b.html'</script>");
        // The script's navigation to b.html gives a second finished load.
        waitForLoads(2);
        assertTrue(pilot().getCurrentLocation().endsWith("/b.html"));
    }

    @Test
    public void expandoIsReadByAnotherScript() throws Exception {
        // 41 + 1 = 42 shows that the second script read the value the first one stored.
        DDocument doc = load("<script>document.foo = 41</script><script>document.foo = document.foo + 1</script>");
        assertEquals(42.0, number(doc, "foo"), 0);
    }

    @Test
    public void scriptErrorLeavesLaterScriptsRunning() throws Exception {
        DDocument doc = load("<p id=p>x</p><script>noSuchFunction()</script>"
                             + "<script>document.write('<b id=b>after</b>')</script>");
        assertNotNull(doc.getElementById("p"));
        assertNotNull(doc.getElementById("b"));
    }
}
