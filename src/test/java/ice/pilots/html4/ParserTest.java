/*
 * Runs HTML strings through Lex2, with a DOMBuilder as its callback filling this test's DDocument,
 * and checks the tree that results. The checks cover implied html, head and body, tags closed by
 * implication, attribute syntax, entities and whitespace, comments and style text, and spaces
 * around inline images. They also cover lookup by tag and id, a meta charset that restarts byte
 * decoding, case-insensitive names and unknown tags. tags() turns a node's children into a short
 * string, so a whole level of the tree is compared with one assertEquals.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.NodeList;

/**
 * HTML text in, DOM out: Lex2 feeding a DOMBuilder that builds a DDocument, as ThePilot joins them.
 */
public class ParserTest {

    /**
     * JUnit makes a new instance for each test, so every test parses into an empty document of its
     * own.
     */
    private DDocument doc = DOM.getInstance().createDDocument(true);

    /**
     * The builder gets no pilot, and the reader supplies characters, so no encoding detection is
     * involved.
     */
    private DDocument parse(String html) throws Exception {
        Lex2 lex = new Lex2();
        lex.setLexCallback(new DOMBuilder(doc, null));
        lex.setReader(new StringReader(html));
        lex.parse();
        return doc;
    }

    private DElement byTag(String tag, int i) {
        return (DElement) doc.getElementsByTagName(tag).item(i);
    }

    /**
     * Walks the first/next sibling links and writes each element as its lowercase tag name and any
     * other node as "#", space separated. A body holding p, a text node and p gives "p # p".
     */
    private static String tags(DNode parent) {
        StringBuffer sb = new StringBuffer();
        for (DNode n = parent.first; n != null; n = n.next)
            sb.append(n instanceof DElement ? ((DElement) n).getTagName().toLowerCase() + " " : "# ");
        return sb.toString().trim();
    }

    @Test
    public void impliedAndUnclosedTagsAreFixed() throws Exception {
        parse("<title>T</title><p>one<p>two<ul><li>a<li>b</ul><table><tr><td>x<td>y</table>");
        DElement html = (DElement) doc.getDocumentElement();
        assertEquals("html", html.getTagName().toLowerCase());
        assertEquals("head body", tags(html));
        assertEquals("title", tags(doc.getHead()));
        assertEquals("p p ul table", tags((DNode) doc.getBody()));
        assertEquals("two", byTag("p", 1).getInnerText());
        assertEquals("li li", tags(byTag("ul", 0)));
        assertEquals("td td", tags(byTag("tr", 0)));
        assertEquals("y", byTag("td", 1).getInnerText());
    }

    @Test
    public void attributesWithAndWithoutValuesAndQuotes() throws Exception {
        parse("<input type=checkbox checked value=\"a b\" name='n' title=\"it's\"><table border></table>");
        DElement input = byTag("input", 0);
        assertEquals("checkbox", input.getAttribute("type"));
        assertEquals("checked", input.getAttribute("checked"));
        assertEquals("a b", input.getAttribute("value"));
        assertEquals("n", input.getAttribute("name"));
        assertEquals("it's", input.getAttribute("title"));
        assertEquals("border", byTag("table", 0).getAttribute("border"));
    }

    @Test
    public void entitiesAndWhitespaceInTextAndAttributes() throws Exception {
        parse("<p title=\"a &amp; b &#233;\">x &amp;  y\n &#233;&eacute;&#xE9; &lt;b&gt; &bogus; a&b</p>");
        DElement p = byTag("p", 0);
        assertEquals("x & y \u00e9\u00e9\u00e9 <b> &bogus; a&b", p.getInnerText());
        assertEquals("a & b \u00e9", p.getAttribute("title"));
        assertNull(byTag("b", 0));
    }

    @Test
    public void commentsAndStyleContentMakeNoElements() throws Exception {
        parse("<head><style><!-- p > b { color: red } --></style></head><body>a<!-- <b>x</b> -- -->c</body>");
        assertNull(byTag("b", 0));
        assertEquals("<!-- p > b { color: red } -->", byTag("style", 0).getInnerText());
        assertEquals(1, ((DStyleSheet) doc.getStyleSheets().item(0)).getCssRules().getLength());
        assertEquals("ac", ((DNode) doc.getBody()).getInnerText());
    }

    @Test
    public void spaceBetweenInlineImagesStaysButNoneStartsABlock() throws Exception {
        parse("<p>a </p>\n<p>\n<img src=\"a.png\"> <img src=\"b.gif\"></p>\n"
              + "<p><img src=a.png> <img src=b.gif> <img src=c.png></p><p>a <img src=a.png> <img src=b.gif></p>"
              + "<p>a <b> c</b></p>");
        DElement p = byTag("p", 1);
        assertEquals("img # img", tags(p));
        assertEquals(" ", ((DTextNode) p.first.next).getData());
        assertEquals("img # img # img", tags(byTag("p", 2)));
        assertEquals("# img # img", tags(byTag("p", 3)));
        assertEquals("a c", byTag("p", 4).getInnerText());
    }

    @Test
    public void documentHoldsItsRootAsChildAndElementsTellTheirAttributes() throws Exception {
        parse("<a href=x.html>a</a>");
        assertTrue(doc.getFirstChild() == doc.getDocumentElement());
        assertEquals(1, doc.getChildNodes().getLength());
        DElement a = byTag("a", 0);
        assertTrue(a.hasAttribute("href") && a.hasAttributeNS(null, "href"));
        assertTrue(!a.hasAttribute("name") && !a.hasAttributeNS(null, "name"));
        doc.clear();
        assertNull(doc.getFirstChild());
    }

    @Test
    public void findsElementsByTagNameAndId() throws Exception {
        parse("<div id=d1><p>a</p><p id=p2>b</p></div><p>c</p>");
        NodeList ps = doc.getElementsByTagName("p");
        assertEquals(3, ps.getLength());
        DElement p2 = (DElement) doc.getElementById("p2");
        assertTrue(p2 == ps.item(1));
        assertEquals("b", p2.getInnerText());
        assertEquals("d1", ((DElement) p2.getParentNode()).getAttribute("id"));
    }

    @Test
    public void metaCharsetRestartsDecodingOfBytes() throws Exception {
        byte[] page = ("<html><head><meta http-equiv=\"Content-Type\" "
                       + "content=\"text/html; charset=ISO-8859-1\"></head><body><p>caf\u00e9</p></body></html>")
            .getBytes("ISO-8859-1");
        final DOMBuilder builder = new DOMBuilder(doc, null);
        Lex2 lex = new Lex2();
        // The builder reads stop requests and progress from its pilot; without one the page loads
        // to the end with no progress reports.
        lex.setLexCallback(new LexCallback() {
            public void startDocument(Lex2 l) { builder.startDocument(l); }
            public void endDocument() { builder.endDocument(); }
            public void characters(char[] ch, int s, int n) { builder.characters(ch, s, n); }
            public void ignorableWhitespace(char[] ch, int s, int n) { builder.ignorableWhitespace(ch, s, n); }
            public void startElement(char[] ch, int o, int n, int p, boolean stc) { builder.startElement(ch, o, n, p, stc); }
            public void elementAttribute(char[] ch, int a, int al, int p, int v, int vl) { builder.elementAttribute(ch, a, al, p, v, vl); }
            public void endElement(char[] ch, int o, int n, int p) { builder.endElement(ch, o, n, p); }
            public boolean isStopRequested() { return false; }
            public void progress(int total, ProgressDetail d) {}
        });
        lex.setInputStream(new ByteArrayInputStream(page), "UTF-8");
        lex.parse();
        assertEquals("ISO-8859-1", lex.getEncoding());
        assertEquals(1, doc.getElementsByTagName("p").getLength());
        assertEquals("caf\u00e9", byTag("p", 0).getInnerText());
    }

    @Test
    public void namesIgnoreCaseUnknownTagsKeepTextAndNewAttributesKeepTheirNames() throws Exception {
        parse("<P CLASS=x Data-Size=\"3\">a<blink>kept</blink></p>");
        DElement p = byTag("P", 0);
        assertTrue(p == byTag("p", 0));
        assertEquals("x", p.getAttribute("class"));
        assertEquals("akept", p.getInnerText());
        assertEquals("3", p.getAttribute("data-size"));
        assertEquals("data-size", p.getAttributes().item(1).getNodeName());
        assertTrue(Names.instance.getAttrId(2, "data-size") >= 122);
        assertTrue(Names.instance.getTagId(2, "blink") < 0);
        assertEquals(0, doc.getElementsByTagName("blink").getLength());
    }
}
