/*
 * Keeps two shared style sheets, created on first request: a user agent sheet built from the
 * "ua.css" resource beside this class and an empty user sheet. Each instance holds a document and
 * builds a layout for a given target.
 */
package ice.pilots.html4;

class CSSManager {

    /**
     * Shared by all instances; unload clears both so the next call creates them again.
     */
    private static DStyleSheet uaStyle;
    private static DStyleSheet userStyle;

    static synchronized DStyleSheet getUaStyle() {
        if (uaStyle == null) {
            uaStyle = DOM.getInstance().createDStyleSheet(2, null, null, null);
            try {
                final CSSBuilder builder = new CSSBuilder();
                builder.build(uaStyle, CSSManager.class.getResource("ua.css"));
            } catch (Exception e) { }
        }
        return uaStyle;
    }

    static DStyleSheet getUserStyle() {
        if (userStyle == null) {
            userStyle = DOM.getInstance().createDStyleSheet(2, null, null, null);
        }
        return userStyle;
    }

    static void unload() {
        uaStyle = null;
        userStyle = null;
    }


    DDocument doc;

    void setDocument(DDocument doc) {
        this.doc = doc;
    }

    /**
     * "print" yields a ThePrinter, any other target a CSSLayout; target must not be null.
     */
    CSSLayout createCSSLayout(final String target) {
        final CSSMatcher matcher = new CSSMatcher(this, target);
        CSSLayout layout = null;
        if (target.equals("print")) {
            layout = new ThePrinter(doc, matcher);
        } else {
            layout = new CSSLayout(doc, matcher);
        }

        return layout;
    }

}
