package ice.pilots.html4;

import java.util.Vector;

/**
 * Maps element and attribute names to the integer ids the rest of the package works with, and
 * namespace URIs to namespace ids (0 none, 2 HTML). Element ids 1..91 are the HTML 4.01 elements in
 * alphabetical order and 92 is the text node; attribute ids 1..119 are the HTML 4.01 attributes in
 * alphabetical order, 121 is "event". HTML names match without regard to case, and HTML tag names
 * are given back in upper case as DOM HTML's tagName is. An attribute name outside the table gets a
 * fresh id of its own; a tag of another namespace does too, while an unknown HTML tag gives -1.
 */
public class Names {

    /**
     * The index is the tag id, so the order must not change. The null at 0 makes ids start at 1.
     */
    private static final String[] htmlTags = {
	null, "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont",
	"bdo", "big", "blockquote", "body", "br", "button", "caption", "center", "cite",
	"code", "col", "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em",
	"fieldset", "font", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6",
	"head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex", "kbd",
	"label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript",
	"object", "ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp",
	"script", "select", "small", "span", "strike", "strong", "style", "sub", "sup",
	"table", "tbody", "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt",
	"u", "ul", "var"
    };

    /** 120 has no name; 121 is the SCRIPT event attribute. */
    private static final String[] htmlAttrs = {
	null, "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink",
	"alt", "archive", "axis", "background", "bgcolor", "border", "cellpadding",
	"cellspacing", "char", "charoff", "charset", "checked", "cite", "class", "classid",
	"clear", "code", "codebase", "codetype", "color", "cols", "colspan", "compact",
	"content", "coords", "data", "datetime", "declare", "defer", "dir", "disabled",
	"enctype", "face", "for", "frame", "frameborder", "headers", "height", "href",
	"hreflang", "hspace", "http-equiv", "id", "ismap", "label", "lang", "language",
	"link", "longdesc", "marginheight", "marginwidth", "maxlength", "media", "method",
	"multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object", "onblur",
	"onchange", "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress",
	"onkeyup", "onload", "onmousedown", "onmousemove", "onmouseout", "onmouseover",
	"onmouseup", "onreset", "onselect", "onsubmit", "onunload", "profile", "prompt",
	"readonly", "rel", "rev", "rows", "rowspan", "rules", "scheme", "scope",
	"scrolling", "selected", "shape", "size", "span", "src", "standby", "start",
	"style", "summary", "tabindex", "target", "text", "title", "type", "usemap",
	"valign", "value", "valuetype", "version", "vlink", "vspace", "width", null,
	"event"
    };

    /** Made after the tables above, which its constructor reads. */
    static Names instance = new Names();

    public static Names getInstance() {
	return instance;
    }

    /** Namespace objects by id; id 1 is not used. */
    private Vector namespaces = new Vector();
    private Namespace html;

    /** Names and namespaces of tags, and names of attributes, by id. */
    private Vector tagNames = new Vector();
    private Vector tagSpaces = new Vector();
    private Vector attrNames = new Vector();

    private Names() {
	// A namespace id equals its index. The null at 1 keeps HTML at 2, and getTagId gives -1 for
	// namespace 1.
	namespaces.addElement(new Namespace("", 0));
	namespaces.addElement(null);
	html = new Namespace("http://www.w3.org/1999/xhtml", 2);
	namespaces.addElement(html);

	for (int i = 0; i < htmlTags.length; i++) {
	    String name = htmlTags[i];
	    if (name != null) {
		// The hash holds lowercase keys, while tagNames holds the upper case form. Index 0 stays
		// null.
		html.tagsHash.put(name, new Integer(i));
		name = name.toUpperCase();
	    }
	    tagNames.addElement(name);
	    // tagSpaces runs parallel to tagNames, one entry per id.
	    tagSpaces.addElement(html);
	}
	// 92 is the text node
	tagNames.addElement("#text");
	// "#text" is never put in the hash, so getTagId(2, "#text") gives -1.
	tagSpaces.addElement(html);

	for (int i = 0; i < htmlAttrs.length; i++) {
	    // The nulls at 0 and 120 hold their places, but no name ever maps to them.
	    if (htmlAttrs[i] != null)
		html.attrsHash.put(htmlAttrs[i], new Integer(i));
	    attrNames.addElement(htmlAttrs[i]);
	}
    }

    private Namespace getSpace(int ns) {
	if (ns < 0 || ns >= namespaces.size())
	    return null;
	return (Namespace)namespaces.elementAt(ns);
    }

    /**
     * Returns the tag id, or -1 for an unknown namespace or HTML tag.
     */
    public synchronized int getTagId(int ns, String name) {
	Namespace space = getSpace(ns);
	if (space == null)
	    return -1;
	if (space == html)
	    name = name.toLowerCase();
	Integer id = (Integer)space.tagsHash.get(name);
	if (id != null)
	    return id.intValue();
	if (space == html)
	    return -1;
	// The new id is the current size, so the first added tag gets 93. tagNames and tagSpaces grow
	// together, keeping the index in step.
	id = new Integer(tagNames.size());
	tagNames.addElement(name);
	tagSpaces.addElement(space);
	space.tagsHash.put(name, id);
	return id.intValue();
    }

    public int getTagId(int ns, char[] ch, int offset, int length) {
	return getTagId(ns, new String(ch, offset, length));
    }

    /**
     * Returns the attribute id, giving a new name an id of its own. Other namespaces share the
     * HTML attribute ids (id, class, style ...), matched there by exact name.
     */
    public synchronized int getAttrId(int ns, String name) {
	Namespace space = getSpace(ns);
	if (space == null)
	    return -1;
	// Only HTML lowercases, so "ID" in another namespace misses the HTML table and gets an id of
	// its own.
	if (space == html)
	    name = name.toLowerCase();
	Integer id = (Integer)space.attrsHash.get(name);
	if (id == null && space != html)
	    id = (Integer)html.attrsHash.get(name);
	if (id != null)
	    return id.intValue();
	// One numbering serves all namespaces. The table fills ids 0..121, so the first new name gets
	// 122. An unknown HTML attribute gets an id too, unlike an unknown HTML tag.
	id = new Integer(attrNames.size());
	attrNames.addElement(name);
	// Stored only in the asking namespace, so the same name in another namespace gets a different
	// id.
	space.attrsHash.put(name, id);
	return id.intValue();
    }

    public String getTagName(int id) {
	// Id 0 gives null; an id beyond the table makes Vector throw ArrayIndexOutOfBoundsException.
	return (String)tagNames.elementAt(id);
    }

    public String getAttrName(int id) {
	return (String)attrNames.elementAt(id);
    }

    /**
     * Returns the namespace id of a URI: 0 for none (null or empty), or -1 when unknown.
     */
    public int getNamespace(String uri) {
	if (uri == null)
	    uri = "";
	// A linear search that skips the null slot at 1. An empty URI finds namespace 0.
	for (int i = 0; i < namespaces.size(); i++) {
	    Namespace space = (Namespace)namespaces.elementAt(i);
	    if (space != null && space.name.equals(uri))
		return space.id;
	}
	return -1;
    }

    public int getTagNamespaceId(int tagId) {
	return ((Namespace)tagSpaces.elementAt(tagId)).id;
    }

    public String getTagNamespaceURI(int tagId) {
	String uri = ((Namespace)tagSpaces.elementAt(tagId)).name;
	// Namespace 0 has the empty name, reported as null.
	return uri.length() == 0 ? null : uri;
    }
}
