/*
 * Loads a form page from a local HttpServer into a RenderTest.View, drives the AWT controls it
 * creates, and checks the requests a submit sends and what reset restores. The server answers
 * /form with the text in the page field; it records every other request in requests and replies to
 * it with an empty body, so request can poll for the first submit. show builds the page for a
 * method and returns the panel's components in form order. change then imitates a user, and submit
 * or reset is clicked at index 9 or 10.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Forms as AWT controls, submitted to a local HTTP server.
 */
public class FormTest {

    /**
     * Eleven components result because the hidden input makes none, which puts submit at index 9
     * and reset at 10. Initially c is checked, c2 is unchecked and has no value, r2 is checked,
     * option two is selected with value 2, and a and c are selected in the list.
     */
    private static final String FORM = "<input name=t value=\"a b&c\"><input type=password name=p value=pw>"
        + "<input type=checkbox name=c value=cv checked><input type=checkbox name=c2>"
        + "<input type=radio name=r value=r1><input type=radio name=r value=r2 checked>"
        + "<select name=s><option>one<option selected value=2>two</select>"
        + "<select name=m multiple size=3><option selected>a<option>b<option selected>c</select>"
        + "<textarea name=ta>x</textarea><input type=hidden name=h value=\"h=1\">"
        + "<input type=submit name=go value=Send><input type=reset>";

    private HttpServer server;
    /** "METHOD uri body content-type" of each request after the form's own. */
    private Vector requests = new Vector();
    private String page;
    private RenderTest.View view;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] b = page.getBytes("ISO-8859-1");
                // Only requests other than /form are recorded; for a GET the body is empty and
                // Content-Type is absent, so it prints as null.
                if (!x.getRequestURI().getPath().equals("/form")) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = x.getRequestBody();
                    for (int c; (c = in.read()) >= 0;)
                        body.write(c);
                    requests.addElement(x.getRequestMethod() + " " + x.getRequestURI() + " " + body + " "
                                        + x.getRequestHeaders().getFirst("Content-Type"));
                    // A recorded request gets an empty page, so the load that follows a submit
                    // shows nothing.
                    b = new byte[0];
                }
                x.getResponseHeaders().set("Content-Type", "text/html");
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        server.start();
        view = new RenderTest.View(600, 400);
    }

    @After
    public void stop() {
        view.close();
        server.stop(0);
    }

    private Component[] show(String method) throws Exception {
        page = "<form action=/act method=" + method + ">" + FORM + "</form>";
        view.load("http://127.0.0.1:" + server.getAddress().getPort() + "/form");
        return ((Container) view.panel()).getComponents();
    }

    /**
     * setState and select fire no ItemEvent of their own in AWT, so one is dispatched for the form
     * to see the change.
     */
    private static void pick(Component c, Object item) {
        c.dispatchEvent(new ItemEvent((java.awt.ItemSelectable) c, ItemEvent.ITEM_STATE_CHANGED, item,
                                      ItemEvent.SELECTED));
    }

    /** What a user does: types, ticks, picks. */
    private static void change(Component[] cs) throws Exception {
        ((TextField) cs[0]).setText("d e");
        ((Checkbox) cs[3]).setState(true);
        // cs[3] is c2 and cs[4] is the first radio, r1.
        pick(cs[3], "");
        ((Checkbox) cs[4]).setState(true);
        pick(cs[4], "");
        ((Choice) cs[6]).select(0);
        // Choice index 0 is "one", which has no value attribute.
        pick(cs[6], "one");
        ((List) cs[7]).select(1);
        // In the multiple list, index 1 adds b to the already selected a and c.
        pick(cs[7], new Integer(1));
        ((TextArea) cs[8]).setText("line");
        // An empty task run on the event thread returns only after the text events queued before
        // it by setText have been handled.
        EventQueue.invokeAndWait(new Runnable() { // the text events
            public void run() {
            }
        });
    }

    private String request() throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds; if nothing arrived, elementAt then
        // throws.
        for (int i = 0; i < 100 && requests.isEmpty(); i++)
            Thread.sleep(50);
        return (String) requests.elementAt(0);
    }

    @Test
    public void getSubmitLoadsTheActionWithTheEncodedValues() throws Exception {
        Component[] cs = show("get");
        assertEquals(11, cs.length);
        for (int i = 0; i < cs.length; i++)
            assertTrue(cs[i] + " takes no keys", cs[i].isFocusable());
        assertEquals('*', ((TextField) cs[1]).getEchoChar());
        change(cs);
        RenderTest.View.click(cs[9], 5, 5);
        // Spaces become +, an = in a value becomes %3D, the ticked c2 sends the default "on", an
        // option without a value sends its text, and each selected list item repeats m.
        String query = "t=d+e&p=pw&c=cv&c2=on&r=r1&s=one&m=a&m=b&m=c&ta=line&h=h%3D1&go=Send";
        // The two spaces enclose the empty GET body, and null is the missing content type.
        assertEquals("GET /act?" + query + "  null", request());
        view.waitFor("location http://127.0.0.1:" + server.getAddress().getPort() + "/act?" + query, 0);
    }

    @Test
    public void postSendsTheValuesAsTheBody() throws Exception {
        Component[] cs = show("post");
        RenderTest.View.click(cs[9], 5, 5);
        // These are the untouched initial values: & is escaped as %26, unchecked c2 is left out,
        // and r2 and option value 2 are sent.
        assertEquals("POST /act t=a+b%26c&p=pw&c=cv&r=r2&s=2&m=a&m=c&ta=x&h=h%3D1&go=Send"
                     + " application/x-www-form-urlencoded", request());
    }

    @Test
    public void imageSubmitSendsTheClickPosition() throws Exception {
        view.png("dot.png");
        view.write("r.html", "result");
        view.show("<form action=r.html><input type=hidden name=h value=1>"
                  + "<input id=pic type=image name=pic src=dot.png></form>");
        Rectangle pic = view.object("pic");
        // Coordinates are taken relative to the image, so a click 5 and 7 pixels inside sends
        // pic.x=5 and pic.y=7 after the hidden field.
        RenderTest.View.click(view.panel(), pic.x + 5, pic.y + 7);
        view.waitFor("location " + view.dir.toURI() + "r.html?h=1&pic.x=5&pic.y=7", 0);
    }

    @Test
    public void checkedRadiosShowCheckedInEveryFormAndAfterAReload() throws Exception {
        // Radios named r in two forms and outside any form fall into separate groups, so all three
        // stay checked; showing the page twice also covers a reload.
        String radios = "<form><input type=radio name=r checked></form>"
            + "<form><input type=radio name=r checked></form><input type=radio name=r checked>";
        view.show(radios);
        view.show(radios);
        Component[] cs = ((Container) view.panel()).getComponents();
        assertEquals(3, cs.length);
        for (int i = 0; i < cs.length; i++)
            assertTrue("radio " + i, ((Checkbox) cs[i]).getState());
    }

    @Test
    public void resetRestoresTheInitialValues() throws Exception {
        Component[] cs = show("get");
        change(cs);
        // cs[10] is reset, which undoes everything change did: r2 is checked again, the choice
        // goes back to index 1 and the list to [0, 2].
        RenderTest.View.click(cs[10], 5, 5);
        assertEquals("a b&c", ((TextField) cs[0]).getText());
        assertFalse(((Checkbox) cs[3]).getState());
        assertTrue(((Checkbox) cs[5]).getState());
        assertEquals(1, ((Choice) cs[6]).getSelectedIndex());
        assertEquals("[0, 2]", Arrays.toString(((List) cs[7]).getSelectedIndexes()));
        assertEquals("x", ((TextArea) cs[8]).getText());
    }
}
