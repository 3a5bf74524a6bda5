/*
 * Builds the style of each element and the box that lays it out. build gathers the style rules of
 * the enabled sheets for one medium, tagged by origin; createCSSBox then calls match to pick and
 * sort the rules for an element, runs cascade for the base style and for any :hover, :active,
 * :focus, :before and :after variants, and creates and places the box. list-style-type, counter
 * and content values pass from cascade to createCSSBox and createPseudo through fields, so each
 * must be read before the next cascade overwrites them. build must run before any box is created.
 */
package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Matches the rules of the UA, user and document style sheets against elements, cascades their
 * declarations into CSSAttribs and creates the box for each element.
 */
class CSSMatcher {

    /**
     * Property ids looked up once; applyDecl compares against them to keep these four properties
     * out of CSSAttribs and in the matcher's own fields.
     */
    private static final int LIST_STYLE_TYPE = propId("list-style-type");
    private static final int COUNTER_RESET = propId("counter-reset");
    private static final int COUNTER_INCREMENT = propId("counter-increment");
    private static final int CONTENT = propId("content");

    /** list-style-type keywords, ids 97 (disc) to 108 (upper-latin) */
    private static final String[] LIST_STYLES = {"disc", "circle", "square", "decimal",
        "decimal-leading-zero", "lower-roman", "upper-roman", "lower-greek", "lower-alpha",
        "lower-latin", "upper-alpha", "upper-latin"};

    /**
     * Its characters, in order, are the digits of list style 104 in alphabetic.
     */
    private static final String GREEK = "\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8"
        + "\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7"
        + "\u03c8\u03c9";

    private CSSManager manager;
    private String media;

    // style rules in sheet order; origin 0 = UA, 1 = user, 2 = author
    private DCSSRule[] rules = new DCSSRule[64];
    /**
     * Parallel to rules. Because build adds UA, then user, then author sheets, origins never
     * decrease along the array, which match relies on.
     */
    private byte[] origins = new byte[64];
    private int numRules;

    // rules matching the current element, by origin, weight and source order
    private int[] matched = new int[32];
    private int numMatched;
    /**
     * OR of the pseudo bits of all matched selectors. Bits 1, 2 and 4 lead createCSSBox to dynamic
     * styles and 8 and 16 to generated content, so the extra cascades run only when some rule
     * needs them.
     */
    private int matchedPseudo;

    // list-style-type of the elements that set it; the others inherit it
    private Hashtable listStyles = new Hashtable();

    // what the last cascade found that CSSAttribs does not hold
    private int listStyle, parentListStyle;
    private boolean listStyleSet;
    /**
     * Each stays null unless a matched declaration of the right type set it.
     */
    private Vector counterReset, counterIncrement, content;

    CSSMatcher(CSSManager manager, String media) {
        this.manager = manager;
        this.media = media;
    }

    private static int propId(String name) {
        char[] c = name.toCharArray();
        return CSSLookup.getPropNameId(c, 0, c.length);
    }

    /**
     * Collects the style rules of the UA sheet, the user sheet and the document's enabled sheets
     * for this medium, imported and @media rules in place.
     */
    void build() {
        // Drops references to old rules so a rebuild does not keep them alive.
        for (int i = 0; i < numRules; i++) {
            rules[i] = null;
        }
        numRules = 0;
        listStyles.clear();
        // Sheets are added in origin order; nested imports and @media blocks inherit the origin of
        // the sheet holding them.
        addSheet(CSSManager.getUaStyle(), 0);
        addSheet(CSSManager.getUserStyle(), 1);
        if (manager.doc != null) {
            StyleSheetList sheets = manager.doc.getStyleSheets();
            for (int i = 0; i < sheets.getLength(); i++) {
                addSheet((DStyleSheet) sheets.item(i), 2);
            }
        }
    }

    private void addSheet(DStyleSheet sheet, int origin) {
        if (sheet == null || sheet.getDisabled() || !sheet.mediaList.worksWith(media)) {
            return;
        }
        addRules((DRuleList) sheet.getCssRules(), origin);
    }

    private void addRules(DRuleList list, int origin) {
        for (int i = 0; i < list.getLength(); i++) {
            DCSSRule rule = (DCSSRule) list.item(i);
            switch (rule.getType()) {
            // Only entries with both a selector and declarations are kept; anything else is
            // ignored.
            case 1:
                if (rule.sel != null && rule.decl != null) {
                    // The arrays double when full: 64, 128, 256 rules.
                    if (numRules == rules.length) {
                        DCSSRule[] r = new DCSSRule[numRules * 2];
                        byte[] o = new byte[numRules * 2];
                        System.arraycopy(rules, 0, r, 0, numRules);
                        System.arraycopy(origins, 0, o, 0, numRules);
                        rules = r;
                        origins = o;
                    }
                    rules[numRules] = rule;
                    origins[numRules++] = (byte) origin;
                }
                break;
            case 3:
                if (rule.mediaList.worksWith(media)) {
                    // The imported sheet's rules go in at the position of the import, so their
                    // source order stays correct.
                    addSheet(rule.importedStyleSheet, origin);
                }
                break;
            case 4:
                if (rule.mediaList.worksWith(media)) {
                    addRules(rule.ruleList, origin);
                }
                break;
            }
        }
    }

    /**
     * Cascades the style of e and creates its box, placed in parent (or floating, absolute or
     * fixed); returns null for display none.
     */
    CSSBox createCSSBox(DElement e, CSSBox parent, CSSLayout layout) {
        int zoom = layout.getZoom();
        match(e);
        // Must come before cascade, which seeds listStyle with this value.
        parentListStyle = inheritedListStyle(e);
        CSSAttribs css = cascade(e, parent, zoom, 0, 0);
        int display = css.display;
        if (display == 8) {
            return null;
        }
        if (listStyleSet) {
            // Only elements that set list-style-type are stored; inheritedListStyle walks up to
            // the nearest one.
            listStyles.put(e, new Integer(listStyle));
        }
        // Copied because the dynamic and :before/:after cascades below reset listStyle.
        int itemStyle = listStyle;
        // Counters are reset, then incremented, before later cascades overwrite counterReset and
        // counterIncrement.
        if (counterReset != null) {
            layout.resetCounters(counterReset);
        }
        if (counterIncrement != null) {
            layout.incCounters(counterIncrement);
        }

        boolean floating = (css.do_floats & 3) != 0;
        boolean positioned = css.position == 126 || css.position == 6;
        // floated and absolutely positioned boxes are blocks
        if ((floating || positioned) && (display == 0 || (display >= 40 && display <= 45 && display != 42))) {
            // 42 keeps its value, so a floated or positioned list item still gets a marker below.
            css.display = display = 41;
        }
        // Only these display values get inline boxes; their auto margins are zeroed.
        boolean inline = display == 0 || display == 40 || display == 45 || display > 55;
        if (inline) {
            inlineMargins(css);
        }

        // :hover, :active and :focus styles
        byte dynamic = 0;
        // For matchedPseudo 5, only the hover and focus styles are computed and styles[2] stays
        // null.
        if ((matchedPseudo & 7) != 0) {
            CSSAttribs[] styles = new CSSAttribs[4];
            styles[0] = css;
            if ((matchedPseudo & 1) != 0) {
                styles[1] = cascade(e, parent, zoom, 1, 0);
            }
            if ((matchedPseudo & 2) != 0) {
                // allowed 3 admits rules with bit 1, bit 2 or both, so the :active style also
                // applies the :hover rules.
                styles[2] = cascade(e, parent, zoom, 3, 0);
            }
            if ((matchedPseudo & 4) != 0) {
                styles[3] = cascade(e, parent, zoom, 4, 0);
            }
            for (int i = 1; i < 4; i++) {
                if (styles[i] != null) {
                    // Dynamic styles take the base display, so a state change never needs another
                    // kind of box.
                    styles[i].display = display;
                    if (inline) {
                        inlineMargins(styles[i]);
                    }
                }
            }
            layout.dynamicStyles.put(e, styles);
            dynamic = 1;
        }

        CSSBox box;
        switch (display) {
        case 41: case 42: case 43: case 44:
            // The display value picks the box class; values not listed fall to inline handling.
            box = new BlockBox(e, css, layout, dynamic);
            break;
        case 46: case 47:
            box = new TableBox(e, css, layout);
            break;
        case 48: case 49: case 50:
            box = new TableRowGroupBox(e, css, layout);
            break;
        case 51:
            box = new TableRowBox(e, css, layout);
            break;
        case 52: case 53:
            box = new TableColBox(e, css, layout, display == 52);
            break;
        case 54: case 55:
            box = new TableCellBox(e, css, layout);
            break;
        default:
            if (e.tagId == 14) {
                box = new BreakBox(e, css, layout);
            } else if (e.tagId == 15) {
                box = new ButtonBox(e, css, layout, dynamic);
            } else {
                box = new InlineBox(e, css, layout, dynamic);
            }
        }

        if (display == 42 && itemStyle != 8) {
            ((BlockBox) box).markerBefore = createMarker(e, box, itemStyle, layout);
        }
        // CSSLayout adds generated content only to elements whose children it visits
        if (parent != null && !e.isReplacedElement()) {
            if ((matchedPseudo & 8) != 0) {
                // Generated boxes are handed to the layout through its fields rather than added
                // here.
                layout.pseudoBefore = createPseudo(e, box, 8, zoom, layout);
            }
            if ((matchedPseudo & 16) != 0) {
                layout.pseudoAfter = createPseudo(e, box, 16, zoom, layout);
            }
        }

        if (parent != null) {
            // Positioned boxes get a parent link but are not its children; the layout keeps them
            // in its fixed or absolute lists. Floats are wrapped in a FloatBox, and curParentBox
            // takes whatever addChild returns.
            if (positioned) {
                box.setParentBox(parent);
                if (css.position == 6) {
                    layout.addFixedBox(box);
                } else {
                    layout.addAbsoluteBox(box);
                }
            } else if (floating) {
                layout.curParentBox = parent.addChild(new FloatBox(e, box));
            } else {
                layout.curParentBox = parent.addChild(box);
            }
        }
        return box;
    }

    /**
     * Collects the rules whose selectors match e, sorted by origin, then weight, then source
     * order.
     */
    private void match(DElement e) {
        // Insertion sort into matched. Origins already arrive in order, so a new rule only moves
        // back past rules of its own origin with a strictly higher weight.
        numMatched = 0;
        matchedPseudo = 0;
        for (int r = 0; r < numRules; r++) {
            Selector sel = rules[r].sel;
            if (sel.match(e)) {
                if (numMatched == matched.length) {
                    int[] m = new int[numMatched * 2];
                    System.arraycopy(matched, 0, m, 0, numMatched);
                    matched = m;
                }
                int j = numMatched++;
                // Example: author rules A (weight 10) then B (weight 1) both match; B shifts
                // before A, giving B, A. With equal weights nothing shifts, so source order
                // decides.
                while (j > 0 && origins[matched[j - 1]] == origins[r]
                       && rules[matched[j - 1]].sel.weight > sel.weight) {
                    matched[j] = matched[j - 1];
                    j--;
                }
                matched[j] = r;
                matchedPseudo |= sel.pseudo;
            }
        }
    }

    /**
     * Computes a style from the matched rules whose pseudo bits all lie in allowed and include
     * need. need 0 styles the element itself (with presentational hints and style=""), need 8
     * or 16 its :before or :after content.
     */
    private CSSAttribs cascade(DElement e, CSSBox parent, int zoom, int allowed, int need) {
        CSSAttribs parentCss = parent == null ? null : parent.css;
        // Without a parent the style starts from a CSSAttribs built from zoom alone; otherwise it
        // is built from the parent's style.
        CSSAttribs css = parent == null ? new CSSAttribs(zoom) : new CSSAttribs(parentCss);
        // Resets the values that applyDecl records, so each cascade reports only its own findings.
        listStyle = parentListStyle;
        listStyleSet = false;
        counterReset = counterIncrement = content = null;
        CSSDecl inline = null;
        // style="" belongs to the element itself, not its :before or :after content.
        if (need == 0 && e.inlineStyle != null) {
            inline = e.inlineStyle.firstDecl;
        }

        // Later steps overwrite earlier ones: UA and user normal rules, HTML hints, author normal
        // rules, then inline normal declarations.
        applyRules(css, parentCss, zoom, 0, 1, false, allowed, need);
        if (need == 0) {
            HtmlToCss.apply(e, css, parent, zoom);
        }
        applyRules(css, parentCss, zoom, 2, 2, false, allowed, need);
        applyInline(inline, css, parentCss, zoom, false);
        // !important: author over normal and inline, user over all
        applyRules(css, parentCss, zoom, 0, 0, true, allowed, need);
        applyRules(css, parentCss, zoom, 2, 2, true, allowed, need);
        applyInline(inline, css, parentCss, zoom, true);
        applyRules(css, parentCss, zoom, 1, 1, true, allowed, need);
        return css;
    }

    private void applyRules(CSSAttribs css, CSSAttribs parentCss, int zoom, int fromOrigin,
                            int toOrigin, boolean important, int allowed, int need) {
        for (int i = 0; i < numMatched; i++) {
            int r = matched[i];
            int pseudo = rules[r].sel.pseudo;
            // Example: a rule with pseudo 3 passes allowed 3 and need 0, but not allowed 1. With
            // need 8 and allowed 8, only pseudo exactly 8 passes.
            if (origins[r] >= fromOrigin && origins[r] <= toOrigin
                && (pseudo & ~allowed) == 0 && (pseudo & need) == need) {
                for (CSSDecl d = rules[r].decl.firstDecl; d != null; d = d.next) {
                    if (d.important == important) {
                        applyDecl(d, css, parentCss, zoom);
                    }
                }
            }
        }
    }

    /**
     * style="" declarations are listed last first; they are applied in source order, so the
     * first one listed for a property wins, as DStyleDeclaration reads it.
     */
    private void applyInline(CSSDecl d, CSSAttribs css, CSSAttribs parentCss, int zoom,
                             boolean important) {
        if (d == null) {
            return;
        }
        // Recursing first applies the tail of the list before this node; recursion depth equals
        // the number of declarations.
        applyInline(d.next, css, parentCss, zoom, important);
        if (d.important == important) {
            applyDecl(d, css, parentCss, zoom);
        }
    }

    private void applyDecl(CSSDecl d, CSSAttribs css, CSSAttribs parentCss, int zoom) {
        if (d.id == LIST_STYLE_TYPE) {
            // A non-keyword value falls back to the inherited list style.
            listStyle = d.type == CSSDecl.KEYWORD ? ((Integer) d.value).intValue() : parentListStyle;
            listStyleSet = true;
        } else if (d.id == COUNTER_RESET) {
            counterReset = d.type == CSSDecl.COUNTERS ? (Vector) d.value : null;
        } else if (d.id == COUNTER_INCREMENT) {
            counterIncrement = d.type == CSSDecl.COUNTERS ? (Vector) d.value : null;
        } else if (d.id == CONTENT) {
            content = d.type == CSSDecl.CONTENT ? (Vector) d.value : null;
        } else {
            CSSLookup.apply(css, d, zoom, parentCss);
        }
    }

    private int inheritedListStyle(DElement e) {
        for (DNode p = e.getParentNodeImpl(); p != null; p = p.getParentNodeImpl()) {
            Integer style = (Integer) listStyles.get(p);
            if (style != null) {
                return style.intValue();
            }
        }
        // 97 is disc, the first LIST_STYLES entry.
        return 97;
    }

    /** Inline boxes lay out their margins as they are, so auto ones become 0. */
    private static void inlineMargins(CSSAttribs css) {
        if (css.margin_top == CSSAttribs.AUTO) css.margin_top = 0;
        if (css.margin_bottom == CSSAttribs.AUTO) css.margin_bottom = 0;
        if (css.margin_left == CSSAttribs.AUTO) css.margin_left = 0;
        if (css.margin_right == CSSAttribs.AUTO) css.margin_right = 0;
    }

    /**
     * Builds the box of e's :before (8) or :after (16) content, or null if it has none.
     */
    private CSSBox createPseudo(DElement e, CSSBox box, int pseudo, int zoom, CSSLayout layout) {
        // The element's own box is the parent, so the generated style inherits from the element's
        // style. allowed and need both equal pseudo, so only rules with exactly that bit apply.
        CSSAttribs css = cascade(e, box, zoom, pseudo, pseudo);
        if (content == null || css.display == 8) {
            return null;
        }
        if (counterIncrement != null) {
            layout.incCounters(counterIncrement);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < content.size(); i++) {
            Object item = content.elementAt(i);
            if (item instanceof String) {
                sb.append((String) item);
                continue;
            }
            // Non-string items are arrays whose first entry names the function and whose next
            // entries are its arguments.
            String[] f = (String[]) item;
            if (f[0].equals("counter")) {
                // counter(name[, style]) and counters(name, separator[, style]); a missing style
                // becomes decimal through styleId.
                sb.append(layout.getCounterValue(f[1], false, "", styleId(f.length > 2 ? f[2] : null)));
            } else if (f[0].equals("counters")) {
                sb.append(layout.getCounterValue(f[1], true, f[2], styleId(f.length > 3 ? f[3] : null)));
            } else if (f[0].equals("attr")) {
                String value = e.getAttribute(f[1]);
                if (value != null) {
                    sb.append(value);
                }
            } else if (f[0].equals("open-quote") || f[0].equals("close-quote")) {
                // Both quote kinds insert the same plain double quote.
                sb.append('"');
            }
        }
        InlineBox ps;
        // Display 41 becomes a block; any other value becomes an inline box with zeroed auto
        // margins.
        if (css.display == 41) {
            ps = new BlockBox(e, css, layout, (byte) 0);
        } else {
            inlineMargins(css);
            ps = new InlineBox(e, css, layout, (byte) 0);
        }
        // Content that yields no text still produces an empty box.
        if (sb.length() > 0) {
            ps.addChild(createText(e, sb.toString(), layout));
        }
        return ps;
    }

    /**
     * Example: "Upper-Roman" matches index 6 and returns 103. null or an unknown name returns 100,
     * decimal.
     */
    private static int styleId(String name) {
        for (int i = 0; name != null && i < LIST_STYLES.length; i++) {
            if (LIST_STYLES[i].equalsIgnoreCase(name)) {
                return 97 + i;
            }
        }
        return 100;
    }

    private static TextBox createText(DElement e, String s, CSSLayout layout) {
        char[] text = s.toCharArray();
        return new TextBox(new DTextNode(e.doc, text, 0, text.length, false), layout);
    }

    /**
     * The list item marker: a bullet, or the item's number in the list style, in a block that
     * BlockBox lays out left of the item.
     */
    private CSSBox createMarker(DElement e, CSSBox item, int style, CSSLayout layout) {
        // The marker uses a style built from the item's style but forced to display 41.
        CSSAttribs css = new CSSAttribs(item.css);
        css.display = 41;
        BlockBox marker = new BlockBox(e, css, layout, (byte) 0);
        // Styles 97 to 99 (disc, circle, square) are drawn; every other style writes a number.
        if (style >= 97 && style <= 99) {
            marker.addChild(new BulletBox(e, css, style, layout));
        } else {
            // Half the font size of space separates the number from the item text.
            css.padding_right = css.font_size / 2;
            marker.addChild(createText(e, formatNumber(itemNumber(e), style) + ".", layout));
        }
        marker.setParentBox(item);
        return marker;
    }

    /**
     * The number of a list item: its position among the same elements of its parent, counted
     * from the parent's start attribute or from a preceding value attribute.
     */
    private static int itemNumber(DElement e) {
        // Counts same-tag siblings back from e. Example: the third li with no value attributes
        // gives n = 3, and 7 with start="5" (5 + 3 - 1). If the first li has value="10", the third
        // returns 10 + 2 = 12. A negative attribute result counts as absent.
        int n = 0;
        for (DNode s = e; s != null; s = s.getPreviousSiblingImpl()) {
            if (s instanceof DElement && ((DElement) s).tagId == e.tagId) {
                int value = ((DElement) s).getAttributeAsInt("value");
                if (value >= 0) {
                    return value + n;
                }
                n++;
            }
        }
        DNode p = e.getParentNodeImpl();
        int start = p instanceof DElement ? ((DElement) p).getAttributeAsInt("start") : -1;
        return start >= 0 ? start + n - 1 : n;
    }

    /**
     * Examples: style 101 turns 7 into "07" and 12 into "12"; 102 turns 1994 into "mcmxciv"; 105
     * turns 28 into "ab". Styles not listed, and roman numbers outside 1 to 3999, use plain
     * decimal.
     */
    static String formatNumber(int n, int style) {
        switch (style) {
        case 101:
            return (n >= 0 && n < 10) ? "0" + n : String.valueOf(n);
        case 102:
        case 103:
            if (n > 0 && n < 4000) {
                String s = roman(n);
                return style == 103 ? s.toUpperCase() : s;
            }
            break;
        case 104:
            return alphabetic(n, GREEK);
        case 105:
        case 106:
            return alphabetic(n, "abcdefghijklmnopqrstuvwxyz");
        case 107:
        case 108:
            return alphabetic(n, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        return String.valueOf(n);
    }

    private static String roman(int n) {
        String[] digits = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            // Greedy subtraction: 1994 takes m (994 left), cm (94), xc (4), then iv.
            while (n >= values[i]) {
                sb.append(digits[i]);
                n -= values[i];
            }
        }
        return sb.toString();
    }

    /** 1 = a, 26 = z, 27 = aa ...; numbers below 1 stay decimal */
    private static String alphabetic(int n, String letters) {
        if (n < 1) {
            return String.valueOf(n);
        }
        StringBuffer sb = new StringBuffer();
        while (n > 0) {
            // Bijective base: the decrement maps 1 to the first letter. Example: 28 gives
            // remainder 1 ("b") and quotient 1; that gives remainder 0 ("a"), so the result is
            // "ab".
            n--;
            sb.insert(0, letters.charAt(n % letters.length()));
            n /= letters.length();
        }
        return sb.toString();
    }
}
