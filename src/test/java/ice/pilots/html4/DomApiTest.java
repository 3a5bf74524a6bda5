/*
 * Drives the html4 DOM through a live RenderTest.View, checking event dispatch order and
 * stopPropagation, listeners that outlast page loads, text and HTML edits with their relayout,
 * live named lookups, ranges, referrers and element name setters. Each test builds its own view,
 * and those that serve pages also start a local HttpServer; close shuts both down after every
 * test. click and Log are the shared tooling: click dispatches a document-created click event at
 * an element found by id, and Log appends "name type" strings to a Vector that the assertions
 * compare as text.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/** The DOM as a caller of StormBase and ThePilot sees it. */
public class DomApiTest {

    /** Keeps "name type" of every event it gets. */
    static class Log implements EventListener {
        String name;
        Vector seen;

        Log(String name, Vector seen) {
            this.name = name;
            this.seen = seen;
        }

        /**
         * Vector.toString renders the entries as "[a, b]", which is the form the assertions
         * expect.
         */
        public void handleEvent(Event e) {
            seen.addElement(name + " " + e.getType());
        }
    }

    private RenderTest.View view;
    private HttpServer server;

    @After
    public void close() {
        // Either field may still be null when a test failed before creating it.
        if (view != null)
            view.close();
        if (server != null)
            server.stop(0);
    }

    /**
     * Fires a click built by the document at the element with the given id; the id must exist, or
     * dispatchEvent is called on null.
     */
    private void click(Document doc, String id) {
        ((EventTarget) doc.getElementById(id)).dispatchEvent(((DDocument) doc).createEvent("click"));
    }

    @Test
    public void listenersGetDispatchedEventsCapturingDownThenBubblingUp() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<div id=d><p id=p><b id=b>x</b></p></div>");
        Document doc = view.pilot.getDocument();
        Vector seen = new Vector();
        ((EventTarget) doc).addEventListener("click", new Log("doc", seen), true);
        ((EventTarget) doc.getElementById("d")).addEventListener("click", new Log("div", seen), true);
        ((EventTarget) doc.getElementById("p")).addEventListener("click", new Log("p", seen), false);
        ((EventTarget) doc.getElementById("b")).addEventListener("click", new Log("b", seen), false);
        ((EventTarget) doc.getElementById("d")).addEventListener("click", new EventListener() {
            public void handleEvent(Event e) {
                e.stopPropagation();
            }
        }, false);
        ((EventTarget) doc).addEventListener("click", new Log("docBubble", seen), false);
        click(doc, "b");
        // Capture listeners on doc and then div fire first, then the target b, then p while
        // bubbling; div's bubbling listener stops propagation, so docBubble never logs.
        assertEquals("[doc click, div click, b click, p click]", seen.toString());
    }

    @Test
    public void textareaKeepsAValueSetBeforeAnyReadAndHasADefaultSize() throws Exception {
        view = new RenderTest.View(400, 300);
        // Inside display: none the textarea is not laid out, so the value set here is held before
        // anything has read it.
        view.show("<div style=\"display: none\"><textarea id=t>old</textarea></div>");
        DTextAreaElement ta = (DTextAreaElement) view.byId("t");
        ta.setValue("new");
        assertEquals("new", ta.getValue());
        assertEquals("old", ta.getDefaultValue());
        // With no cols or rows attributes the sizes default to 20 and 2.
        assertEquals(20, ta.getCols());
        assertEquals(2, ta.getRows());
    }

    @Test
    public void preformattedTextGivenNewDataBreaksOnlyAtNewlines() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<pre id=p>a b</pre>");
        DTextNode text = (DTextNode) view.byId("p").first;
        text.setData("one two\nthree four");
        // Only the newline produces a break, so there is one despite the spaces; its offset
        // magnitude, 8, is the length of "one two" plus the newline.
        assertEquals(1, text.numBreaks);
        assertEquals(-8, text.breakOffset[0]);
    }

    @Test
    public void allListNamedLookupsFollowTreeEdits() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<p id=a name=x>1</p><p id=b name=x>2</p><p id=c name=x>3</p>");
        DAllList all = ((DDocument) view.pilot.getDocument()).getAll();
        DElement a = view.byId("a"), b = view.byId("b"), c = view.byId("c");
        // Each removal must update the name lookup: after a is gone, index 0 of "x" is b, and
        // after b is gone the single remaining match c is returned itself.
        a.getParentNode().removeChild(a);
        assertSame(b, all.item("x", 0));
        b.getParentNode().removeChild(b);
        assertSame(c, all.getDynamicValue("x", null));
    }

    @Test
    public void persistentListenerOutlivesThePageAPlainOneDoesNot() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                // Every path gets the same second page, holding a paragraph with the same id p.
                byte[] body = "<p id=p>two</p>".getBytes("ISO-8859-1");
                x.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
                x.sendResponseHeaders(200, body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        view = new RenderTest.View(400, 300);
        view.show("<p id=p>one</p>");
        ThePilot pilot = view.pilot;
        Vector seen = new Vector();
        // The persistent listener is registered on the pilot, not on a document, and it fires
        // before the document's own listener.
        pilot.addPersistentDOMEventListener("click", new Log("persistent", seen), false);
        ((EventTarget) pilot.getDocument()).addEventListener("click", new Log("plain", seen), false);
        click(pilot.getDocument(), "p");
        assertEquals("[persistent click, plain click]", seen.toString());

        // an http page whose content type names a charset keeps the viewport's pilot
        view.load("http://127.0.0.1:" + server.getAddress().getPort() + "/two.html");
        // The same pilot serves the new page, so getDocument now returns the second document,
        // which has only the persistent listener.
        assertSame(pilot, view.pilot);
        seen.removeAllElements();
        click(pilot.getDocument(), "p");
        assertEquals("[persistent click]", seen.toString());
    }

    @Test
    public void referrerIsThePageTheLinkCameFrom() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<p>one</p>");
        // A page given directly has no referrer.
        assertEquals(null, ((DDocument) view.pilot.getDocument()).getReferrer());
        String first = view.pilot.getBaseLocation().toExternalForm();
        // write stores the page as a file, and its file URL is loaded the way a link would be.
        view.load(view.write("two.html", "<p>two</p>").toURI().toURL().toString());
        assertEquals(first, ((DDocument) view.pilot.getDocument()).getReferrer());
    }

    @Test
    public void removingAPersistentListenerForOneEventKeepsItsOtherEvents() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<p id=p>one</p>");
        Vector seen = new Vector();
        Log log = new Log("persistent", seen);
        view.pilot.addPersistentDOMEventListener("click", log, false);
        view.pilot.addPersistentDOMEventListener("mouseover", log, false);
        // Removal names one event type, so the click registration stays in place.
        view.pilot.removePersistentDOMEventListener("mouseover", log, false);
        // Loading a new page confirms what carried over: click still logs, mouseover does not.
        view.show("<p id=p>two</p>");
        Document doc = view.pilot.getDocument();
        click(doc, "p");
        ((EventTarget) doc.getElementById("p")).dispatchEvent(((DDocument) doc).createEvent("mouseover"));
        assertEquals("[persistent click]", seen.toString());
    }

    @Test
    public void rangeGivesTheTextBetweenItsEnds() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<p id=a>first <b id=b>bold</b> words</p><p id=c>second para</p>");
        DDocument doc = (DDocument) view.pilot.getDocument();
        DRange range = doc.getSelection();
        DNode first = view.byId("a").first, second = view.byId("c").first;
        // Offsets count characters within each text node, from 2 in "first " to 6 in "second
        // para", and no separator is added between the paragraphs.
        range.setRange(first, 2, second, 6);
        assertEquals("rst bold wordssecond", range.toString());
        // ends given the other way round are swapped
        range.setRange(second, 6, first, 2);
        assertEquals("rst bold wordssecond", range.toString());
        // With both ends in one node, the range holds the characters from 1 up to, but not
        // including, 4.
        range.setRange(first, 1, first, 4);
        assertEquals("irs", range.toString());
    }

    @Test
    public void innerTextReplacesTheChildrenAndTheLayout() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<div id=d style=\"width: 100px\">a <b>bold</b> word</div><p id=after>after</p>");
        DElement div = view.byId("d");
        assertEquals("a bold word", div.getInnerText());
        int height = view.bounds(div).height;
        int after = view.bounds(view.byId("after")).y;

        // Remembers how many view events came before the edit so that settle can look only at the
        // ones after it.
        int from = view.events.size();
        div.setInnerText("many more words that take up several lines in a narrow box");
        view.pilot.refresh(); // a caller's tree edit is laid out when asked for, as after a script
        view.settle(from);
        assertEquals("many more words that take up several lines in a narrow box", div.getInnerText());
        assertTrue(div.first instanceof DTextNode);
        // The old text and the b element are replaced by a single text node that is both first and
        // last child.
        assertSame(div.first, div.last);
        // The 100px box wraps the long text over several lines, which pushes the following
        // paragraph down.
        assertTrue(view.bounds(div).height > 2 * height);
        assertTrue(view.bounds(view.byId("after")).y > after);
    }

    @Test
    public void htmlEditsKeepTheirPlaceAndWriteAttributesBack() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<div><p id=a>one</p><p id=b title='say \"hi\"' class=c>two</p></div>");
        DElement a = view.byId("a"), b = view.byId("b");
        DElement div = (DElement) a.getParentNode();
        // afterend places the parsed html as a sibling right after a, inside the div.
        a.insertAdjacentHTML("afterend", "<i>new</i>");
        b.removeAttribute("class");
        // The removed attribute is gone from the hashtable view too, and it is absent from the
        // serialised html below.
        assertEquals(null, b.getAttributesAsHashtable().get("class"));
        // an element made by a caller never had an attribute, and its clone takes the parsed html
        DElement made = (DElement) view.pilot.getDocument().createElement("span");
        div.appendChild(made);
        made.insertAdjacentHTML("afterbegin", "<i>in</i>");
        // Serialisation upper-cases tags, quotes attribute values and writes embedded double
        // quotes as &quot;.
        assertEquals("<P id=\"a\">one</P><I>new</I><P id=\"b\" title=\"say &quot;hi&quot;\">two</P><SPAN><I>in</I></SPAN>",
                div.getInnerHTML());
    }

    @Test
    public void appendChildMovesANodeAndAFormReadsTheNameSet() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<div id=x><p id=a>a</p><p id=b>b</p></div><div id=y></div><form id=f name=old></form>"
                  + "<img id=i name=old><map id=m name=old></map>");
        DElement x = view.byId("x"), y = view.byId("y"), a = view.byId("a"), b = view.byId("b");
        // appendChild detaches a from x before adding it to y, which leaves b as x's first child
        // with no previous sibling.
        y.appendChild(a);
        assertSame(b, x.getFirstChild());
        assertSame(null, b.getPreviousSibling());
        assertEquals(1, x.getChildNodes().getLength());
        assertSame(a, y.getFirstChild());
        DFormElement f = (DFormElement) view.byId("f");
        // Each setter is checked through its getter, which must see the new name instead of the
        // parsed one.
        f.setName("new");
        assertEquals("new", f.getName());
        DImageElement i = (DImageElement) view.byId("i");
        i.setName("new");
        assertEquals("new", i.getName());
        DMapElement m = (DMapElement) view.byId("m");
        m.setName("new");
        assertEquals("new", m.getName());
    }

    @Test
    public void createDocumentMakesItsRootElement() {
        // Without a namespace the qualified name becomes the tag name; with one, the part before
        // the colon is split off as the prefix.
        Document doc = DOM.getInstance().createDocument(null, "note", null);
        assertEquals("note", doc.getDocumentElement().getTagName());
        doc = DOM.getInstance().createDocument("http://www.w3.org/1999/xhtml", "h:html", null);
        assertEquals("h:html", doc.getDocumentElement().getTagName());
        assertEquals("h", doc.getDocumentElement().getPrefix());
    }

    @Test
    public void rangeFromAnAncestorRunsForward() throws Exception {
        view = new RenderTest.View(400, 300);
        view.show("<p id=a>first <b id=b>bold</b> words</p>");
        DElement p = view.byId("a");
        DRange range = ((DDocument) view.pilot.getDocument()).getSelection();
        // The start is the paragraph itself at offset 0 and the end is 2 characters into the bold
        // text, so the range covers "first " and "bo" and stops before " words".
        range.setRange(p, 0, view.byId("b").first, 2);
        assertTrue(range.isInside(p.first));
        assertTrue(!range.isInside(p.last));
        assertEquals("first bo", range.toString());
    }
}
