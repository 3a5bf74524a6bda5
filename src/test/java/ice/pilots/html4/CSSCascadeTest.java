/*
 * Builds an html/head/body DOM and adds style elements whose sheets CSSBuilder parses. It then
 * lays the document out at 600x400 and checks computed styles, box classes and generated boxes.
 * The layout is made on the first box call and reused. Each later box call lays out again, so a
 * test can change the DOM, a sheet or an inline style between calls and see the new result.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.StringReader;

import org.junit.Test;

/**
 * The cascade as ThePilot joins it: a DDocument, its sheets, CSSManager, CSSMatcher and a
 * CSSLayout without a view.
 */
public class CSSCascadeTest {

    /**
     * Initializer order matters: add uses doc, so doc must exist before html, head and body are
     * built. JUnit makes a new instance for each test, so each test gets its own document.
     */
    private DDocument doc = DOM.getInstance().createDDocument(true);
    private DElement html = add(doc, "html");
    private DElement head = add(html, "head");
    private DElement body = add(html, "body");
    /**
     * Null until the first box call. It is kept so later calls reuse it, and
     * hoverRulesGiveDynamicStyles reads dynamicStyles from it.
     */
    private CSSLayout layout;

    private DElement add(DNode parent, String tag) {
        DElement e = (DElement) doc.createElement(tag);
        parent.appendChild(e);
        return e;
    }

    private DElement add(DNode parent, String tag, String attr, String value) {
        DElement e = add(parent, tag);
        e.setAttribute(attr, value);
        return e;
    }

    /** Adds a style element with its sheet, as DOMBuilder does. */
    private DStyleSheet style(String css) throws Exception {
        DElement style = add(head, "style");
        DStyleSheet sheet = DOM.getInstance().createDStyleSheet(doc.defaultNamespace, style, null, null);
        new CSSBuilder().build(sheet, new StringReader(css), null);
        // The sheet is registered only after it is built, so the next layout sees all of its
        // rules.
        doc.addStyleSheet(sheet);
        return sheet;
    }

    private CSSBox box(DElement e) {
        if (layout == null) {
            CSSManager manager = new CSSManager();
            manager.setDocument(doc);
            layout = manager.createCSSLayout("screen");
        }
        // Lays out again on every call, so changes since the previous call show up. findCSSBox
        // gives null for elements with no box, such as head, title and display: none.
        layout.layout(600, 400);
        return layout.findCSSBox(e);
    }

    private static String text(CSSBox textBox) {
        // Reads the characters of the DOM text node behind a text box; used for generated content
        // and list markers.
        return new String(((DTextNode) textBox.getDomNode()).text);
    }

    // --- selectors and the user agent sheet

    @Test
    public void sheetSelectorsGiveComputedStyle() throws Exception {
        style("p { color: #ff0000; margin-top: 7px }\n"
              + ".big { font-size: 30px }\n"
              + "#main { margin-left: 12px }\n"
              + "div span { color: #00ff00 }\n"
              + "span[title] { display: block }");
        DElement div = add(body, "div", "id", "main");
        DElement p = add(div, "p", "class", "big");
        DElement inner = add(p, "span", "title", "t");
        DElement outer = add(body, "span");

        CSSBox pb = box(p);
        assertEquals(new Color(255, 0, 0), pb.css.color);
        assertEquals(7, pb.css.margin_top);
        assertEquals(30, pb.css.font_size);
        assertEquals(12, box(div).css.margin_left);
        CSSBox ib = box(inner);
        assertEquals(new Color(0, 255, 0), ib.css.color);
        assertEquals(41, ib.css.display);
        assertTrue(ib instanceof BlockBox);
        CSSBox ob = box(outer);
        // outer is not inside a div, so "div span" misses it and its colour falls back to black.
        assertEquals(Color.black, ob.css.color);
        assertTrue(ob.getClass() == InlineBox.class);
    }

    @Test
    public void uaSheetGivesHtmlDisplays() throws Exception {
        DElement title = add(head, "title");
        DElement div = add(body, "div");
        DElement table = add(body, "table");
        DElement td = add(add(add(table, "tbody"), "tr"), "td");
        DElement li = add(add(body, "ul"), "li");

        // The user agent sheet gives head and its title no box.
        assertNull(box(title));
        assertNull(box(head));
        assertTrue(box(div) instanceof BlockBox);
        assertTrue(box(table) instanceof TableBox);
        assertTrue(box(td) instanceof TableCellBox);
        assertTrue(((BlockBox) box(li)).markerBefore.getFirstChild() instanceof BulletBox);
    }

    @Test
    public void classAndLangSelectorsMatchWholeTokens() throws Exception {
        // [lang|=en] matches "en" or an "en-" prefix, so "english" fails. .cls matches the whole
        // token "cls" in "xcls cls" but not "xcls".
        style(".cls { margin-top: 3px } [lang|=en] { margin-left: 4px }");
        DElement p = add(body, "div", "class", "xcls cls");
        p.setAttribute("lang", "en");
        DElement q = add(body, "div", "class", "xcls");
        q.setAttribute("lang", "english");

        assertEquals(3, box(p).css.margin_top);
        assertEquals(4, box(p).css.margin_left);
        assertEquals(0, box(q).css.margin_top);
        assertEquals(0, box(q).css.margin_left);
    }

    @Test
    public void attributeThenClassAndQuotesInStringsParse() throws Exception {
        // The apostrophe inside the double-quoted string must not end the string early, or the h1
        // rule after it would be lost.
        style("span[title].x { margin-top: 3px }\n"
              + "h1:before { content: \"it's\" } h1 { margin-left: 4px }");
        DElement s = add(body, "span", "title", "t");
        s.setAttribute("class", "x");
        DElement h1 = add(body, "h1");

        assertEquals(3, box(s).css.margin_top);
        assertEquals(4, box(h1).css.margin_left);
    }

    @Test
    public void unparsableLengthAttributeIsIgnored() throws Exception {
        DElement plain = add(body, "hr");
        // "600px" in the width attribute is not taken as a length, so this hr's width matches a
        // plain hr.
        DElement hr = add(body, "hr", "width", "600px");

        assertEquals(box(plain).css.width, box(hr).css.width);
    }

    @Test
    public void mediaAndDisabledSheetsAreSkipped() throws Exception {
        // Only the screen block applies, because the layout was made for "screen"; the disabled
        // second sheet adds nothing.
        style("@media print { p { color: #ff0000 } }\n@media screen { p { margin-top: 5px } }");
        style("p { margin-left: 9px }").setDisabled(true);
        DElement p = add(body, "p");

        CSSBox pb = box(p);
        assertEquals(Color.black, pb.css.color);
        assertEquals(5, pb.css.margin_top);
        assertEquals(0, pb.css.margin_left);
    }

    // --- cascade order

    @Test
    public void inlineStyleBeatsSheetRule() throws Exception {
        style("#x { color: #ff0000 }");
        DElement p = add(body, "p", "id", "x");
        p.setAttribute("style", "color: #0000ff");

        // The inline declaration outranks the id selector's rule.
        assertEquals(new Color(0, 0, 255), box(p).css.color);
    }

    @Test
    public void importantBeatsInlineStyle() throws Exception {
        style("p { color: #ff0000 !important }");
        DElement p = add(body, "p", "style", "color: #0000ff");

        // A sheet declaration marked !important outranks a normal inline declaration.
        assertEquals(new Color(255, 0, 0), box(p).css.color);
    }

    // --- the CSS object model

    @Test
    public void setPropertyRoundTripsAndRelayouts() throws Exception {
        DElement p = add(body, "p");
        assertEquals(0, box(p).css.margin_left);

        DStyleDeclaration decl = (DStyleDeclaration) p.getStyle();
        // The empty priority sets a normal declaration; the next box call lays out again and picks
        // up the new value.
        decl.setProperty("margin-left", "10px", "");
        assertEquals("10px", decl.getPropertyValue("margin-left"));
        assertEquals(10, box(p).css.margin_left);
    }

    @Test
    public void newCssTextReplacesTheInlineStyle() throws Exception {
        DElement p = add(body, "p", "style", "background: #123456; margin-left: 5px");
        assertEquals(5, box(p).css.margin_left);

        // Replacing the style attribute drops margin-left from the old text; the background
        // shorthand reads back as background-color.
        p.setAttribute("style", "background: #00ff00");
        DStyleDeclaration decl = (DStyleDeclaration) p.getStyle();
        assertEquals("#00ff00", decl.getPropertyValue("background-color"));
        assertEquals(0, box(p).css.margin_left);
        // setCssText replaces the whole declaration, so background-color is gone.
        decl.setCssText("margin-left: 6px");
        assertEquals(null, decl.getPropertyValue("background-color"));
        assertEquals(6, box(p).css.margin_left);
        p.removeAttribute("style");
        // The declaration fetched before the removal reflects it.
        assertEquals(null, decl.getPropertyValue("margin-left"));
        assertEquals(0, box(p).css.margin_left);
    }

    @Test
    public void insertedRuleTakesItsIndexAndApplies() throws Exception {
        DStyleSheet sheet = style("p { margin-top: 1px } p { margin-top: 2px }");
        DElement p = add(body, "p");
        // The two rules have equal specificity, so the later one wins and gives 2.
        assertEquals(2, box(p).css.margin_top);

        // After the insert at index 1 the order is [1px, new, 2px]. The 2px rule still wins
        // margin-top, but only the new rule sets margin-left, giving 8.
        assertEquals(1, sheet.insertRule("p { margin-top: 7px; margin-left: 8px }", 1));
        assertEquals(3, sheet.getCssRules().getLength());
        assertEquals(8, box(p).css.margin_left);
        assertEquals(2, box(p).css.margin_top);
        // The grouped selector becomes two rules at indices 2 and 3, so the count goes from 3 to
        // 5. The 2px rule moves to index 4 and still wins.
        assertEquals(2, sheet.insertRule("h1, p { margin-top: 9px }", 2)); // one rule per selector
        assertEquals(5, sheet.getCssRules().getLength());
        assertEquals(2, box(p).css.margin_top);
        // Deleting index 1 removes the only margin-left rule, so it falls back to 0.
        sheet.deleteRule(1);
        assertEquals(0, box(p).css.margin_left);
    }

    // --- boxes and their side effects

    @Test
    public void floatsAndAbsoluteBoxesLeaveTheFlow() throws Exception {
        style(".f { float: left } .a { position: absolute } .n { display: none }");
        DElement f = add(body, "span", "class", "f");
        DElement a = add(body, "div", "class", "a");
        DElement n = add(body, "div", "class", "n");

        // A floated span becomes a FloatBox even though spans are inline.
        assertTrue(box(f) instanceof FloatBox);
        CSSBox ab = box(a);
        // The absolute box keeps body's box as its parent but is not among body's in-flow
        // children.
        assertSame(box(body), ab.getParentBox());
        for (CSSBox c = box(body).getFirstChild(); c != null; c = c.next) {
            assertTrue(c != ab);
        }
        assertNull(box(n));
    }

    @Test
    public void hoverRulesGiveDynamicStyles() throws Exception {
        style("a:hover { color: #ff0000 }");
        DElement a = add(body, "a", "href", "x.html");

        CSSBox ab = box(a);
        CSSAttribs[] styles = (CSSAttribs[]) layout.dynamicStyles.get(a);
        assertEquals(1, ab.dynamic);
        // dynamicStyles maps the element to an array. Slot 0 is the box's own css object and slot
        // 1 is the hover style; slot 3 stays null.
        assertSame(ab.css, styles[0]);
        assertEquals(new Color(255, 0, 0), styles[1].color);
        assertNull(styles[3]);
    }

    @Test
    public void countersFeedGeneratedContentAndListNumbers() throws Exception {
        // Each h2 adds 1 to sec, so the second h2's :before reads "2. ". The second h3 has sub at
        // 2, shown in upper-roman as "II".
        style("h2 { counter-increment: sec } h2:before { content: counter(sec) \". \" }\n"
              + "h3 { counter-increment: sub } h3:before { content: counter(sub, upper-roman) }");
        add(body, "h2");
        DElement h2 = add(body, "h2");
        add(body, "h3");
        DElement h3 = add(body, "h3");
        DElement ol = add(body, "ol", "start", "3");
        add(ol, "li");
        DElement li = add(ol, "li");

        // The :before box is the heading box's first child, and its first child is the text box.
        CSSBox before = box(h2).getFirstChild();
        assertEquals("2. ", text(before.getFirstChild()));
        assertEquals("II", text(box(h3).getFirstChild().getFirstChild()));
        // start="3" numbers the first li 3, so the second li's marker reads "4.".
        CSSBox marker = ((BlockBox) box(li)).markerBefore;
        assertNotNull(marker);
        assertEquals("4.", text(marker.getFirstChild()));
    }
}
