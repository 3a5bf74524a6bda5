/*
 * Implements a DOM and HTML element whose attributes are stored as parallel arrays of numeric name
 * ids and string values, with attribute names turned into ids through the shared Names table and
 * the namespace of the element's tag. The string-keyed accessors all funnel into the id-based
 * getAttribute and setAttribute pair, and each call to that setter fires an attribute-modified
 * event on the document and re-parses the inline style when the style id is written. Removing an
 * attribute keeps its slot with a null value, so AttrMap, the hashtable export and HTML
 * serialization must skip null slots. The HTML insertion methods parse markup through the document
 * into a shallow clone used as a scratch container, then move the parsed nodes into place.
 */
package ice.pilots.html4;

import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLElement;

public class DElement extends DNode implements Element, HTMLElement {

	int tagId;
	/**
	 * When set, qname replaces the Names lookup as the tag name and supplies the prefix;
	 * getLocalName and serialization ignore it.
	 */
	String qname;
	/**
	 * Parallel to attrValues: slot i pairs an id with its value, only the first numAttrs slots are
	 * in use, and a null value marks a removed attribute whose slot stays counted.
	 */
	private int[] attrNameIds;
	private String[] attrValues;
	private int numAttrs;

	/**
	 * Exposes the attribute slots as a NamedNodeMap without copying them; each lookup builds a
	 * fresh Attr from the stored value. Because removed slots stay counted, after removing the
	 * second of three attributes item(1) returns null while getLength still returns 3.
	 */
	class AttrMap implements NamedNodeMap {

		public Node getNamedItem(String name) {
			return getAttributeNode(name);
		}

		public Node setNamedItem(Node n) {
			if (!(n instanceof Attr)) return null;
			return setAttributeNode((Attr) n);
		}

		public Node removeNamedItem(String name) {
			// The value is read before removal so the returned Attr can carry it; the slot itself
			// stays with a null value.
			String val = getAttribute(name);
			if (val == null) return null;
			removeAttribute(name);
			Attr a = doc.createAttribute(name);
			a.setValue(val);
			return a;
		}

		public Node item(int index) {
			if (index < 0 || index >= numAttrs) return null;
			if (attrValues[index] == null) return null;
			Attr a = doc.createAttribute(attrNameIds[index]);
			a.setValue(attrValues[index]);
			return a;
		}

		public int getLength() {
			return numAttrs;
		}

		public Node getNamedItemNS(String namespaceURI, String localName) {
			return null;
		}

		public Node setNamedItemNS(Node n) {
			return null;
		}

		public Node removeNamedItemNS(String namespaceURI, String localName) {
			return null;
		}

	}

	private boolean synthetic = false;
	int sourceIndex;
	/**
	 * Created lazily by getStyle; setAttribute and setAttributes feed the style attribute's text
	 * into it.
	 */
	DStyleDeclaration inlineStyle;

	protected DElement(DDocument doc, int tagId) {
		super(doc);
		this.tagId = tagId;
	}

	public int getNameId() {
		return tagId;
	}

	/**
	 * Registers l for each event type whose handler attribute is present, with the candidate
	 * attributes chosen per tag id and useCapture false. The ids for onhelp and oncontextmenu are
	 * looked up by name in namespace 2 on every call; the other attribute ids are fixed.
	 */
	void registerScripterListeners(EventListener l) {

		int onHelp = Names.getInstance().getAttrId(2, "onhelp");
		int oncontextmenu = Names.getInstance().getAttrId(2, "oncontextmenu");

		switch (tagId) {
		case 1:
			if (getAttribute(74) != null) {
				addEventListener("keydown", l, false);
			}
			if (getAttribute(75) != null) {
				addEventListener("keypress", l, false);
			}
			if (getAttribute(73) != null) {
				addEventListener("focus", l, false);
			}
			if (getAttribute(69) != null) {
				addEventListener("blur", l, false);
			}
			if (getAttribute(onHelp) != null) {
				addEventListener("keydown", l, false);
			}
			break;
		case 15:
		case 47:
			// Elements with these two tag ids must be DInputElement instances, since this is cast
			// and registered for click before any attribute is checked; any other class throws
			// ClassCastException here.
			addEventListener("click", (DInputElement)this, false);
			if (getAttribute(74) != null) {
				addEventListener("keydown", l, false);
			}
			if (getAttribute(75) != null) {
				addEventListener("keypress", l, false);
			}
			if (getAttribute(73) != null) {
				addEventListener("focus", l, false);
			}
			if (getAttribute(69) != null) {
				addEventListener("blur", l, false);
			}
			if (getAttribute(70) != null) {
				addEventListener("change", l, false);
			}
			if (getAttribute(onHelp) != null) {
				addEventListener("keydown", l, false);
			}
			break;
		case 32:
			if (getAttribute(85) != null) {
				addEventListener("submit", l, false);
			}
			if (getAttribute(83) != null) {
				addEventListener("reset", l, false);
			}
			break;
		case 34:
			if (getAttribute(77) != null) {
				addEventListener("load", l, false);
			}
			if (getAttribute(86) != null) {
				addEventListener("unload", l, false);
			}
			break;
		case 82:
			if (getAttribute(74) != null) {
				addEventListener("keydown", l, false);
			}
			if (getAttribute(75) != null) {
				addEventListener("keypress", l, false);
			}
			if (getAttribute(73) != null) {
				addEventListener("focus", l, false);
			}
			if (getAttribute(69) != null) {
				addEventListener("blur", l, false);
			}
			if (getAttribute(70) != null) {
				addEventListener("change", l, false);
			}
			if (getAttribute(onHelp) != null) {
				addEventListener("keydown", l, false);
			}
			break;
		case 71:
			if (getAttribute(70) != null) {
				addEventListener("change", l, false);
			}
			if (getAttribute(74) != null) {
				addEventListener("keydown", l, false);
			}
			if (getAttribute(75) != null) {
				addEventListener("keypress", l, false);
			}
			if (getAttribute(73) != null) {
				addEventListener("focus", l, false);
			}
			if (getAttribute(69) != null) {
				addEventListener("blur", l, false);
			}
			if (getAttribute(onHelp) != null) {
				addEventListener("keydown", l, false);
			}
			break;
		case 46:
			if (getAttribute(77) != null) {
				addEventListener("load", l, false);
			}
			if (getAttribute(86) != null) {
				addEventListener("unload", l, false);
			}
			break;
		default:
		}

		// These checks run for every tag id after the switch, so an element of the two input-type
		// ids can have both its own click listener and l registered for click.
		if (getAttribute(71) != null) {
			addEventListener("click", l, false);
		}
		if (getAttribute(72) != null) {
			addEventListener("dblclick", l, false);
		}
		if (getAttribute(81) != null) {
			addEventListener("mouseover", l, false);
		}
		if (getAttribute(80) != null) {
			addEventListener("mouseout", l, false);
		}
		if (getAttribute(oncontextmenu) != null) {
			addEventListener("click", l, false);
		}

	}

	/**
	 * Each pair goes through setAttribute, so every copied value fires an attribute-modified event
	 * and a style value re-parses the inline style; attributes with other ids already on this
	 * element are kept.
	 */
	void copyAttrsFrom(DElement el) {
		if (el.attrNameIds == null) return;
		for (int i=0; i<el.attrNameIds.length; i++) {
			setAttribute(el.attrNameIds[i], el.attrValues[i]);
		}
	}

	protected String getAttribute(int nameId) {
		// Linear scan of the used slots; null means either never set or removed, since removal
		// leaves null in the slot.
		for (int i = 0; i < numAttrs; i++) {
			if (attrNameIds[i] == nameId) return attrValues[i];
		}
		return null;
	}

	/**
	 * Overwrites in place when the id already has a slot, otherwise appends only a non-null value,
	 * so null removes by nulling the slot and numAttrs never shrinks. Fresh storage starts at 4
	 * slots and doubles when full: after setAttributes sized the arrays to 3, a fourth attribute
	 * grows them to 6. The mutation event fires on every call, even when nothing was stored.
	 */
	protected void setAttribute(int nameId, String value) {
		int i = 0;
		for (; i < numAttrs; i++) {
			if (attrNameIds[i] == nameId) {
				attrValues[i] = value;
				break;
			}
		}
		if (i >= numAttrs && value != null) {
			if (numAttrs == 0) {
				attrNameIds = new int[4];
				attrValues = new String[4];
			} else if (numAttrs >= attrValues.length) {
				int xlen = numAttrs * 2;
				int[] newXNameIds = new int[xlen];
				String[] vals = new String[xlen];
				System.arraycopy(attrNameIds, 0, newXNameIds, 0, numAttrs);
				System.arraycopy(attrValues, 0, vals, 0, numAttrs);
				attrNameIds = newXNameIds;
				attrValues = vals;
			}
			attrNameIds[numAttrs] = nameId;
			attrValues[numAttrs] = value;
			numAttrs++;
		}
		// Process styles
		if (nameId == 105) {
			// A null value clears the inline declaration by setting empty CSS text, so old rules
			// don't linger.
			getStyle().setCssText(value != null ? value : "");
		}
		// Mutation
		doc.processEvent(new DOMEvent(DOMEvent.ATTR_MODIFIED, this));
	}

	void removeAttribute(int nameId) {
		// Returning early when absent avoids a mutation event for an attribute that isn't there.
		if (getAttribute(nameId) == null) return;
		setAttribute(nameId, null);
	}

	/**
	 * Replaces all attributes at once with arrays sized exactly numAttrs and filled from the given
	 * arrays, so the caller's arrays are not kept. Unlike setAttribute it fires no mutation event,
	 * though a style attribute still initialises the inline style.
	 */
	void setAttributes(int[] names, String[] values, int numAttrs) {
		this.numAttrs = numAttrs;
		this.attrNameIds = new int[numAttrs];
		this.attrValues = new String[numAttrs];
		// An element that never had an attribute has no arrays to copy from.
		if (numAttrs > 0) {
			System.arraycopy(names, 0, this.attrNameIds, 0, numAttrs);
			System.arraycopy(values, 0, this.attrValues, 0, numAttrs);
		}
		String style = getAttribute(105);
		if (style != null) {
			getStyle().setCssText(style);
		}
	}

	///
    // API methods

	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	public String getNodeName() {
		return getTagName();
	}

	public String getTagName() {
		if(qname!=null) return qname;
		return Names.getInstance().getTagName(tagId);
	}

	/**
	 * When caseSensitive is false the name is lowercased first; when true it is used as given.
	 */
	public String getAttribute(String name, boolean caseSensitive) {
		// For example "ID" with caseSensitive false is looked up as "id".
		if (!caseSensitive) name = name.toLowerCase();
		return getAttribute(name);
	}

	public void setAttribute(String name, String value, boolean caseSensitive) {
		if (!caseSensitive) name = name.toLowerCase();
		setAttribute(name, value);
	}

	public int getSourceIndex() {
		return sourceIndex;
	}

	///
    // Other

	public String getAttribute(String name) {
		// The resulting id depends on both the name and the namespace id of this element's tag.
		return getAttribute(
			Names.getInstance().getAttrId(
				Names.getInstance().getTagNamespaceId(tagId),
				name));
	}

	public void setAttribute(String name, String value) {
		setAttribute(Names.getInstance().
				getAttrId(Names.getInstance().getTagNamespaceId(tagId), name), value);
	}

	public void removeAttribute(String name) {
		if (getAttribute(name) == null) return;
		setAttribute(name, null);
	}

	public Attr getAttributeNode(String name) {
		// Returns a new Attr on each call built from the current value, or null when the attribute
		// is absent or removed.
		String val = getAttribute(name);
		if (val == null) return null;
		Attr a = doc.createAttribute(name);
		a.setValue(val);
		return a;
	}

	public Attr setAttributeNode(Attr attr) {
		// A DAttr is written by its name id, skipping the name lookup; any other Attr goes through
		// its name. The passed node itself is returned.
		if (attr instanceof DAttr) {
			DAttr atr = (DAttr) attr;
			setAttribute(atr.getNameId(), atr.getValue());
		} else {
			setAttribute(attr.getName(), attr.getValue());
		}
		return attr;
	}

	public Attr removeAttributeNode(Attr attr) {
		// Returns null when the attribute isn't present, otherwise nulls its slot and returns the
		// argument.
		if (attr instanceof DAttr) {
			DAttr at = (DAttr) attr;
			if (getAttribute(at.getNameId()) == null) return null;
			removeAttribute(at.getNameId());
		} else {
			if (getAttribute(attr.getName()) == null) return null;
			removeAttribute(attr.getName());
		}
		return attr;
	}

	public NodeList getElementsByTagName(String name) {
		return new DNodeList(this, name);
	}

	public NamedNodeMap getAttributes() {
		return new AttrMap();
	}

	public Node cloneNode(boolean deep) {
		// The clone gets its own attribute arrays through setAttributes, which also parses its
		// inline style; a deep clone clones each child in order and drops any child whose clone is
		// null.
		DElement ee = doc.createElement(tagId);
		ee.qname=qname;
		ee.setAttributes(this.attrNameIds, this.attrValues, this.numAttrs);
		if (deep) {
			DNode ch = first;
			while (ch != null) {
				DNode n = (DNode) ch.cloneNode(deep);
				if (n != null) {
					ee.appendChildImpl(n);
				}
				ch = ch.next;
			}
		}
		return ee;
	}

	public String getLocalName() {
		return Names.getInstance().getTagName(tagId);
	}

	public String getPrefix() {
		if(qname!=null) {
			// The prefix is the text before the first colon, so "svg:rect" gives "svg".
			return qname.substring(0,qname.indexOf(':'));
		}
		return null;
	}

	public String getNamespaceURI() {
		return Names.getInstance().getTagNamespaceURI(tagId);
	}

	///
    // Extras

	public String getId() {
		// Falls back from attribute id 50 to id 63 and finally to the empty string, so this never
		// returns null; setId writes only id 50.
		String id = getAttribute(50);
		if (id == null) id = getAttribute(63);
		if (id == null) id = "";
		return id;
	}

	public void setId(String id) {
		setAttribute(50, id);
	}

	public String getClassName() {
		return getAttribute(21);
	}

	public void setClassName(String className) {
		setAttribute(21, className);
        // Besides the event from setAttribute, bumps the document's mutation counter.
        doc.mutation++;
	}

	public String getTitle() {
		return getAttribute(110);
	}

	public void setTitle(String title) {
		setAttribute(110, title);
	}

	public String getLang() {
		return getAttribute(53);
	}

	public void setLang(String lang) {
		setAttribute(53, lang);
	}

	public String getDir() {
		return getAttribute(37);
	}

	public void setDir(String dir) {
		setAttribute(37, dir);
	}

	///
    // Styles

	public CSSStyleDeclaration getStyle() {
		if (inlineStyle == null)
			inlineStyle = DOM.getInstance().createDStyleDeclaration(null, this);
		return inlineStyle;
	}

	///
    // Everything else

	public String toString() {
		return super.toString() + "[" + tagId + " " + getTagName() + "]";
	}

	public boolean getSynthetic() {
		return synthetic;
	}

	void setSynthetic(boolean d) {
		synthetic = d;
	}

	boolean isFormControl() {
		// Form controls are exactly tag ids 47, 82 and 71.
		if (tagId == 47 || tagId == 82
				|| tagId == 71) {
			return true;
		}
		return false;
	}

	boolean isReplacedElement() {
		// Tag ids 46, 5, 60 and 45 count as replaced, plus every form control.
		if (tagId == 46 || tagId == 5
				|| tagId == 60 || tagId == 45)
			return true;
		return isFormControl();
	}

	boolean isFocusable() {
		// Tag 47 is focusable unless attribute 111 equals "hidden" ignoring case; tag 1 only with
		// attribute 46 present; tags 15, 82 and 71 always; all other tags never.
		if (tagId == 47) {
			String type = getAttribute(111);
			if (type != null && type.equalsIgnoreCase("hidden"))
				return false;
			return true;
		} else if (tagId == 1) {
			if (getAttribute(46) != null)
				return true;
		} else if (tagId == 15 || tagId == 82
				|| tagId == 71) {
			return true;
		}
		return false;
	}

	public int getAttributeAsInt(String name) {
		// Returns -1 when the attribute is missing or not a plain decimal integer, so "12px" gives
		// -1.
		String value = getAttribute(name);
		if (value == null)
			return -1;
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return -1;
		}
	}

	Hashtable getAttributesAsHashtable() {
		// Returns null only when no slot is in use; an element whose attributes were all removed
		// yields an empty table.
		if (numAttrs == 0)
			return null;
		Hashtable h = new Hashtable();
		for (int i = 0; i < numAttrs; i++) {
			// a removed attribute keeps its slot with a null value
			if (attrValues[i] != null)
				h.put(Names.getInstance().getAttrName(attrNameIds[i]), attrValues[i]);
		}
		return h;
	}

	public String getAttributeNS(String namespaceURI, String localName) {return null;}
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {}
	public void removeAttributeNS(String namespaceURI, String localName) {}
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {return null;}
	public Attr setAttributeNodeNS(Attr newAttr) {return null;}
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {return null;}
	public boolean hasAttribute(String name) {return getAttribute(name) != null;}
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		Names names = Names.getInstance();
		// Maps the URI to a namespace id first, then the local name to an attribute id within it.
		return getAttribute(names.getAttrId(names.getNamespace(namespaceURI), localName)) != null;
	}

	///
	// HTMLElement API methods

	 public int getClientWidth() {

		TheView theView = (TheView)doc.getDefaultView();
		// Without a default view there is no layout, so the width is 0.
		if(theView == null) return 0;

		Rectangle altBox = new Rectangle();
		theView.findBoundingBox(this, altBox);
		return altBox.width;
	 }

	 public int getClientHeight() {

		TheView theView = (TheView)doc.getDefaultView();
		if(theView == null) return 0;

		Rectangle altBox = new Rectangle();
		// For tag id 13 with a parent, the parent's bounding box supplies the height instead.
		if(tagId == 13 && parent != null)
		 theView.findBoundingBox(parent, altBox);
		else
		 theView.findBoundingBox(this, altBox);
		return altBox.height;
	 }

	/**
	 * Requires a non-null parent. Parsing into a shallow clone of the parent gives the parser the
	 * same container tag, and each parsed node is then moved in front of this, keeping their
	 * order.
	 */
	private void do_subtreeParsing(String html){ //assert parent not null

		DNode placeholder = (DNode)parent.cloneNode(false); //return element of the same type as parent
		doc.parseHtmlSubtree(placeholder, html);
		Node currentChild = placeholder.getFirstChild(); //get html subdoc
		Node nextChild;
		while( currentChild != null) {
			// The next sibling is saved before the move because insertBefore detaches currentChild
			// from the placeholder.
			nextChild = currentChild.getNextSibling();
			parent.insertBefore(currentChild, this); //insert the new node here
			currentChild = nextChild;
		}
	}

	 public void insertAdjacentHTML(String where, String html){

			// The position is matched ignoring case; any other value leaves the tree unchanged.
			String wherelow = where.toLowerCase();

			if(wherelow.equals("beforebegin")){ //insert html before me as sibling
				do_subtreeParsing(html);
			}
			else if(wherelow.equals("afterbegin")){ //insert html as first child
				DNode placeholder = (DNode)cloneNode(false); // return element of the same type as me
				doc.parseHtmlSubtree(placeholder, html);
				// The original first child is captured once so every parsed node lands before it
				// in parse order; when this has no children it is null and the nodes are appended.
				Node currentCh = getFirstChild();
				Node nextChild;
				for(Node parsedChild = placeholder.getFirstChild(); parsedChild!=null; parsedChild=nextChild) { //get html subdoc
					nextChild = parsedChild.getNextSibling();
					this.insertBefore(parsedChild, currentCh);
				}
			}
			else if(wherelow.equals("beforeend")){ //insert as last child
				// Parses straight into this, so new nodes follow the existing children.
				doc.parseHtmlSubtree(this, html);
			}
			else if(wherelow.equals("afterend")){ //insert html after me as sibling
				DNode placeholder = (DNode)parent.cloneNode(false); // return element of the same type as parent
				doc.parseHtmlSubtree(placeholder, html);
				// The next sibling is captured once, so parsed nodes keep their order ahead of it;
				// with none they are appended.
				Node after = getNextSibling();
				Node nextChild;
				for(Node parsedChild = placeholder.getFirstChild(); parsedChild!=null; parsedChild=nextChild) {
					nextChild = parsedChild.getNextSibling();
					parent.insertBefore(parsedChild, after);
				}
			}
	 }

	 public void setInnerHTML(String html) {
		// All children are removed first, so parsing starts on an empty element.
		while (first != null){
			this.removeChild(first);
		}
		doc.parseHtmlSubtree(this,html);
	 }

	 public String getInnerHTML() {
		 StringBuffer inner_html = new StringBuffer();
		 for (DNode ch = first; ch != null; ch = ch.next)
			 do_getInner_OuterHTML(ch, inner_html);
		 return inner_html.toString();
		}


	 public void setOuterHTML(String html) { //assert parent not null
		 // New nodes are inserted before this while it is still attached, and only then is this
		 // removed; the reverse order would lose the insertion point.
		 do_subtreeParsing(html);
		 parent.removeChild(this);
	 }

	  public String getOuterHTML() {
		 StringBuffer outer_html = new StringBuffer();
		 do_getInner_OuterHTML(this, outer_html);
		 return outer_html.toString();
	  }


	  /**
	   * Values are written between quotes with ampersands and quotes escaped, removed attributes
	   * are skipped, and every element gets a closing tag.
	   */
	  private void do_getInner_OuterHTML(DNode node, StringBuffer html_doc_section){
			if (!(node instanceof DElement)) {
				// Text
				inner_text_r(node, html_doc_section);
			} else {
				// Element
				DElement elt = (DElement) node;
				Names names = Names.getInstance();
				html_doc_section.append("<");
				// The tag name comes from Names even when qname is set.
				html_doc_section.append(names.getTagName(elt.tagId));
				for (int i = 0; i < elt.numAttrs; i++) {
					if (elt.attrValues[i] == null) continue; // removed
					html_doc_section.append(" ");
					html_doc_section.append(names.getAttrName(elt.attrNameIds[i]));
					html_doc_section.append("=\"");
					// Ampersands must be escaped before quotes, otherwise the ampersand of &quot;
					// would become &amp;quot;; a"b&c is written as a&quot;b&amp;c.
					html_doc_section.append(elt.attrValues[i].replace("&", "&amp;").replace("\"", "&quot;"));
					html_doc_section.append("\"");
				}
				html_doc_section.append(">");
				DNode ch = node.first;
				while (ch != null) {
					do_getInner_OuterHTML(ch, html_doc_section);
					ch = ch.next;
				}
				html_doc_section.append("</");
				html_doc_section.append(names.getTagName(elt.tagId));
				html_doc_section.append(">");
			}
	  }


	 public Node removeNode(boolean deep){ //return ref
	  // Deep removal detaches each child element by its own recursive removeNode, and removes
	  // other children directly, before this leaves its parent, which must be non-null.
	  if(deep){ //cleanup deeper: recursive calls to removeNode

	    Node n;
	    Node next;
	    n = getFirstChild();
	    while((n)!=null){
		    // The next sibling is saved before removal, because a removed node no longer links to
		    // it.
		    next = n.getNextSibling();
		    if(n instanceof DElement){
			((DElement)n).removeNode(deep);
		    }else{
			removeChild(n);
		    }
		    n = next;
	    }
	  }
	   parent.removeChild(this);
	   return this;
	 }

	 public Node swapNode(Node newNode){ //returns null when the node in arg is this
	   // Swaps only with a sibling under the same parent, otherwise returns null. With children
	   // [A=this, B=newNode]: inserting the deep clone C before B gives [A, C, B], moving B before
	   // A gives [B, A, C], removing A gives [B, C], and C is returned.
	   if(newNode==this){
	   return null;
	   }if(newNode.getParentNode()==parent){
	     Node placeHolder = cloneNode(true); //remember current this
	     parent.insertBefore(placeHolder, newNode);
	     parent.insertBefore(newNode, this);
	     parent.removeChild(this);
	     return placeHolder;
	   }
	   return null;
	 }



	 ///
	 // Semi-HTMLElement API methods. Not complete
	 public Node getParentElement(){
	   // Returns the parent node whatever its type, including a non-element.
	   return parent;
	 }
	 public int getOffsetWidth(){
	    return getClientWidth();
	 }
	 public int getOffsetHeight(){
	    return getClientHeight();
	 }

	 public int getScrollWidth(){//todo:got to be client width +border width+decorations
	    return getClientWidth();
	 }
	 public int getScrollHeight(){//todo:got to be client Height+border height+decorations
	    return getClientHeight();
	 }

	// DOM Level 3 members
	public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public void setIdAttribute(String name, boolean isId) {
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) {
	}
}
