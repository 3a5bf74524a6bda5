package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * Character scanning, URL and colour parsing and styled line drawing shared by the CSS classes.
 */
final class CSSUtil {

    /**
     * Lower case colour names to colours: the 16 HTML 4 names and the X11 names that pages use.
     */
    static Hashtable colors = new Hashtable();

    /**
     * Pairs of name and hex separated by single spaces; a double space would store an empty name.
     */
    private static final String colorTable =
        "black 000000 silver c0c0c0 gray 808080 white ffffff maroon 800000 red ff0000 "
        + "purple 800080 fuchsia ff00ff green 008000 lime 00ff00 olive 808000 yellow ffff00 "
        + "navy 000080 blue 0000ff teal 008080 aqua 00ffff "
        + "aliceblue f0f8ff antiquewhite faebd7 aquamarine 7fffd4 azure f0ffff beige f5f5dc "
        + "bisque ffe4c4 blanchedalmond ffebcd blueviolet 8a2be2 brown a52a2a burlywood deb887 "
        + "cadetblue 5f9ea0 chartreuse 7fff00 chocolate d2691e coral ff7f50 "
        + "cornflowerblue 6495ed cornsilk fff8dc crimson dc143c cyan 00ffff darkblue 00008b "
        + "darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 darkgrey a9a9a9 "
        + "darkgreen 006400 darkkhaki bdb76b darkmagenta 8b008b darkolivegreen 556b2f "
        + "darkorange ff8c00 darkorchid 9932cc darkred 8b0000 darksalmon e9967a "
        + "darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f "
        + "darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 "
        + "deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff "
        + "firebrick b22222 floralwhite fffaf0 forestgreen 228b22 gainsboro dcdcdc "
        + "ghostwhite f8f8ff gold ffd700 goldenrod daa520 grey 808080 greenyellow adff2f "
        + "honeydew f0fff0 hotpink ff69b4 indianred cd5c5c indigo 4b0082 ivory fffff0 "
        + "khaki f0e68c lavender e6e6fa lavenderblush fff0f5 lawngreen 7cfc00 "
        + "lemonchiffon fffacd lightblue add8e6 lightcoral f08080 lightcyan e0ffff "
        + "lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgrey d3d3d3 lightgreen 90ee90 "
        + "lightpink ffb6c1 lightsalmon ffa07a lightseagreen 20b2aa lightskyblue 87cefa "
        + "lightslategray 778899 lightslategrey 778899 lightsteelblue b0c4de "
        + "lightyellow ffffe0 limegreen 32cd32 linen faf0e6 magenta ff00ff "
        + "mediumaquamarine 66cdaa mediumblue 0000cd mediumorchid ba55d3 mediumpurple 9370db "
        + "mediumseagreen 3cb371 mediumslateblue 7b68ee mediumspringgreen 00fa9a "
        + "mediumturquoise 48d1cc mediumvioletred c71585 midnightblue 191970 "
        + "mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5 navajowhite ffdead "
        + "oldlace fdf5e6 olivedrab 6b8e23 orange ffa500 orangered ff4500 orchid da70d6 "
        + "palegoldenrod eee8aa palegreen 98fb98 paleturquoise afeeee palevioletred db7093 "
        + "papayawhip ffefd5 peachpuff ffdab9 peru cd853f pink ffc0cb plum dda0dd "
        + "powderblue b0e0e6 rosybrown bc8f8f royalblue 4169e1 saddlebrown 8b4513 "
        + "salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee sienna a0522d "
        + "skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 snow fffafa "
        + "springgreen 00ff7f steelblue 4682b4 tan d2b48c thistle d8bfd8 tomato ff6347 "
        + "turquoise 40e0d0 violet ee82ee wheat f5deb3 whitesmoke f5f5f5 yellowgreen 9acd32";

    static {
        int i = 0;
        while (i < colorTable.length()) {
            int a = colorTable.indexOf(' ', i);
            int b = colorTable.indexOf(' ', a + 1);
            // The last hex value has no space after it, so it runs to the end of the table.
            if (b < 0) b = colorTable.length();
            colors.put(colorTable.substring(i, a),
                       new Color(Integer.parseInt(colorTable.substring(a + 1, b), 16)));
            i = b + 1;
        }
    }

    static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Index of the first non-whitespace character in [start, end), -1 if there is none.
     */
    static int findNonSpace(char[] ca, int start, int end) {
        // A negative start returns -1, so a failed earlier search can be passed in directly.
        if (start < 0) return -1;
        for (int i = start; i < end; i++) {
            if (!isSpace(ca[i])) return i;
        }
        return -1;
    }

    /**
     * Index of the first whitespace character in [start, end), -1 if there is none.
     */
    static int findWhitespace(char[] ca, int start, int end) {
        if (start < 0) return -1;
        for (int i = start; i < end; i++) {
            if (isSpace(ca[i])) return i;
        }
        return -1;
    }

    /**
     * The address in [start, end), written as url(x), url("x"), "x", 'x' or bare x; null when it
     * is empty or an url( is not closed.
     */
    static String parseURL(char[] ca, int start, int end) {
        if (start < 0 || end <= start) return null;
        String s = new String(ca, start, end - start).trim();
        // url( is matched in any case and must be closed. " url( 'a.png' ) " gives a.png.
        if (s.length() >= 4 && s.substring(0, 4).equalsIgnoreCase("url(")) {
            if (!s.endsWith(")")) return null;
            s = s.substring(4, s.length() - 1).trim();
        }
        int n = s.length();
        // Quotes are removed only when both ends carry the same quote character.
        if (n >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(n - 1) == s.charAt(0)) {
            s = s.substring(1, n - 1).trim();
        }
        return s.length() == 0 ? null : s;
    }

    /**
     * A CSS or HTML attribute colour: a name, #rgb, #rrggbb, rrggbb without '#', rgb(r,g,b) or
     * rgb(r%,g%,b%). Null when it is none of these.
     */
    static Color parseColor(char[] buf, int start, int len) {
        // Lower-casing first makes names and hex digits case-insensitive; names are tried before
        // hex.
        String s = new String(buf, start, len).trim().toLowerCase();
        if (s.length() == 0) return null;
        Color c = (Color) colors.get(s);
        if (c != null) return c;
        try {
            if (s.startsWith("rgb(") && s.endsWith(")")) {
                String[] part = new String[3];
                int from = 4;
                for (int i = 0; i < 3; i++) {
                    // The third part runs to the closing parenthesis, so a fourth comma leaves
                    // text there that fails to parse and gives null.
                    int to = i < 2 ? s.indexOf(',', from) : s.length() - 1;
                    if (to < 0) return null;
                    part[i] = s.substring(from, to).trim();
                    from = to + 1;
                }
                return new Color(component(part[0]), component(part[1]), component(part[2]));
            }
            if (s.charAt(0) == '#') s = s.substring(1);
            if (s.length() == 3) {
                // #f80 expands to ff8800.
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            // Integer.parseInt accepts a leading sign, so "-12345" would otherwise pass as six
            // digits.
            if (s.length() != 6 || s.charAt(0) == '-' || s.charAt(0) == '+') return null;
            return new Color(Integer.parseInt(s, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One rgb() component, an integer or a percentage, clamped to 0..255.
     */
    private static int component(String s) {
        int v;
        if (s.endsWith("%")) {
            // 50% gives round(127.5) = 128.
            v = Math.round(Float.valueOf(s.substring(0, s.length() - 1)).floatValue() * 255 / 100);
        } else {
            v = Integer.parseInt(s);
        }
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /**
     * A one pixel wide line in a border style keyword: dotted (148) and dashed (149) are broken,
     * every other style is solid.
     */
    static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style) {
        if (style == 148 || style == 149) {
            // The same broken pattern at width 1: dots of 1, dashes of 3, with gaps of the same
            // length.
            drawStyledLine(g, x1, y1, x2, y2, style, 1);
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * A band of width pixels along a horizontal or vertical line, to the right of or below it.
     * Dots are width square with gaps of the same size; dashes are three times as long; other
     * styles fill the band.
     */
    static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style, int width) {
        if (width < 1) width = 1;
        int on = style == 148 ? width : 3 * width;
        // Solid bands include both end points, so a line from 0 to 9 is 10 pixels long.
        if (style != 148 && style != 149 && (x1 == x2 || y1 == y2)) {
            g.fillRect(Math.min(x1, x2), Math.min(y1, y2),
                       x1 == x2 ? width : Math.abs(x2 - x1) + 1, y1 == y2 ? width : Math.abs(y2 - y1) + 1);
        } else if (x1 == x2) {
            int a = Math.min(y1, y2), b = Math.max(y1, y2);
            // The period is twice the piece length. Dotted at width 2 from 0 to 9 fills 0-1, 4-5
            // and 8-9; the last piece is cut at the end point.
            for (int y = a; y <= b; y += 2 * on) {
                g.fillRect(x1, y, width, Math.min(on, b - y + 1));
            }
        } else if (y1 == y2) {
            int a = Math.min(x1, x2), b = Math.max(x1, x2);
            for (int x = a; x <= b; x += 2 * on) {
                g.fillRect(x, y1, Math.min(on, b - x + 1), width);
            }
        } else {
            // Diagonal lines are drawn one pixel wide whatever the width or style.
            g.drawLine(x1, y1, x2, y2);
        }
    }
}
