/*
 * Turns the text of one CSS2 declaration into CSSDecl values and writes a parsed value into
 * CSSAttribs fields. The static tables built from props give each property id its name, its
 * accepted value kinds and its keyword list, and they back the name and keyword lookups.
 * parseDeclaration strips comments and !important, then parse splits the value into tokens, checks
 * each token against the property through value and term, and expands a shorthand into a chain of
 * longhands. apply then handles one decl at a time, converting lengths to pixels at a zoom where
 * 256 is 1:1 and taking the parent's values for inherit.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Cursor;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS2 property and keyword tables, the parser of one declaration and the mapping of a
 * declaration onto CSSAttribs. Property and keyword ids are fixed numbers that the box, painter
 * and view classes compare against.
 */
final class CSSLookup {

    /**
     * Properties by id from 1: the CSS2 property index in alphabetical order without azimuth,
     * cue, cue-after, cue-before, marks and the aural properties pause to stress, voice-family and
     * volume, and with float and font-size-adjust swapped. TheView.changeStyle relies on display
     * 39 and float 46 (both need new boxes), left 52 and top 94.
     * Each entry is the name, the kinds of value it takes, and its keywords. Kinds: L length,
     * P percentage, N number, I integer, C colour, U url, M negative values allowed, R any text,
     * S own parser, H shorthand, - keywords only.
     */
    private static final String[] props = {
        "background H",
        "background-attachment - scroll fixed",
        "background-color C transparent",
        "background-image U none",
        "background-position LPM left center right top bottom",
        "background-repeat - repeat repeat-x repeat-y no-repeat",
        "border H",
        "border-bottom H",
        "border-bottom-color C transparent",
        "border-bottom-style - none hidden dotted dashed solid double groove ridge inset outset",
        "border-bottom-width L thin medium thick",
        "border-collapse - collapse separate",
        "border-color H",
        "border-left H",
        "border-left-color C transparent",
        "border-left-style - none hidden dotted dashed solid double groove ridge inset outset",
        "border-left-width L thin medium thick",
        "border-right H",
        "border-right-color C transparent",
        "border-right-style - none hidden dotted dashed solid double groove ridge inset outset",
        "border-right-width L thin medium thick",
        "border-spacing L",
        "border-style H",
        "border-top H",
        "border-top-color C transparent",
        "border-top-style - none hidden dotted dashed solid double groove ridge inset outset",
        "border-top-width L thin medium thick",
        "border-width H",
        "bottom LPM auto",                                  // 29
        "caption-side - top bottom left right",
        "clear - none left right both",
        "clip R",
        "color C",
        "content S normal none",
        "counter-increment S none",
        "counter-reset S none",
        "cursor S auto crosshair default pointer move e-resize ne-resize nw-resize n-resize"
            + " se-resize sw-resize s-resize w-resize text wait help hand",
        "direction - ltr rtl",
        "display - inline block list-item run-in compact marker table inline-table"
            + " table-row-group table-header-group table-footer-group table-row"
            + " table-column-group table-column table-cell table-caption none",      // 39
        "elevation R",
        "empty-cells - show hide",
        "font-size-adjust N none",
        "font H",
        "font-family S",
        "font-size LP xx-small x-small small medium large x-large xx-large larger smaller",
        "float - left right none",                          // 46
        "font-stretch - normal wider narrower ultra-condensed extra-condensed condensed"
            + " semi-condensed semi-expanded expanded extra-expanded ultra-expanded",
        "font-style - normal italic oblique",
        "font-variant - normal small-caps",
        "font-weight I normal bold bolder lighter",
        "height LP auto",
        "left LPM auto",                                    // 52
        "letter-spacing LM normal",
        "line-height LPN normal",
        "list-style H",
        "list-style-image U none",
        "list-style-position - inside outside",
        "list-style-type - disc circle square decimal decimal-leading-zero lower-roman"
            + " upper-roman lower-greek lower-alpha lower-latin upper-alpha upper-latin hebrew"
            + " armenian georgian cjk-ideographic hiragana katakana hiragana-iroha"
            + " katakana-iroha none",
        "margin H",
        "margin-bottom LPM auto",                           // 60
        "margin-left LPM auto",
        "margin-right LPM auto",
        "margin-top LPM auto",
        "marker-offset LM auto",
        "max-height LP none",
        "max-width LP none",
        "min-height LP",
        "min-width LP",
        "orphans I",
        "outline H",                                        // 70
        "outline-color C invert",
        "outline-style - none hidden dotted dashed solid double groove ridge inset outset",
        "outline-width L thin medium thick",
        "overflow - visible hidden scroll auto",
        "padding H",
        "padding-bottom LP",
        "padding-left LP",
        "padding-right LP",
        "padding-top LP",
        "page R",                                           // 80
        "page-break-after - auto always avoid left right",
        "page-break-before - auto always avoid left right",
        "page-break-inside - avoid auto",
        "position - static relative absolute fixed",
        "quotes S none",
        "right LPM auto",
        "size R",
        "table-layout - auto fixed",
        "text-align - left right center justify",
        "text-decoration S none underline overline line-through blink",   // 90
        "text-indent LPM",
        "text-shadow R",
        "text-transform - capitalize uppercase lowercase none",
        "top LPM auto",                                     // 94
        "unicode-bidi - normal embed bidi-override",
        "vertical-align LPM baseline sub super top text-top middle bottom text-bottom",
        "visibility - visible hidden collapse",
        "white-space - normal pre nowrap",
        "widows I",
        "width LP auto",                                    // 100
        "word-spacing LM normal",
        "z-index IM auto",
    };

    // ids of the properties this class treats one by one
    static final int BACKGROUND = 1, BACKGROUND_ATTACHMENT = 2, BACKGROUND_COLOR = 3,
        BACKGROUND_IMAGE = 4, BACKGROUND_POSITION = 5, BACKGROUND_REPEAT = 6, BORDER = 7,
        BORDER_BOTTOM = 8, BORDER_BOTTOM_COLOR = 9, BORDER_BOTTOM_STYLE = 10,
        BORDER_BOTTOM_WIDTH = 11, BORDER_COLOR = 13, BORDER_LEFT = 14, BORDER_LEFT_COLOR = 15,
        BORDER_LEFT_STYLE = 16, BORDER_LEFT_WIDTH = 17, BORDER_RIGHT = 18,
        BORDER_RIGHT_COLOR = 19, BORDER_RIGHT_STYLE = 20, BORDER_RIGHT_WIDTH = 21,
        BORDER_SPACING = 22, BORDER_STYLE = 23, BORDER_TOP = 24, BORDER_TOP_COLOR = 25,
        BORDER_TOP_STYLE = 26, BORDER_TOP_WIDTH = 27, BORDER_WIDTH = 28, BOTTOM = 29,
        CLEAR = 31, COLOR = 33, CONTENT = 34, COUNTER_INCREMENT = 35, COUNTER_RESET = 36,
        CURSOR = 37, DISPLAY = 39, FONT = 43, FONT_FAMILY = 44, FONT_SIZE = 45, FLOAT = 46,
        FONT_STYLE = 48, FONT_VARIANT = 49, FONT_WEIGHT = 50, HEIGHT = 51, LEFT = 52,
        LINE_HEIGHT = 54, LIST_STYLE = 55, LIST_STYLE_IMAGE = 56, LIST_STYLE_POSITION = 57,
        LIST_STYLE_TYPE = 58, MARGIN = 59, MARGIN_BOTTOM = 60, MARGIN_LEFT = 61,
        MARGIN_RIGHT = 62, MARGIN_TOP = 63, OUTLINE = 70, OUTLINE_COLOR = 71,
        OUTLINE_STYLE = 72, OUTLINE_WIDTH = 73, PADDING = 75, PADDING_BOTTOM = 76,
        PADDING_LEFT = 77, PADDING_RIGHT = 78, PADDING_TOP = 79, PAGE_BREAK_AFTER = 81,
        PAGE_BREAK_BEFORE = 82, PAGE_BREAK_INSIDE = 83, POSITION = 84, QUOTES = 85, RIGHT = 86,
        TEXT_ALIGN = 89, TEXT_DECORATION = 90, TEXT_INDENT = 91, TOP = 94,
        VERTICAL_ALIGN = 96, VISIBILITY = 97, WIDTH = 100, Z_INDEX = 102;

    /**
     * Keywords by id; one id per word, whatever property uses it. CSSAttribs holds these ids
     * (alignment, display, position, border styles ...), and 15 is the text-align no value
     * sets.
     */
    private static final String[] keywords = {
        null, "left", "center", "right", "justify", "scroll", "fixed", "auto", "none", "normal",
        /* 10 */ "both", "repeat", "repeat-x", "repeat-y", "no-repeat", null, "top", "bottom",
        "transparent", "italic",
        /* 20 */ "oblique", "bold", "bolder", "lighter", "small-caps", "xx-small", "x-small",
        "small", "medium", "large",
        /* 30 */ "x-large", "xx-large", "larger", "smaller", "thin", "thick", "underline",
        "overline", "line-through", "blink",
        /* 40 */ "inline", "block", "list-item", "run-in", "compact", "marker", "table",
        "inline-table", "table-row-group", "table-header-group",
        /* 50 */ "table-footer-group", "table-row", "table-column-group", "table-column",
        "table-cell", "table-caption", "collapse", "separate", "pre", "nowrap",
        /* 60 */ "always", "avoid", "inside", "outside", "invert", "crosshair", "default",
        "pointer", "move", "e-resize",
        /* 70 */ "ne-resize", "nw-resize", "n-resize", "se-resize", "sw-resize", "s-resize",
        "w-resize", "text", "wait", "help",
        /* 80 */ "hand", "open-quote", "close-quote", "no-open-quote", "no-close-quote", "ltr",
        "rtl", "embed", "bidi-override", "show",
        /* 90 */ "hide", "capitalize", "uppercase", "lowercase", "wider", "narrower", null,
        "disc", "circle", "square",
        /* 100 */ "decimal", "decimal-leading-zero", "lower-roman", "upper-roman", "lower-greek",
        "lower-alpha", "lower-latin", "upper-alpha", "upper-latin", "hebrew",
        /* 110 */ "armenian", "georgian", "cjk-ideographic", "hiragana", "katakana",
        "hiragana-iroha", "katakana-iroha", "ultra-condensed", "extra-condensed", "condensed",
        /* 120 */ "semi-condensed", "semi-expanded", "expanded", "extra-expanded", "static",
        "relative", "absolute", "ultra-expanded", "caption", "icon",
        /* 130 */ "menu", "message-box", "small-caption", "status-bar", "portrait", "landscape",
        null, null, null, null,
        /* 140 */ "baseline", "sub", "super", "text-top", "middle", "text-bottom", "visible",
        "hidden", "dotted", "dashed",
        /* 150 */ "solid", "double", "groove", "ridge", "inset", "outset",
    };

    /**
     * Indexed by property id, so index 0 stays empty. keys holds the keyword list with a leading
     * and a trailing space, so term can search for " word " and match whole words only; for "clear
     * - none left right both", keys[31] is " none left right both ", and for "color C" it is a
     * single space.
     */
    private static final String[] names = new String[props.length + 1];
    private static final String[] kinds = new String[props.length + 1];
    private static final String[] keys = new String[props.length + 1];
    /**
     * propIds maps a lower-case property name to its Integer id, and keywordIds maps a keyword to
     * its index in keywords; the null holes in keywords get no entry.
     */
    private static final Hashtable propIds = new Hashtable();
    private static final Hashtable keywordIds = new Hashtable();

    static {
        for (int i = 0; i < props.length; i++) {
            String s = props[i];
            // a ends the name and b ends the kinds; b is -1 when the entry has no keywords, and
            // then kinds is the rest of the entry.
            int a = s.indexOf(' ');
            int b = s.indexOf(' ', a + 1);
            names[i + 1] = s.substring(0, a);
            kinds[i + 1] = b < 0 ? s.substring(a + 1) : s.substring(a + 1, b);
            keys[i + 1] = (b < 0 ? "" : s.substring(b)) + " ";
            propIds.put(names[i + 1], new Integer(i + 1));
        }
        for (int i = 0; i < keywords.length; i++) {
            if (keywords[i] != null) keywordIds.put(keywords[i], new Integer(i));
        }
    }

    // longhands of the shorthands, in the order the values are matched
    private static final int[] TOP_SIDE = {BORDER_TOP_WIDTH, BORDER_TOP_STYLE, BORDER_TOP_COLOR};
    /**
     * These side arrays are returned themselves by longhands, not copied, so no caller may write
     * into them.
     */
    private static final int[] RIGHT_SIDE = {BORDER_RIGHT_WIDTH, BORDER_RIGHT_STYLE, BORDER_RIGHT_COLOR};
    private static final int[] BOTTOM_SIDE = {BORDER_BOTTOM_WIDTH, BORDER_BOTTOM_STYLE, BORDER_BOTTOM_COLOR};
    private static final int[] LEFT_SIDE = {BORDER_LEFT_WIDTH, BORDER_LEFT_STYLE, BORDER_LEFT_COLOR};

    /**
     * Longhand ids of a shorthand, or null for a longhand. BORDER gives twelve ids, the width,
     * style and colour of top, right, bottom and left in turn, so parse can pick each side's value
     * with i % 3.
     */
    private static int[] longhands(int id) {
        switch (id) {
            case BACKGROUND:
                return new int[] {BACKGROUND_COLOR, BACKGROUND_IMAGE, BACKGROUND_REPEAT,
                                  BACKGROUND_ATTACHMENT, BACKGROUND_POSITION};
            case BORDER:
                int[] all = new int[12];
                System.arraycopy(TOP_SIDE, 0, all, 0, 3);
                System.arraycopy(RIGHT_SIDE, 0, all, 3, 3);
                System.arraycopy(BOTTOM_SIDE, 0, all, 6, 3);
                System.arraycopy(LEFT_SIDE, 0, all, 9, 3);
                return all;
            case BORDER_TOP:
                return TOP_SIDE;
            case BORDER_RIGHT:
                return RIGHT_SIDE;
            case BORDER_BOTTOM:
                return BOTTOM_SIDE;
            case BORDER_LEFT:
                return LEFT_SIDE;
            case BORDER_WIDTH:
                return new int[] {BORDER_TOP_WIDTH, BORDER_RIGHT_WIDTH, BORDER_BOTTOM_WIDTH, BORDER_LEFT_WIDTH};
            case BORDER_STYLE:
                return new int[] {BORDER_TOP_STYLE, BORDER_RIGHT_STYLE, BORDER_BOTTOM_STYLE, BORDER_LEFT_STYLE};
            case BORDER_COLOR:
                return new int[] {BORDER_TOP_COLOR, BORDER_RIGHT_COLOR, BORDER_BOTTOM_COLOR, BORDER_LEFT_COLOR};
            case MARGIN:
                return new int[] {MARGIN_TOP, MARGIN_RIGHT, MARGIN_BOTTOM, MARGIN_LEFT};
            case PADDING:
                return new int[] {PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM, PADDING_LEFT};
            case FONT:
                return new int[] {FONT_STYLE, FONT_VARIANT, FONT_WEIGHT, FONT_SIZE, LINE_HEIGHT, FONT_FAMILY};
            case LIST_STYLE:
                return new int[] {LIST_STYLE_TYPE, LIST_STYLE_POSITION, LIST_STYLE_IMAGE};
            case OUTLINE:
                return new int[] {OUTLINE_WIDTH, OUTLINE_STYLE, OUTLINE_COLOR};
        }
        return null;
    }

    /**
     * Property id of a name, in any case; -1 when it is unknown.
     */
    static int getPropNameId(char[] buf, int start, int len) {
        // Matching ignores case: "Color" becomes "color" and gives 33.
        Integer id = (Integer) propIds.get(new String(buf, start, len).toLowerCase());
        return id == null ? -1 : id.intValue();
    }

    static String getPropName(int id) {
        // Id 0 and ids out of range give null, as there is no property 0.
        return id > 0 && id < names.length ? names[id] : null;
    }

    static String getKeyword(int id) {
        // Also null for the holes in keywords, such as id 15.
        return id >= 0 && id < keywords.length ? keywords[id] : null;
    }

    /**
     * Parses the declaration with the name at (nameStart, nameLen) and the value at (valueStart,
     * valueLen). Comments and a trailing !important are dropped; a shorthand gives a chain of its
     * longhands. Null for an unknown name or a value the property does not take.
     */
    static CSSDecl parseDeclaration(char[] p, int nameStart, int nameLen, int valueStart, int valueLen) {
        // An unknown property is rejected before any of the value is read.
        int id = getPropNameId(p, nameStart, nameLen);
        if (id < 0) return null;
        // CSSLex hands over a value that is one quoted string without its quotes. The quote just
        // before it shows that, and the whole value is taken back.
        if (valueStart > 0 && valueStart + valueLen < p.length
            && (p[valueStart - 1] == '"' || p[valueStart - 1] == '\'')) {
            // Widening by one character on each side puts both quotes back; for example a value at
            // start 5 with length 3 becomes start 4 with length 5. The length check keeps the
            // closing quote inside p.
            valueStart--;
            valueLen += 2;
        }
        String v = stripComments(p, valueStart, valueLen);
        boolean important = false;
        // Only the last '!' counts; "red ! important" has it at index 4, the rest trims to
        // "important", and v becomes "red".
        int bang = v.lastIndexOf('!');
        if (bang >= 0 && v.substring(bang + 1).trim().equalsIgnoreCase("important")) {
            important = true;
            v = v.substring(0, bang).trim();
        }
        // A value that was only comments, or only "!important", gives no declaration.
        if (v.length() == 0) return null;
        CSSDecl d = parse(id, v);
        // Every decl of a shorthand's chain carries the flag, so each longhand keeps it when it is
        // applied on its own.
        for (CSSDecl c = d; c != null; c = c.next) {
            c.important = important;
        }
        return d;
    }

    /**
     * q holds the quote character of an open string and is 0 outside one; comment marks inside a
     * string are copied as text, and an escaped character inside a string is copied with its
     * backslash.
     */
    private static String stripComments(char[] p, int start, int len) {
        StringBuffer b = new StringBuffer(len);
        int end = start + len;
        char q = 0;
        for (int i = start; i < end; i++) {
            char c = p[i];
            if (q != 0) {
                if (c == '\\' && i + 1 < end) {
                    b.append(c);
                    c = p[++i];
                } else if (c == q) {
                    q = 0;
                }
            } else if (c == '"' || c == '\'') {
                q = c;
            } else if (c == '/' && i + 1 < end && p[i + 1] == '*') {
                i += 2;
                while (i < end && !(p[i] == '*' && i + 1 < end && p[i + 1] == '/')) i++;
                i++;
                c = ' ';
            }
            b.append(c);
        }
        return b.toString().trim();
    }

    private static CSSDecl parse(int id, String v) {
        int[] ids = longhands(id);
        // Only a whole value of inherit counts; for a shorthand every longhand becomes INHERIT, so
        // "margin: inherit" gives four decls.
        if (v.equalsIgnoreCase("inherit")) {
            if (ids == null) return new CSSDecl(id, CSSDecl.INHERIT, null);
            CSSDecl[] d = new CSSDecl[ids.length];
            for (int i = 0; i < ids.length; i++) {
                d[i] = new CSSDecl(ids[i], CSSDecl.INHERIT, null);
            }
            return chain(d);
        }
        // Properties of kind R (clip, elevation, page, size, text-shadow) and font-family are kept
        // as written, without tokenizing or checking.
        if (kinds[id].equals("R")) return new CSSDecl(id, CSSDecl.TEXT, v);
        if (id == FONT_FAMILY) return new CSSDecl(id, CSSDecl.TEXT, v);
        Vector t = tokens(v);
        int n = t.size();
        CSSDecl[] f;
        switch (id) {
            case MARGIN:
            case PADDING:
            case BORDER_WIDTH:
            case BORDER_STYLE:
            case BORDER_COLOR:
                // One to four values go top, right, bottom, left; more than four reject the whole
                // declaration, and any token the longhand does not take does too.
                if (n > 4) return null;
                f = new CSSDecl[4];
                for (int i = 0; i < n; i++) {
                    if ((f[i] = term(tok(t, i), ids[i])) == null) return null;
                }
                // a missing right is the top, a missing bottom the top, a missing left the right
                if (n < 2) f[1] = copy(f[0], ids[1]);
                if (n < 3) f[2] = copy(f[0], ids[2]);
                // f[1] is already filled here, so with one value all four sides get it; "1px 2px"
                // gives top 1px, right 2px, bottom 1px, left 2px.
                if (n < 4) f[3] = copy(f[1], ids[3]);
                return chain(f);
            case BORDER:
            case BORDER_TOP:
            case BORDER_RIGHT:
            case BORDER_BOTTOM:
            case BORDER_LEFT:
                // The values are matched against the top side's ids only, as every side takes the
                // same kinds, and are copied to the real ids below.
                f = new CSSDecl[3];
                for (int i = 0; i < n; i++) {
                    if (!place(tok(t, i), TOP_SIDE, 3, f)) return null;
                }
                // an omitted width is medium and an omitted style none; the colour stays
                defaults(f, TOP_SIDE, new int[] {28, 8, 0});
                // f[i % 3] repeats width, style, colour for each side; an omitted colour stays
                // null, copy keeps it null and chain leaves it out, so no colour decl is made at
                // all.
                CSSDecl[] all = new CSSDecl[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    all[i] = copy(f[i % 3], ids[i]);
                }
                return chain(all);
            case OUTLINE:
                f = new CSSDecl[3];
                for (int i = 0; i < n; i++) {
                    if (!place(tok(t, i), ids, 3, f)) return null;
                }
                // An omitted outline colour becomes keyword 64, invert, which apply turns into the
                // text colour.
                defaults(f, ids, new int[] {28, 8, 64});
                return chain(f);
            case LIST_STYLE:
                f = new CSSDecl[3];
                // "none" is counted rather than placed, because place would always give it to the
                // type, which takes none as well as the image.
                int nones = 0;
                for (int i = 0; i < n; i++) {
                    if (tok(t, i).equalsIgnoreCase("none")) {
                        nones++;
                    } else if (!place(tok(t, i), ids, 3, f)) {
                        return null;
                    }
                }
                // "none" is the type when no type is given, else the image
                for (; nones > 0; nones--) {
                    // Each none fills the type if it is empty, else the image; a none with both
                    // filled rejects the value. "square none" gives type square and image none.
                    int k = f[0] == null ? 0 : f[2] == null ? 2 : -1;
                    if (k < 0) return null;
                    f[k] = new CSSDecl(ids[k], CSSDecl.KEYWORD, new Integer(8));
                }
                // Omitted parts become disc (97), outside (63) and none (8).
                defaults(f, ids, new int[] {97, 63, 8});
                return chain(f);
            case BACKGROUND:
                f = new CSSDecl[5];
                Vector pos = new Vector();
                for (int i = 0; i < n; i++) {
                    String s = tok(t, i);
                    // Only the first four longhands are tried with place; a token none of them
                    // takes is tried as a position, and a third position token rejects the value.
                    if (!place(s, ids, 4, f)) {
                        CSSDecl d = term(s, BACKGROUND_POSITION);
                        if (d == null || pos.size() == 2) return null;
                        pos.addElement(d);
                    }
                }
                if (pos.size() > 0) {
                    f[4] = list(BACKGROUND_POSITION, pos);
                } else {
                    // Without a position the shorthand sets 0% 0%, so it always resets the
                    // position, as a LIST of two.
                    pos.addElement(new CSSDecl(BACKGROUND_POSITION, CSSDecl.PERCENT, new Float(0)));
                    pos.addElement(new CSSDecl(BACKGROUND_POSITION, CSSDecl.PERCENT, new Float(0)));
                    f[4] = new CSSDecl(BACKGROUND_POSITION, CSSDecl.LIST, pos);
                }
                // The trailing 0 leaves the position, which is already set; the others default to
                // transparent (18), none (8), repeat (11) and scroll (5).
                defaults(f, ids, new int[] {18, 8, 11, 5, 0});
                return chain(f);
            case FONT:
                return font(t, ids);
            case BACKGROUND_POSITION:
            case BORDER_SPACING:
                // One value gives a single decl and two give a LIST (see list); apply reads
                // elements 0 and 1 of that LIST for border-spacing.
                if (n > 2) return null;
                Vector l = new Vector();
                for (int i = 0; i < n; i++) {
                    CSSDecl d = term(tok(t, i), id);
                    if (d == null) return null;
                    l.addElement(d);
                }
                return list(id, l);
            case TEXT_DECORATION:
            case QUOTES:
                return words(t, id);
            case CURSOR:
                // any url(...) fallbacks are dropped: only the keyword after them is kept
                for (int i = 0; i < n - 1; i++) {
                    String s = tok(t, i);
                    if (!s.equals(",") && !s.toLowerCase().startsWith("url(")) return null;
                }
                CSSDecl c = term(tok(t, n - 1), id);
                // Only a keyword is taken; a url alone is refused, because cursor's kind S has no
                // U.
                return c != null && c.type == CSSDecl.KEYWORD ? c : null;
            case CONTENT:
                // A single token the property takes, normal or none, is one keyword decl; a single
                // string is refused by term, as STRING never passes it, and so goes to content
                // like any longer value.
                return n == 1 && term(tok(t, 0), id) != null ? term(tok(t, 0), id) : content(t);
            case COUNTER_RESET:
            case COUNTER_INCREMENT:
                // "none" alone is a keyword; anything else goes to counters, which also rejects a
                // first token that is no name.
                return n == 1 && term(tok(t, 0), id) != null ? term(tok(t, 0), id) : counters(t, id);
        }
        // Every other property takes exactly one token: "color: red blue" gives null.
        return n == 1 ? term(tok(t, 0), id) : null;
    }

    /**
     * Splits a value into tokens at whitespace, with ',' and '/' tokens of their own; a string or
     * a function with its arguments is one token.
     */
    private static Vector tokens(String v) {
        Vector t = new Vector();
        int n = v.length();
        int i = 0;
        while (i < n) {
            char c = v.charAt(i);
            // Any character up to and including the space counts as whitespace, so tabs and line
            // breaks separate tokens too.
            if (c <= ' ') {
                i++;
                continue;
            }
            int s = i;
            if (c == '"' || c == '\'') {
                i = skipString(v, i);
            } else if (c == ',' || c == '/') {
                i++;
            } else {
                // depth counts open parentheses, so "rgb(1, 2, 3)" stays one token; strings inside
                // parentheses are skipped whole, and an unclosed '(' takes the rest of the value.
                int depth = 0;
                while (i < n) {
                    c = v.charAt(i);
                    if (depth > 0 && (c == '"' || c == '\'')) {
                        i = skipString(v, i);
                        continue;
                    }
                    if (c == '(') {
                        depth++;
                    } else if (c == ')' && depth > 0) {
                        depth--;
                    } else if (depth == 0 && (c <= ' ' || c == ',' || c == '/' || c == '"' || c == '\'')) {
                        break;
                    }
                    i++;
                }
            }
            t.addElement(v.substring(s, i));
        }
        return t;
    }

    /**
     * Returns the index just after the closing quote, or the length when the string is not closed;
     * a backslash skips the character after it, so for 'a\'b' x it returns 6.
     */
    private static int skipString(String v, int i) {
        char q = v.charAt(i++);
        while (i < v.length()) {
            char c = v.charAt(i++);
            if (c == '\\') {
                i++;
            } else if (c == q) {
                return i;
            }
        }
        return v.length();
    }

    private static String tok(Vector t, int i) {
        return (String) t.elementAt(i);
    }

    /**
     * The text of a string token without its quotes and escapes.
     */
    private static String unquote(String s) {
        int end = s.length();
        // The closing quote is dropped only when it matches the opening one, so an unclosed string
        // keeps all its text.
        if (end > 1 && s.charAt(end - 1) == s.charAt(0)) end--;
        StringBuffer b = new StringBuffer();
        for (int i = 1; i < end; i++) {
            char c = s.charAt(i);
            // A backslash takes the next character as it stands: 'it\'s' gives it's.
            if (c == '\\' && i + 1 < end) c = s.charAt(++i);
            b.append(c);
        }
        return b.toString();
    }

    /**
     * One value token: string, url, colour, number with its unit, keyword or colour name. Null
     * when it is none of these.
     */
    private static CSSDecl value(String s) {
        // tokens never yields an empty token, so charAt(0) is safe. The id stays 0 until term sets
        // the property.
        char c = s.charAt(0);
        if (c == '"' || c == '\'') return new CSSDecl(0, CSSDecl.STRING, unquote(s));
        String low = s.toLowerCase();
        char[] ca = s.toCharArray();
        if (low.startsWith("url(")) {
            String u = CSSUtil.parseURL(ca, 0, ca.length);
            return u == null ? null : new CSSDecl(0, CSSDecl.URL, u);
        }
        if (c == '#' || low.startsWith("rgb(")) {
            Color col = CSSUtil.parseColor(ca, 0, ca.length);
            return col == null ? null : new CSSDecl(0, CSSDecl.COLOR, col);
        }
        // An optional sign, then digits and dots; "-1.5em" gives i = 1, j = 5, the number -1.5 and
        // the unit "em", which is UNITS[6] and so type PX + 6, EM.
        int i = c == '+' || c == '-' ? 1 : 0;
        int j = i;
        while (j < ca.length && (ca[j] >= '0' && ca[j] <= '9' || ca[j] == '.')) j++;
        if (j > i) {
            Float f;
            try {
                // A run such as "1.2.3" fails here and the token is rejected.
                f = Float.valueOf(s.substring(0, j));
            } catch (NumberFormatException e) {
                return null;
            }
            String unit = low.substring(j);
            if (unit.length() == 0) return new CSSDecl(0, CSSDecl.NUMBER, f);
            if (unit.equals("%")) return new CSSDecl(0, CSSDecl.PERCENT, f);
            for (int u = 0; u < CSSDecl.UNITS.length; u++) {
                if (unit.equals(CSSDecl.UNITS[u])) return new CSSDecl(0, CSSDecl.PX + u, f);
            }
            // A number with an unknown unit is rejected rather than read as a keyword.
            return null;
        }
        // A word is looked up as a keyword before it is tried as a colour name in CSSUtil.colors.
        Integer k = (Integer) keywordIds.get(low);
        if (k != null) return new CSSDecl(0, CSSDecl.KEYWORD, k);
        Color col = (Color) CSSUtil.colors.get(low);
        return col == null ? null : new CSSDecl(0, CSSDecl.COLOR, col);
    }

    /**
     * One token as a value of property id, or null when the property does not take it.
     */
    private static CSSDecl term(String s, int id) {
        // The token is parsed without regard to the property, then checked against the property's
        // kinds and keywords.
        CSSDecl d = value(s);
        if (d == null) return null;
        String k = kinds[id];
        float f = 0;
        // f is set for every number, unit and percentage type, and stays 0 for the others, so the
        // sign check below only ever rejects numbers.
        if (d.type >= CSSDecl.NUMBER && d.type <= CSSDecl.PERCENT) {
            f = ((Float) d.value).floatValue();
        }
        boolean ok;
        switch (d.type) {
            case CSSDecl.KEYWORD:
                // The keyword must be in this property's own list: "left" is taken by clear but
                // not by color.
                ok = keys[id].indexOf(" " + keywords[((Integer) d.value).intValue()] + " ") >= 0;
                break;
            case CSSDecl.NUMBER:
                if (k.indexOf('N') >= 0 || k.indexOf('I') >= 0) {
                    ok = k.indexOf('N') >= 0 || f == (int) f;
                } else {
                    // a number alone is pixels, as style.pixelTop and old pages give it
                    ok = k.indexOf('L') >= 0;
                    // "width: 100" thus becomes 100px; the type is changed even when ok is false,
                    // but the decl is then dropped.
                    d.type = CSSDecl.PX;
                }
                break;
            case CSSDecl.PERCENT:
                ok = k.indexOf('P') >= 0;
                break;
            case CSSDecl.COLOR:
                ok = k.indexOf('C') >= 0;
                break;
            case CSSDecl.URL:
                ok = k.indexOf('U') >= 0;
                break;
            case CSSDecl.STRING:
                ok = false;
                break;
            default:
                ok = k.indexOf('L') >= 0;
        }
        // Negative numbers need M: "padding-left: -1px" is refused, "margin-left: -1px" is taken.
        if (!ok || f < 0 && k.indexOf('M') < 0) return null;
        // A numeric weight must be one of 100, 200 ... 900; 550 and 1000 are refused.
        if (id == FONT_WEIGHT && d.type == CSSDecl.NUMBER && (f < 100 || f > 900 || f % 100 != 0)) {
            return null;
        }
        d.id = id;
        return d;
    }

    private static CSSDecl copy(CSSDecl d, int id) {
        // The new decl shares the value object, and null gives null, so an omitted part stays
        // omitted in every copy.
        return d == null ? null : new CSSDecl(id, d.type, d.value);
    }

    /**
     * Links the non-null decls in order and returns the first.
     */
    private static CSSDecl chain(CSSDecl[] d) {
        // Null entries are skipped, so a chain may be shorter than the array, and all nulls give
        // null.
        CSSDecl first = null, last = null;
        for (int i = 0; i < d.length; i++) {
            if (d[i] == null) continue;
            if (last == null) first = d[i]; else last.next = d[i];
            last = d[i];
        }
        return first;
    }

    /**
     * One value, or a LIST of several.
     */
    private static CSSDecl list(int id, Vector l) {
        // A single value is returned as itself, so a reader of these properties must handle one
        // value as well as a LIST.
        return l.size() == 1 ? (CSSDecl) l.elementAt(0) : new CSSDecl(id, CSSDecl.LIST, l);
    }

    /**
     * Gives the token to the first of the first count ids that takes it and has no value yet in f;
     * false when none does.
     */
    private static boolean place(String s, int[] ids, int count, CSSDecl[] f) {
        // Order decides: in "red thin" for a border, red is refused by width and style and goes to
        // the colour, then thin goes to the width. The assignment stores null when term refuses,
        // which leaves the slot empty. count lets background leave its position slot out.
        for (int k = 0; k < count; k++) {
            if (f[k] == null && (f[k] = term(s, ids[k])) != null) return true;
        }
        return false;
    }

    /**
     * Sets each missing value to its keyword, when there is one (not 0).
     */
    private static void defaults(CSSDecl[] f, int[] ids, int[] kw) {
        // A kw of 0 leaves the slot null, so chain drops that longhand and it is not set.
        for (int i = 0; i < f.length; i++) {
            if (f[i] == null && kw[i] != 0) f[i] = new CSSDecl(ids[i], CSSDecl.KEYWORD, new Integer(kw[i]));
        }
    }

    /**
     * font: [style || variant || weight]? size [/ line-height]? family, or a system font.
     */
    private static CSSDecl font(Vector t, int[] ids) {
        int n = t.size();
        CSSDecl[] f = new CSSDecl[6];
        CSSDecl sys = value(tok(t, 0));
        int i = 0;
        // A system font must be the only token; it gives size keyword 27 (small) and a sans-serif
        // family, and the defaults below set the rest to normal.
        if (n == 1 && sys != null && sys.type == CSSDecl.KEYWORD
            && ((Integer) sys.value).intValue() >= 128 && ((Integer) sys.value).intValue() <= 133) {
            // caption, icon, menu, message-box, small-caption, status-bar
            f[3] = new CSSDecl(FONT_SIZE, CSSDecl.KEYWORD, new Integer(27));
            f[5] = new CSSDecl(FONT_FAMILY, CSSDecl.TEXT, "sans-serif");
        } else {
            int[] lead = {FONT_STYLE, FONT_VARIANT, FONT_WEIGHT};
            CSSDecl[] l = new CSSDecl[3];
            // At most three leading tokens are tried. "normal" is skipped, as it is the default of
            // style, variant and weight; the first token none of them takes ends the loop and is
            // tried as the size. "italic bold 12px/1.5 Arial, sans-serif" stops at i = 2 with
            // style italic and weight bold.
            for (; i < n && i < 3; i++) {
                if (tok(t, i).equalsIgnoreCase("normal")) continue;
                if (!place(tok(t, i), lead, 3, l)) break;
            }
            System.arraycopy(l, 0, f, 0, 3);
            // The size is required; after it i points past the size, at the '/' in the example.
            if (i >= n || (f[3] = term(tok(t, i++), FONT_SIZE)) == null) return null;
            if (i < n && tok(t, i).equals("/")) {
                // A '/' must be followed by a line height; 1.5 is taken as a number and i moves on
                // to the family.
                if (i + 1 >= n || (f[4] = term(tok(t, i + 1), LINE_HEIGHT)) == null) return null;
                i += 2;
            }
            // A family is required: "12px" alone is rejected.
            if (i >= n) return null;
            StringBuffer b = new StringBuffer();
            for (; i < n; i++) {
                // No space goes before a comma, so the tokens Arial, ',' and sans-serif give
                // "Arial, sans-serif".
                if (b.length() > 0 && !tok(t, i).equals(",")) b.append(' ');
                b.append(tok(t, i));
            }
            f[5] = new CSSDecl(FONT_FAMILY, CSSDecl.TEXT, b.toString());
        }
        // Omitted style, variant, weight and line height are all set to normal (9); size and
        // family are always set by now.
        defaults(f, ids, new int[] {9, 9, 9, 0, 9, 0});
        return chain(f);
    }

    /**
     * text-decoration and quotes: one keyword, or several words (decorations, strings) as a LIST.
     */
    private static CSSDecl words(Vector t, int id) {
        int n = t.size();
        // A single token the property takes, such as none or underline, is one keyword decl.
        if (n == 1) {
            CSSDecl d = term(tok(t, 0), id);
            if (d != null) return d;
        }
        Vector l = new Vector();
        for (int i = 0; i < n; i++) {
            CSSDecl d = value(tok(t, i));
            if (d == null) return null;
            // quotes needs strings, and text-decoration keywords it takes other than none (8);
            // term having passed, d is a keyword there, so the cast is sound.
            if (id == QUOTES ? d.type != CSSDecl.STRING
                : term(tok(t, i), id) == null || ((Integer) d.value).intValue() == 8) {
                return null;
            }
            d.id = id;
            l.addElement(d);
        }
        // quotes needs open and close strings in pairs, so an odd count is refused; "underline
        // overline" gives a LIST of keywords 36 and 37.
        return id == QUOTES && n % 2 != 0 ? null : new CSSDecl(id, CSSDecl.LIST, l);
    }

    /**
     * content: strings, counter(), counters(), attr(), url() and the quote keywords.
     */
    private static CSSDecl content(Vector t) {
        Vector items = new Vector();
        for (int i = 0; i < t.size(); i++) {
            String s = tok(t, i);
            char c = s.charAt(0);
            String low = s.toLowerCase();
            int paren = s.indexOf('(');
            if (c == '"' || c == '\'') {
                items.addElement(unquote(s));
            } else if (low.equals("open-quote") || low.equals("close-quote")
                       || low.equals("no-open-quote") || low.equals("no-close-quote")) {
                // A quote keyword is stored as a one-element array, which CSSDecl prints as the
                // bare word.
                items.addElement(new String[] {low});
            } else if (paren > 0 && s.endsWith(")")) {
                // paren > 0 requires a function name, so "(x)" is refused.
                String fn = low.substring(0, paren);
                Vector a = args(s.substring(paren + 1, s.length() - 1));
                int n = a.size();
                String[] item;
                if (fn.equals("counter") && (n == 1 || n == 2)) {
                    // counter holds its name and its style or null; counters holds name, separator
                    // and style or null; attr and url hold their one argument. Any other function
                    // or argument count refuses the whole value.
                    item = new String[] {fn, (String) a.elementAt(0), n == 2 ? (String) a.elementAt(1) : null};
                } else if (fn.equals("counters") && (n == 2 || n == 3)) {
                    item = new String[] {fn, (String) a.elementAt(0), (String) a.elementAt(1),
                                         n == 3 ? (String) a.elementAt(2) : null};
                } else if ((fn.equals("attr") || fn.equals("url")) && n == 1) {
                    item = new String[] {fn, (String) a.elementAt(0)};
                } else {
                    return null;
                }
                items.addElement(item);
            } else {
                return null;
            }
        }
        // "\"Ch. \" counter(chapter)" gives the items "Ch. " and {counter, chapter, null}.
        return new CSSDecl(CONTENT, CSSDecl.CONTENT, items);
    }

    /**
     * The comma separated arguments of a function, trimmed and without quotes.
     */
    private static Vector args(String s) {
        Vector a = new Vector();
        int i = 0, start = 0;
        // Running to i == length emits the last argument; commas inside quotes do not split, as
        // skipString jumps over the string. "item, \".\"" gives item and the separator ".".
        while (i <= s.length()) {
            if (i == s.length() || s.charAt(i) == ',') {
                String arg = s.substring(start, i).trim();
                // Only quoted arguments are unquoted; others are kept as trimmed text.
                if (arg.length() > 0 && (arg.charAt(0) == '"' || arg.charAt(0) == '\'')) arg = unquote(arg);
                a.addElement(arg);
                start = ++i;
            } else if (s.charAt(i) == '"' || s.charAt(i) == '\'') {
                i = skipString(s, i);
            } else {
                i++;
            }
        }
        return a;
    }

    /**
     * counter-reset and counter-increment: names, each with an optional integer (0 for a reset, 1
     * for an increment when it is left out).
     */
    private static CSSDecl counters(Vector t, int id) {
        Vector c = new Vector();
        for (int i = 0; i < t.size(); i++) {
            String s = tok(t, i);
            char ch = s.charAt(0);
            // One leading '-' is passed over before the test, so -x is a name; a lone "-" is
            // tested as '-' and refused.
            if (ch == '-' && s.length() > 1) ch = s.charAt(1);
            if (!Character.isLetter(ch) && ch != '_') return null;
            c.addElement(s);
            // Without a number a reset sets 0 and an increment adds 1.
            Integer v = new Integer(id == COUNTER_RESET ? 0 : 1);
            if (i + 1 < t.size()) {
                try {
                    String next = tok(t, i + 1);
                    // A following integer belongs to this name and is consumed; "chapter section
                    // 2" for counter-reset gives chapter 0 and section 2.
                    v = new Integer(Integer.parseInt(next.charAt(0) == '+' ? next.substring(1) : next));
                    i++;
                } catch (NumberFormatException e) {
                    // the next token is another name
                }
            }
            c.addElement(v);
        }
        return new CSSDecl(id, CSSDecl.COUNTERS, c);
    }

    /** px() result for a value that is no length */
    private static final int NO_LENGTH = Integer.MIN_VALUE;

    /**
     * A length in pixels at zoom (256 is 1:1); em is the font size that em and ex refer to, which
     * is zoomed already.
     */
    private static int px(CSSDecl d, int zoom, int em) {
        // Keywords, colours, urls, strings and percentages give NO_LENGTH; a plain NUMBER is taken
        // as pixels.
        if (d.type < CSSDecl.NUMBER || d.type > CSSDecl.EX) return NO_LENGTH;
        float f = ((Number) d.value).floatValue();
        switch (d.type) {
            case CSSDecl.EM:
                // em and ex are not zoomed again, as em already is; ex is taken as half an em, so
                // 2ex with em 16 gives 16.
                return (int) (f * em);
            case CSSDecl.EX:
                return (int) (f * em / 2);
            case CSSDecl.PT:
                // Physical units go through the screen's dots per inch: 12pt at 96 dpi is 12 * 96
                // / 72 = 16, then 16 * 256 / 256 = 16 at 1:1 or 32 at zoom 512.
                f = f * FontCache.getScreenResolution() / 72;
                break;
            case CSSDecl.PC:
                f = f * FontCache.getScreenResolution() / 6;
                break;
            case CSSDecl.IN:
                f = f * FontCache.getScreenResolution();
                break;
            case CSSDecl.CM:
                f = f * FontCache.getScreenResolution() / 2.54f;
                break;
            case CSSDecl.MM:
                f = f * FontCache.getScreenResolution() / 25.4f;
                break;
        }
        // The cast truncates toward zero, so 1.5px at 1:1 gives 1.
        return (int) (f * zoom / 256);
    }

    /**
     * A length field's new value: pixels, AUTO, thin/medium/thick, or a percentage with its flag
     * set (the flag is cleared otherwise). Keeps old for anything else.
     */
    private static int length(CSSAttribs a, CSSDecl d, int zoom, int flag, int old) {
        int v;
        if (d.type == CSSDecl.PERCENT) {
            a.percentage_flag |= flag;
            // A percentage is stored as a whole number with its flag set, the fraction cut off:
            // 33.3% gives 33.
            return (int) ((Number) d.value).floatValue();
        }
        if (d.type == CSSDecl.KEYWORD) {
            int k = ((Number) d.value).intValue();
            if (k == 7) {                               // auto
                v = CSSAttribs.AUTO;
            } else if (k == 34 || k == 28 || k == 35) { // thin medium thick
                // medium at zoom 512 gives 3 * 512 >> 8 = 6.
                v = ((k == 34 ? 1 : k == 28 ? 3 : 5) * zoom) >> 8;
            } else {
                return old;
            }
        } else if ((v = px(d, zoom, a.font_size)) == NO_LENGTH) {
            return old;
        }
        // The flag is cleared only once a pixel value or keyword is set, so a field that keeps its
        // old value keeps its flag too; a flag of 0, as border widths pass, changes nothing.
        a.percentage_flag &= ~flag;
        return v;
    }

    /**
     * Takes the percentage flag over from p and returns v, for inherit.
     */
    private static int inherit(CSSAttribs a, CSSAttribs p, int flag, int v) {
        // Only the bit of this field is copied from the parent, so a value inherited as 50 stays a
        // percentage when the parent's was one.
        a.percentage_flag = (a.percentage_flag & ~flag) | (p.percentage_flag & flag);
        return v;
    }

    private static int pageBreak(int k) {
        // Keyword ids always, avoid, left and right; auto and any other id give PAGE_BREAK_AUTO.
        switch (k) {
            case 60: return CSSAttribs.PAGE_BREAK_ALWAYS;
            case 61: return CSSAttribs.PAGE_BREAK_AVOID;
            case 1: return CSSAttribs.PAGE_BREAK_LEFT;
            case 3: return CSSAttribs.PAGE_BREAK_RIGHT;
        }
        return CSSAttribs.PAGE_BREAK_AUTO;
    }

    private static int decoration(int k) {
        // Each decoration keyword maps to its bit; blink and none give 0.
        return k == 36 ? CSSAttribs.DECORATION_UNDERLINE : k == 38 ? CSSAttribs.DECORATION_LINE_THROUGH
            : k == 37 ? CSSAttribs.DECORATION_OVERLINE : 0;
    }

    private static int cursor(int k) {
        // Keyword ids map to java.awt.Cursor types; auto gives -1.
        switch (k) {
            case 7: return -1;                          // auto
            case 65: return Cursor.CROSSHAIR_CURSOR;
            case 67:
            case 80: return Cursor.HAND_CURSOR;         // pointer, hand
            case 68: return Cursor.MOVE_CURSOR;
            case 69: return Cursor.E_RESIZE_CURSOR;
            case 70: return Cursor.NE_RESIZE_CURSOR;
            case 71: return Cursor.NW_RESIZE_CURSOR;
            case 72: return Cursor.N_RESIZE_CURSOR;
            case 73: return Cursor.SE_RESIZE_CURSOR;
            case 74: return Cursor.SW_RESIZE_CURSOR;
            case 75: return Cursor.S_RESIZE_CURSOR;
            case 76: return Cursor.W_RESIZE_CURSOR;
            case 77: return Cursor.TEXT_CURSOR;
            case 78: return Cursor.WAIT_CURSOR;
        }
        return Cursor.DEFAULT_CURSOR;                   // default, help
    }

    /**
     * Sets the CSSAttribs fields of one declaration (not of its next ones). inherit takes the
     * value from parent, or the initial value when parent is null. zoom is 256 for 1:1.
     * List style, counters, content and quotes have no field and are left to the matcher.
     */
    static void apply(CSSAttribs a, CSSDecl d, int zoom, CSSAttribs parent) {
        // p is set only for inherit; with no parent a fresh CSSAttribs at this zoom supplies the
        // initial value.
        CSSAttribs p = null;
        if (d.type == CSSDecl.INHERIT) p = parent != null ? parent : new CSSAttribs(zoom);
        // k is the keyword id or 0 and c the colour or null; f is the number of any Number value,
        // keyword ids included, so each case below checks the type before it reads f.
        int k = d.type == CSSDecl.KEYWORD ? ((Number) d.value).intValue() : 0;
        Color c = d.type == CSSDecl.COLOR ? (Color) d.value : null;
        float f = d.value instanceof Number ? ((Number) d.value).floatValue() : 0;
        switch (d.id) {
            case DISPLAY:
                // The k != 0 test leaves the field as it was for a value that is no keyword; the
                // same pattern recurs below.
                if (p != null) a.display = p.display; else if (k != 0) a.display = k;
                break;
            case POSITION:
                if (p != null) a.position = p.position; else if (k != 0) a.position = k;
                break;
            case FLOAT:
                // The low two bits of do_floats hold float (left 1, right 2) and bits 4 and 8 hold
                // clear (left, right, both 12); each case keeps the other's bits, so float: right
                // gives 2 and clear: both gives 12.
                if (p != null) k = p.do_floats & 3; else k = k == 1 ? 1 : k == 3 ? 2 : 0;
                a.do_floats = (byte) ((a.do_floats & 12) | k);
                break;
            case CLEAR:
                if (p != null) k = p.do_floats & 12; else k = k == 1 ? 4 : k == 3 ? 8 : k == 10 ? 12 : 0;
                a.do_floats = (byte) ((a.do_floats & 3) | k);
                break;
            case Z_INDEX:
                // A numeric z-index is truncated to an int, and auto sets 0.
                if (p != null) a.z_index = p.z_index; else if (d.type == CSSDecl.NUMBER) a.z_index = (int) f; else if (k == 7) a.z_index = 0;
                break;
            case WIDTH:
                // Inherit copies the parent's value together with its percentage bit; each box
                // length below follows the same pattern.
                a.width = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_WIDTH, p.width)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_WIDTH, a.width);
                break;
            case HEIGHT:
                a.height = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_HEIGHT, p.height)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_HEIGHT, a.height);
                break;
            case TOP:
                a.top = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_TOP, p.top)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_TOP, a.top);
                break;
            case RIGHT:
                a.right = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_RIGHT, p.right)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_RIGHT, a.right);
                break;
            case BOTTOM:
                a.bottom = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_BOTTOM, p.bottom)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_BOTTOM, a.bottom);
                break;
            case LEFT:
                a.left = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_LEFT, p.left)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_LEFT, a.left);
                break;
            case MARGIN_TOP:
                a.margin_top = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_MARGIN_TOP, p.margin_top)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_MARGIN_TOP, a.margin_top);
                break;
            case MARGIN_RIGHT:
                a.margin_right = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_MARGIN_RIGHT, p.margin_right)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_MARGIN_RIGHT, a.margin_right);
                break;
            case MARGIN_BOTTOM:
                a.margin_bottom = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, p.margin_bottom)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, a.margin_bottom);
                break;
            case MARGIN_LEFT:
                a.margin_left = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_MARGIN_LEFT, p.margin_left)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_MARGIN_LEFT, a.margin_left);
                break;
            case PADDING_TOP:
                a.padding_top = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_PADDING_TOP, p.padding_top)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_PADDING_TOP, a.padding_top);
                break;
            case PADDING_RIGHT:
                a.padding_right = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_PADDING_RIGHT, p.padding_right)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_PADDING_RIGHT, a.padding_right);
                break;
            case PADDING_BOTTOM:
                a.padding_bottom = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_PADDING_BOTTOM, p.padding_bottom)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_PADDING_BOTTOM, a.padding_bottom);
                break;
            case PADDING_LEFT:
                a.padding_left = p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_PADDING_LEFT, p.padding_left)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_PADDING_LEFT, a.padding_left);
                break;
            case TEXT_INDENT:
                // The result is narrowed to short, so only values that fit in 16 bits survive.
                a.text_indent = (short) (p != null ? inherit(a, p, CSSAttribs.PERCENTAGE_TEXT_INDENT, p.text_indent)
                    : length(a, d, zoom, CSSAttribs.PERCENTAGE_TEXT_INDENT, a.text_indent));
                break;
            case BORDER_TOP_WIDTH:
                // Border widths take no percentage (their kind is L only), so flag 0 is passed and
                // inherit copies the pixels alone.
                a.border_top_width = p != null ? p.border_top_width : length(a, d, zoom, 0, a.border_top_width);
                break;
            case BORDER_RIGHT_WIDTH:
                a.border_right_width = p != null ? p.border_right_width : length(a, d, zoom, 0, a.border_right_width);
                break;
            case BORDER_BOTTOM_WIDTH:
                a.border_bottom_width = p != null ? p.border_bottom_width : length(a, d, zoom, 0, a.border_bottom_width);
                break;
            case BORDER_LEFT_WIDTH:
                a.border_left_width = p != null ? p.border_left_width : length(a, d, zoom, 0, a.border_left_width);
                break;
            case BORDER_TOP_STYLE:
                if (p != null) a.border_top_style = p.border_top_style; else if (k != 0) a.border_top_style = k;
                break;
            case BORDER_RIGHT_STYLE:
                if (p != null) a.border_right_style = p.border_right_style; else if (k != 0) a.border_right_style = k;
                break;
            case BORDER_BOTTOM_STYLE:
                if (p != null) a.border_bottom_style = p.border_bottom_style; else if (k != 0) a.border_bottom_style = k;
                break;
            case BORDER_LEFT_STYLE:
                if (p != null) a.border_left_style = p.border_left_style; else if (k != 0) a.border_left_style = k;
                break;
            case BORDER_TOP_COLOR:
            case BORDER_RIGHT_COLOR:
            case BORDER_BOTTOM_COLOR:
            case BORDER_LEFT_COLOR:
                // transparent is a colour of its own, compared by identity when painting
                if (k == 18) c = CSSAttribs.COLOR_TRANSPARENT;
                if (d.id == BORDER_TOP_COLOR) {
                    if (p != null) a.border_top_color = p.border_top_color; else if (c != null) a.border_top_color = c;
                } else if (d.id == BORDER_RIGHT_COLOR) {
                    if (p != null) a.border_right_color = p.border_right_color; else if (c != null) a.border_right_color = c;
                } else if (d.id == BORDER_BOTTOM_COLOR) {
                    if (p != null) a.border_bottom_color = p.border_bottom_color; else if (c != null) a.border_bottom_color = c;
                } else {
                    if (p != null) a.border_left_color = p.border_left_color; else if (c != null) a.border_left_color = c;
                }
                break;
            case COLOR:
                if (p != null) a.color = p.color; else if (c != null) a.color = c;
                break;
            case BACKGROUND_COLOR:
                if (p != null) a.background_color = p.background_color;
                else if (c != null || k == 18) a.background_color = c;
                break;
            case BACKGROUND_IMAGE:
                if (p != null) a.background_image = p.background_image;
                else if (d.type == CSSDecl.URL) a.background_image = d.value;
                else if (k == 8) a.background_image = null;
                break;
            case BACKGROUND_REPEAT:
                // bit 1: no repeat along x, bit 2: none along y
                if (p != null) k = p.background_params & 3; else k = k == 12 ? 2 : k == 13 ? 1 : k == 14 ? 3 : 0;
                // Masking with ~3 keeps the attachment bit: repeat-x (12) gives 2, no repeat along
                // y; repeat-y (13) gives 1; no-repeat (14) gives 3.
                a.background_params = (byte) ((a.background_params & ~3) | k);
                break;
            case BACKGROUND_ATTACHMENT:
                // fixed (6) sets bit 4 and scroll clears it, leaving the repeat bits alone.
                if (p != null) k = p.background_params & 4; else k = k == 6 ? 4 : 0;
                a.background_params = (byte) ((a.background_params & ~4) | k);
                break;
            case FONT_FAMILY:
                if (p != null) a.font_family = p.font_family;
                else if (d.value instanceof String) a.font_family = FontCache.getFontFamilyId((String) d.value);
                // invalidateFont is called after each change to a font field, family, size, style
                // or weight, so the font is rebuilt from the new values.
                a.invalidateFont();
                break;
            case FONT_SIZE: {
                // Relative sizes (larger, smaller, percentages, em) refer to the parent's size
                // when there is a parent: 150% of 16 gives 24, 2em of 16 gives 32.
                int base = parent != null ? parent.font_size : a.font_size;
                int v;
                if (p != null) v = p.font_size;
                else if (k >= 25 && k <= 31) v = FontCache.getFontSizeAbs(k - 25, zoom);
                else if (k == 32 || k == 33) v = FontCache.getFontSizeRel(k == 32 ? 1 : -1, base);
                else if (d.type == CSSDecl.PERCENT) v = (int) (base * f / 100);
                else v = px(d, zoom, base);
                // A value that is no length leaves the size as it was.
                if (v == NO_LENGTH) break;
                // Sizes below FontCache.minFontSize are raised to it.
                a.font_size = v < FontCache.minFontSize ? FontCache.minFontSize : v;
                a.invalidateFont();
                break;
            }
            case FONT_STYLE:
                // italic and oblique both set the italic bit; normal clears it.
                if (p != null) k = p.font_style & CSSAttribs.FONT_ITALIC; else k = k == 19 || k == 20 ? CSSAttribs.FONT_ITALIC : 0;
                a.font_style = (a.font_style & ~CSSAttribs.FONT_ITALIC) | k;
                a.invalidateFont();
                break;
            case FONT_WEIGHT:
                if (p != null) k = p.font_style & CSSAttribs.FONT_BOLD;
                else k = k == 21 || k == 22 || d.type == CSSDecl.NUMBER && f >= 600 ? CSSAttribs.FONT_BOLD : 0;
                a.font_style = (a.font_style & ~CSSAttribs.FONT_BOLD) | k;
                a.invalidateFont();
                break;
            case LINE_HEIGHT:
                if (p != null) {
                    a.line_height = inherit(a, p, CSSAttribs.PERCENTAGE_LINE_HEIGHT, p.line_height);
                } else if (d.type == CSSDecl.NUMBER) {
                    // a factor is kept as a percentage of the font height
                    a.line_height = (int) (f * 100);
                    a.percentage_flag |= CSSAttribs.PERCENTAGE_LINE_HEIGHT;
                } else if (k == 9) {                    // normal
                    // 0 with the flag cleared stands for normal.
                    a.line_height = 0;
                    a.percentage_flag &= ~CSSAttribs.PERCENTAGE_LINE_HEIGHT;
                } else {
                    a.line_height = length(a, d, zoom, CSSAttribs.PERCENTAGE_LINE_HEIGHT, a.line_height);
                }
                break;
            case TEXT_ALIGN:
                if (p != null) a.text_align = p.text_align; else if (k != 0) a.text_align = k;
                break;
            case TEXT_DECORATION: {
                // the parent's decorations stay, as CSSAttribs(parent) set them
                int bits = 0;
                if (p != null) {
                    bits = p.text_decoration;
                } else if (d.type == CSSDecl.LIST) {
                    Vector l = (Vector) d.value;
                    for (int i = 0; i < l.size(); i++) {
                        bits |= decoration(((Number) ((CSSDecl) l.elementAt(i)).value).intValue());
                    }
                } else {
                    bits = decoration(k);
                }
                // The parent's bits are always added, so a child's none leaves the parent's lines
                // in place.
                a.text_decoration = (byte) (bits | (parent != null ? parent.text_decoration : 0));
                break;
            }
            case VERTICAL_ALIGN:
                if (p != null) a.vertical_align_type = p.vertical_align_type; else if (k != 0) a.vertical_align_type = k;
                break;
            case VISIBILITY:
                // Keyword 146 is visible, so the bit is set only for visible; hidden and collapse
                // clear it.
                if (p != null) k = p.misc & CSSAttribs.MISC_VISIBILITY; else k = k == 146 ? CSSAttribs.MISC_VISIBILITY : 0;
                a.misc = (byte) ((a.misc & ~CSSAttribs.MISC_VISIBILITY) | k);
                break;
            case CURSOR:
                if (p != null) a.cursor = p.cursor; else if (k != 0) a.cursor = cursor(k);
                break;
            case OUTLINE_WIDTH:
                a.outline_width = p != null ? p.outline_width : length(a, d, zoom, 0, a.outline_width);
                break;
            case OUTLINE_STYLE:
                if (p != null) {
                    a.outline_style = p.outline_style;
                } else if (k != 0) {
                    a.outline_style = (short) k;
                }
                // The outline bit is worked out from the style now stored, so it is right after
                // inherit too; none (8) and hidden (147) clear it.
                k = a.outline_style != 8 && a.outline_style != 147 ? CSSAttribs.MISC_OUTLINE : 0;
                a.misc = (byte) ((a.misc & ~CSSAttribs.MISC_OUTLINE) | k);
                break;
            case OUTLINE_COLOR:
                // invert is not supported: it is the colour of the text then
                if (p != null) a.outline_color = p.outline_color; else if (c != null || k == 64) a.outline_color = k == 64 ? a.color : c;
                break;
            case BORDER_SPACING:
                if (p != null) {
                    a.border_spacing_x = p.border_spacing_x;
                    a.border_spacing_y = p.border_spacing_y;
                } else {
                    // One value is used for both x and y; both must be lengths, or neither field
                    // changes.
                    CSSDecl x = d, y = d;
                    if (d.type == CSSDecl.LIST) {
                        x = (CSSDecl) ((Vector) d.value).elementAt(0);
                        y = (CSSDecl) ((Vector) d.value).elementAt(1);
                    }
                    int vx = px(x, zoom, a.font_size), vy = px(y, zoom, a.font_size);
                    if (vx != NO_LENGTH && vy != NO_LENGTH) {
                        a.border_spacing_x = vx;
                        a.border_spacing_y = vy;
                    }
                }
                break;
            case PAGE_BREAK_BEFORE:
            case PAGE_BREAK_AFTER:
            case PAGE_BREAK_INSIDE: {
                // The decl id picks which of the three page-break slots of CSSAttribs is set.
                int where = d.id == PAGE_BREAK_BEFORE ? CSSAttribs.PAGE_BREAK_BEFORE
                    : d.id == PAGE_BREAK_AFTER ? CSSAttribs.PAGE_BREAK_AFTER : CSSAttribs.PAGE_BREAK_INSIDE;
                a.setPageBreak(where, p != null ? p.getPageBreak(where) : pageBreak(k));
                break;
            }
        }
    }
}
