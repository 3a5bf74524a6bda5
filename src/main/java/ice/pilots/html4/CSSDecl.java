package ice.pilots.html4;

import java.awt.Color;
import java.util.Vector;

/**
 * One parsed declaration: a property id from CSSLookup with a typed value. Declarations of a rule
 * or an expanded shorthand are linked through next.
 */
class CSSDecl {

    /** value is the Integer keyword id of CSSLookup */
    static final int KEYWORD  = 1;
    /** value is null */
    static final int INHERIT  = 2;
    /** NUMBER, the units PX..EX and PERCENT hold a Float */
    static final int NUMBER   = 3;
    static final int PX       = 4;
    static final int PT       = 5;
    static final int PC       = 6;
    static final int IN       = 7;
    static final int CM       = 8;
    static final int MM       = 9;
    static final int EM       = 10;
    static final int EX       = 11;
    static final int PERCENT  = 12;
    /** java.awt.Color */
    static final int COLOR    = 13;
    /** String, the address without url( ) and quotes */
    static final int URL      = 14;
    /** String without its quotes */
    static final int STRING   = 15;
    /** Vector alternating String counter name and Integer value */
    static final int COUNTERS = 16;
    /** Vector of String (text) and String[] (counter, counters, attr, url, quotes) items */
    static final int CONTENT  = 17;
    /** Vector of CSSDecl, the values of a property that takes several */
    static final int LIST     = 18;
    /** String kept as written, such as a font family list */
    static final int TEXT     = 19;

    /** unit names of the types PX to EX, in type order */
    static final String[] UNITS = {"px", "pt", "pc", "in", "cm", "mm", "em", "ex"};

    /**
     * Property id from CSSLookup; 0 while a parsed value is not yet bound to a property.
     */
    int id;
    int type;
    Object value;
    /**
     * Next declaration of the same rule or shorthand; null at the end of the chain.
     */
    CSSDecl next;
    /**
     * Set on every declaration of a chain together.
     */
    boolean important;

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    /**
     * The value as CSS text, made from type and value, which may have been replaced in place.
     */
    public String toString() {
        switch (type) {
            case KEYWORD:
                String k = CSSLookup.getKeyword(((Number) value).intValue());
                return k == null ? "" : k;
            case INHERIT:
                return "inherit";
            case NUMBER:
                return number(value);
            case PERCENT:
                return number(value) + "%";
            case COLOR:
                int rgb = ((Color) value).getRGB() & 0xffffff;
                // The extra 0x1000000 forces seven hex digits, so dropping the first keeps leading
                // zeros: 0x00ff00 gives "100ff00" and prints as #00ff00.
                return "#" + Integer.toHexString(rgb | 0x1000000).substring(1);
            case URL:
                return "url(" + value + ")";
            case STRING:
                return quote((String) value);
            case COUNTERS:
            case LIST:
                StringBuffer b = new StringBuffer();
                Vector v = (Vector) value;
                for (int i = 0; i < v.size(); i++) {
                    if (i > 0) b.append(' ');
                    b.append(v.elementAt(i));
                }
                return b.toString();
            case CONTENT:
                return content((Vector) value);
        }
        if (type >= PX && type <= EX) {
            // Types PX to EX map onto UNITS by offset: EM (10) gives UNITS[6], "em".
            return number(value) + UNITS[type - PX];
        }
        return String.valueOf(value);
    }

    private static String number(Object n) {
        float f = ((Number) n).floatValue();
        // Whole values drop the fraction: 2.0 prints as "2", 1.5 as "1.5".
        return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
    }

    private static String quote(String s) {
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quotes and backslashes are escaped so the text reads back as one string.
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    private static String content(Vector items) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) b.append(' ');
            Object o = items.elementAt(i);
            if (o instanceof String) {
                b.append(quote((String) o));
                continue;
            }
            String[] f = (String[]) o;
            // A one-element array is a quote keyword such as open-quote.
            if (f.length == 1) {
                b.append(f[0]);
                continue;
            }
            b.append(f[0]).append('(').append(f[1]);
            for (int j = 2; j < f.length; j++) {
                // Optional arguments that were left out are null and print nothing.
                if (f[j] == null) continue;
                b.append(", ");
                // the separator of counters() is a string
                b.append(j == 2 && f[0].equals("counters") ? quote(f[j]) : f[j]);
            }
            b.append(')');
        }
        return b.toString();
    }
}
