/*
 * Tests CSS declaration parsing and application by running inline style text through the lexer and
 * the inline builder, then applying each declaration to a CSSAttribs in source order. The helpers
 * chain together: inline yields a linked list of declarations, style reverses that list and
 * applies each entry to fresh or parent-derived attributes at a zoom, and find picks one
 * declaration by property id. The assertions cover shorthand expansion, colour forms, dropping of
 * invalid values, inherit, percentage flags, and raw property and keyword ids.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Vector;

import org.junit.Test;

public class CSSLookupTest {

    /** Parses a style attribute as DStyleDeclaration.setCssText does. */
    private static CSSDecl inline(String text) {
        CSSInlineBuilder b = new CSSInlineBuilder();
        CSSLex lex = new CSSLex();
        lex.setLexCallback(b);
        lex.parseInlineDeclaration(text);
        // getDeclarations hands back the head of a singly linked list chained through next.
        return b.getDeclarations();
    }

    /** Applies a style attribute in source order (the builder lists it last first). */
    private static CSSAttribs style(String text, int zoom, CSSAttribs parent) {
        // With a parent the attributes start from the parent's values; without one they start from
        // initial values at the given zoom.
        CSSAttribs a = parent == null ? new CSSAttribs(zoom) : new CSSAttribs(parent);
        Vector v = new Vector();
        // Inserting each entry at index 0 reverses the builder's last-first list, so a later
        // declaration is applied after an earlier one and overrides it, as "color: red; color:
        // inherit" relies on.
        for (CSSDecl d = inline(text); d != null; d = d.next) v.insertElementAt(d, 0);
        // The parent is passed again so inherit and em sizes can read it; it is null at the root.
        for (int i = 0; i < v.size(); i++) CSSLookup.apply(a, (CSSDecl) v.elementAt(i), zoom, parent);
        return a;
    }

    private static CSSDecl find(CSSDecl d, String name) {
        int id = CSSLookup.getPropNameId(name.toCharArray(), 0, name.length());
        // Returns the first declaration whose id matches the name's id, or null when none does.
        for (; d != null; d = d.next) if (d.id == id) return d;
        return null;
    }

    @Test
    public void shorthandsFillTheirLonghands() {
        // Two margin values give top and bottom 1 and right and left 2; three padding values give
        // top 1, right and left 2, and bottom 3.
        CSSAttribs a = style("margin: 1px 2px; border: 2px solid red; font: bold 12pt serif;"
                             + " padding: 1px 2px 3px", 256, null);
        assertEquals(1, a.margin_top);
        assertEquals(2, a.margin_right);
        assertEquals(1, a.margin_bottom);
        assertEquals(2, a.margin_left);
        assertEquals(2, a.padding_left);
        assertEquals(3, a.padding_bottom);
        assertEquals(2, a.border_left_width);
        assertEquals(150, a.border_bottom_style);
        assertEquals(Color.red, a.border_top_color);
        assertEquals(CSSAttribs.FONT_BOLD, a.font_style);
        // Points convert to pixels as 12 * dpi / 72, for example 16 at 96 dpi, truncated by the
        // int cast.
        assertEquals((int) (12 * FontCache.getScreenResolution() / 72), a.font_size);
        assertEquals(FontCache.getFontFamilyId("serif"), a.font_family);

        // omitted parts take their initial values; zoom scales pixels
        a = style("border-top: dotted; list-style: none; width: 10px", 512, null);
        assertEquals(6, a.border_top_width);
        assertEquals(148, a.border_top_style);
        assertEquals(20, a.width);
        // Reads the list-style-type longhand straight from the parsed declarations instead of from
        // applied attributes.
        assertEquals(8, ((Integer) find(inline("list-style: none"), "list-style-type").value).intValue());
    }

    @Test
    public void coloursByNameHexAndRgb() {
        assertEquals(Color.red, style("color: RED", 256, null).color);
        // Each digit of a three-digit hex colour is doubled, so #0f0 is 0x00ff00.
        assertEquals(new Color(0x00ff00), style("color: #0f0", 256, null).color);
        assertEquals(Color.blue, style("color: rgb(0, 0, 255)", 256, null).color);
        // Percent channels scale to 255: 50% gives 127.5, which the expected value rounds to 128.
        assertEquals(new Color(255, 0, 128), style("color: rgb(100%, 0%, 50%)", 256, null).color);
        // presentational attributes: bare hex; transparent backgrounds paint nothing
        char[] hex = " ffffff ".toCharArray();
        // Surrounding spaces and a missing # are accepted here, while a non-hex digit gives null.
        assertEquals(Color.white, CSSUtil.parseColor(hex, 0, hex.length));
        assertNull(CSSUtil.parseColor("#ggg".toCharArray(), 0, 4));
        assertNull(style("background: transparent", 256, null).background_color);
        assertEquals("#ff0000", inline("color: red").toString());
    }

    @Test
    public void invalidValueIsDroppedAlone() {
        // Only height survives: a word for width, an unknown colour, a five-value margin, an
        // unknown property and a negative padding are each dropped without taking the others with
        // them.
        CSSDecl d = inline("width: foo; height: 10px; color: nosuchcolor; margin: 1px 2px 3px 4px 5px;"
                           + " bogus: 1px; padding-left: -2px");
        assertEquals(CSSLookup.getPropNameId("height".toCharArray(), 0, 6), d.id);
        assertEquals("10px", d.toString());
        assertNull(d.next);
        // The arguments give the name's start and length, then the value's start and length; an
        // unknown property name gives null.
        assertNull(CSSLookup.parseDeclaration("colour:red".toCharArray(), 0, 6, 7, 3));
    }

    @Test
    public void inheritTakesTheParentValue() {
        CSSAttribs parent = style("color: blue; width: 50%; font-size: 30px", 256, null);
        // The later inherit overrides red, width inherits both its number and its percentage flag,
        // and 2em against a 30px parent gives 60.
        CSSAttribs a = style("color: red; color: inherit; width: inherit; font-size: 2em", 256, parent);
        assertEquals(Color.blue, a.color);
        assertEquals(50, a.width);
        assertTrue((a.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0);
        assertEquals(60, a.font_size);
        // the root inherits initial values
        assertEquals(Color.black, style("color: red; color: inherit", 256, null).color);
    }

    @Test
    public void percentagesAreFlagged() {
        CSSAttribs a = style("width: 50%; margin-left: 10%; line-height: 1.5", 256, null);
        assertEquals(50, a.width);
        assertEquals(10, a.margin_left);
        // A unitless line height is stored as a percentage, so 1.5 becomes 150.
        assertEquals(150, a.line_height);
        assertEquals(CSSAttribs.PERCENTAGE_WIDTH | CSSAttribs.PERCENTAGE_MARGIN_LEFT
                     | CSSAttribs.PERCENTAGE_LINE_HEIGHT, a.percentage_flag);
        // A later length or auto clears the percentage flag that the earlier value set.
        a = style("width: 50%; width: 20px; margin-left: auto", 256, null);
        assertEquals(20, a.width);
        assertEquals(CSSAttribs.AUTO, a.margin_left);
        assertEquals(0, a.percentage_flag);
    }

    @Test
    public void commentsImportantAndQuotedValues() {
        // A comment between the value and "! important" is skipped, and a space after the ! is
        // allowed.
        CSSDecl d = inline("color: green /* x */ ! important");
        assertTrue(d.important);
        assertEquals(new Color(0x008000), d.value);
        // quoted strings among other items
        Vector c = (Vector) inline("content: \"Chapter \" counter(ch, upper-roman) \".\"").value;
        assertEquals("Chapter ", c.elementAt(0));
        String[] counter = (String[]) c.elementAt(1);
        assertEquals("counter|ch|upper-roman", counter[0] + "|" + counter[1] + "|" + counter[2]);
        assertEquals(".", c.elementAt(2));
        Vector r = (Vector) inline("counter-reset: a b 3").value;
        // A counter name with no number after it is paired with 0; a number attaches to the name
        // before it.
        assertEquals("a|0|b|3", r.elementAt(0) + "|" + r.elementAt(1) + "|" + r.elementAt(2) + "|" + r.elementAt(3));
    }

    @Test
    public void idsTheViewSwitchesOn() {
        // Property ids are compared as raw numbers, and name lookup ignores case, as FLOAT shows.
        assertEquals(39, CSSLookup.getPropNameId("display".toCharArray(), 0, 7));
        assertEquals(46, CSSLookup.getPropNameId("FLOAT".toCharArray(), 0, 5));
        assertEquals(52, CSSLookup.getPropNameId("left".toCharArray(), 0, 4));
        assertEquals(94, CSSLookup.getPropNameId("top".toCharArray(), 0, 3));
        CSSAttribs a = style("display: table-cell; position: absolute; vertical-align: text-bottom;"
                             + " text-align: center; float: right; clear: both; left: 10", 256, null);
        // Keyword values are stored as raw ids, and float and clear share the do_floats field as
        // OR-ed bits.
        assertEquals(54, a.display);
        assertEquals(126, a.position);
        assertEquals(145, a.vertical_align_type);
        assertEquals(2, a.text_align);
        assertEquals(2 | 12, a.do_floats);
        // style.pixelLeft = 10 arrives as a number alone
        assertEquals(10, a.left);
    }
}
