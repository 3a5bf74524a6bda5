/*
 * Models a form whose control list is gathered lazily: item, getLength, namedItem and namedItems
 * rebuild an ordered list and a name map whenever the document's mutation counter differs from the
 * copy kept here. Controls come first from those registered through addHackElement that are still
 * attached to the document, then from a depth-first walk of the form's subtree. Input, select and
 * text-area controls are kept only when their getForm returns this form. getSubmitData opens a
 * buffer, has each control call back appendData, and closes the buffer again; submit sends the
 * result by GET or POST through the pilot context, and reset fires a reset event before resetting
 * each control.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynamicObject;
import ice.storm.PilotContext;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

public class DFormElement extends DElement implements HTMLFormElement, NodeList, HTMLCollection, DynamicObject {

  /**
   * Null when built through the protected constructor; submit then sends nothing.
   */
  private PilotContext pc;
  /**
   * Controls in recording order, valid only while mutation equals doc.mutation.
   */
  private Vector v = new Vector();
  /**
   * Maps a control's name, or its id when unnamed, to the element itself, or to a DFlatList once
   * two or more controls share that key.
   */
  private Hashtable named = new Hashtable();
  private int mutation = 0;
  /**
   * Controls registered from outside the subtree; created on first registration, and each rebuild
   * prunes the ones that are detached.
   */
  private Vector hackedControls = null;
  /**
   * Non-null only inside getSubmitData, so appendData calls made at any other time are dropped.
   */
  private StringBuffer dataToSubmit = null;

  protected DFormElement(DDocument doc, int id) {
    super(doc, id);
  }

  DFormElement(DDocument doc, int id, PilotContext pc) {
    super(doc, id);
    this.pc = pc;
  }

  /**
   * Registering the same control twice does no harm, because recordFormControl skips elements
   * already in the list. The back-reference makes the control's getForm report this form.
   */
  void addHackElement(DElement e) {
    if (hackedControls == null)
      hackedControls = new Vector();
    hackedControls.addElement(e);
    if (e instanceof DInputElement)
      ((DInputElement) e).setHackForm(this);
    else if (e instanceof DSelectElement)
      ((DSelectElement) e).setHackForm(this);
    else if (e instanceof DTextAreaElement)
      ((DTextAreaElement) e).setHackForm(this);
  }

  /**
   * Appends one name=value pair, with '&' before every pair but the first. Null or empty names and
   * null values add nothing. For example, ("q", "a b") followed by ("n", "1") yields q=a+b&n=1.
   */
  void appendData(String name, String value) {
    if (name == null || value == null || dataToSubmit == null)
      return;
    if (name.length() == 0)
      return;
    // Round-trips the value through the document's default charset, so characters that charset
    // cannot represent are replaced. A charset name the platform does not know throws inside the
    // try and leaves the value untouched.
    if (doc.getDefaultCharset() != null) {
      try {
        byte b[] = value.getBytes(doc.getDefaultCharset());
        value = new String(b, doc.getDefaultCharset());
      } catch (Exception e) {
      }
    }
    if (dataToSubmit.length() > 0)
      dataToSubmit.append('&');
    // The one-argument encode uses the platform's default encoding.
    dataToSubmit.append(URLEncoder.encode(name));
    dataToSubmit.append('=');
    dataToSubmit.append(URLEncoder.encode(value));
  }

  public String getAcceptCharset() {
    return null;
  }

  public String getAction() {
    return getAttribute(5);
  }

  /**
   * Lookup order is the superclass value, then namedItems (which yields a map entry only when it
   * is a NodeList), then namedItem, then a DNodeList rooted at this form. The first non-null
   * result wins.
   */
  public Object getDynamicValue(String name, Object type) {
    Object r = super.getDynamicValue(name, type);
    if (r == null)
      r = namedItems(name);
    if (r == null)
      r = namedItem(name);
    if (r == null)
      r = (new DNodeList(this, "*", "id")).namedItem(name);
    return r;
  }

  /**
   * The form is its own collection, so callers reach the lazily rebuilt list through it.
   */
  public HTMLCollection getElements() {
    return this;
  }

  /**
   * Fixed value; setEnctype ignores its argument.
   */
  public String getEnctype() {
    return "application/x-www-form-urlencoded";
  }

  /**
   * Rebuilds first when the document has changed since the last rebuild.
   */
  public int getLength() {
    if (doc.mutation != mutation)
      record();
    return v.size();
  }

  public String getMethod() {
    return getAttribute(61);
  }

  public String getName() {
    String s = getAttribute(63);
    if (s == null)
      s = getId();
    return s;
  }

  /**
   * Returns an empty string when no control appends anything. Afterwards the buffer is cleared so
   * that later appendData calls are ignored.
   */
  public String getSubmitData() {
    dataToSubmit = new StringBuffer();
    HTMLCollection fe = getElements();
    // getLength is evaluated again on each pass, so the list is refreshed if the document changes
    // while controls record their data.
    for (int i = 0; i < fe.getLength(); i++) {
      DNode e = (DNode) fe.item(i);
      // Dispatches by name id. The instanceof test guards each cast, so a node with a matching id
      // but a different class is skipped.
      switch (e.getNameId()) {
        case 15 :
        case 47 :
          if (e instanceof DInputElement)
            ((DInputElement) e).recordData(this);
          break;
        case 71 :
          if (e instanceof DSelectElement)
            ((DSelectElement) e).recordData(this);
          break;
        case 82 :
          if (e instanceof DTextAreaElement)
            ((DTextAreaElement) e).recordData(this);
          break;
      }
    }
    String r = dataToSubmit.toString();
    dataToSubmit = null;
    return r;
  }

  public String getTarget() {
    return getAttribute(108);
  }

  public Node item(int index) {
    if (doc.mutation != mutation)
      record();
    // An out-of-range index gives null rather than an exception; loops such as the one in
    // DInputElement.setChecked rely on this to stop.
    if (index < 0 || index >= v.size())
      return null;
    return (Node) v.elementAt(index);
  }

  /**
   * When several controls share a name, this returns the first one recorded, with registered
   * controls coming before subtree ones.
   */
  public Node namedItem(String name) {
    if (doc.mutation != mutation)
      record();
    Object o = named.get(name);
    if (o != null && o instanceof DFlatList)
      o = ((DFlatList) o).item(0);
    return (Node) o;
  }

  public NodeList namedItems(String name) {
    if (doc.mutation != mutation)
      record();
    Object o = named.get(name);
    if (o != null && o instanceof NodeList)
      return (NodeList) o;
    return null;
  }

  /**
   * Hacked controls are recorded before the subtree walk, so they come first both in the list and
   * in shared-name lists.
   */
  private final void record() {
    mutation = doc.mutation;
    v.removeAllElements();
    named.clear();
    recordHackedControls();
    record_r(this);
  }

  private final void recordFormControl(DNode de) {
    if (!(de instanceof DElement))
      return;
    DElement e = (DElement) de;
    // Accepts elements that report themselves as form controls, plus those with tag id 15.
    if (!(e.isFormControl() || e.tagId == 15))
      return;
    // Stops a control that is both registered and inside the subtree from appearing twice. The
    // contains check is a linear scan.
    if (v.contains(e))
      return;
    // A control whose getForm names another form, such as one registered elsewhere but nested
    // here, is left out.
    if (e instanceof DInputElement) {
      if (((DInputElement) e).getForm() != this)
        return;
    } else if (e instanceof DSelectElement) {
      if (((DSelectElement) e).getForm() != this)
        return;
    } else if (e instanceof DTextAreaElement) {
      if (((DTextAreaElement) e).getForm() != this)
        return;
    }
    v.addElement(e);
    String name = e.getAttribute(63);
    if (name == null)
      name = e.getId();
    // Empty names are not mapped. With three controls named c, the first is stored alone, the
    // second turns the entry into a DFlatList holding both, and the third is appended to that
    // list.
    if (name != null && name.length() > 0) {
      Object o = named.get(name);
      if (o == null)
        named.put(name, e);
      else if (o instanceof DElement) {
        DFlatList nl = new DFlatList();
        nl.append((DNode) o);
        nl.append(e);
        named.put(name, nl);
      } else if (o instanceof DFlatList)
        ((DFlatList) o).append(e);
      else
        named.put(name, e);
    }
  }

  private final void recordHackedControls() {
    if (hackedControls == null)
      return;
    for (int i = 0; i < hackedControls.size(); i++) {
      DNode n = (DNode) hackedControls.elementAt(i);
      // controls no longer attached to the document are dropped
      DNode p = n;
      while (p != doc && p != null)
        p = p.getParentNodeImpl();
      if (p == null) {
        // Decrementing i keeps the loop on the element that shifted into the removed slot.
        hackedControls.removeElementAt(i--);
        continue;
      }
      recordFormControl(n);
    }
  }

  /**
   * Pre-order depth-first walk that also offers the form node itself to recordFormControl. The
   * recursion depth follows the depth of the tree.
   */
  private final void record_r(DNode n) {
    recordFormControl(n);
    DNode child = n.getFirstChildImpl();
    while (child != null) {
      record_r(child);
      child = child.next;
    }
  }

  /**
   * A listener that sets cancelDefault on the reset event stops every control from being reset.
   */
  public void reset() {
    DOMEvent evt = new DOMEvent(DOMEvent.RESET, this);
    doc.processEvent(evt);
    if (evt.cancelDefault)
      return;
    HTMLCollection fe = getElements();
    for (int i = 0; i < fe.getLength(); i++) {
      DNode e = (DNode) fe.item(i);
      switch (e.getNameId()) {
        case 15 :
        case 47 :
          if (e instanceof DInputElement)
            ((DInputElement) e).reset();
          break;
        case 71 :
          if (e instanceof DSelectElement)
            ((DSelectElement) e).reset();
          break;
        case 82 :
          if (e instanceof DTextAreaElement)
            ((DTextAreaElement) e).reset();
          break;
      }
    }
  }

  /**
   * Accept-charset is not stored: the getter returns null and this setter ignores its argument.
   */
  public void setAcceptCharset(String acceptCharset) {
  }

  public void setAction(String action) {
    setAttribute(5, action);
  }

  public void setEnctype(String enctype) {
  }

  public void setMethod(String method) {
    setAttribute(61, method);
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  public void setTarget(String target) {
    setAttribute(108, target);
  }

  /**
   * No submit event is fired, so listeners cannot cancel this submission.
   */
  public void submit() {
    submit(false);
  }

  /**
   * With event true, a submit event is processed first and cancelDefault aborts the submission.
   * Without a pilot context nothing is sent.
   */
  public void submit(boolean event) {
    if (event) {
      DOMEvent evt = new DOMEvent(DOMEvent.SUBMIT, this);
      doc.processEvent(evt);
      if (evt.cancelDefault)
        return;
    }
    String data = getSubmitData();
    if (data != null && pc != null) {
      String action = getAttribute(5);
      if (action == null)
        action = "";
      String method = getAttribute(61);
      String target = getAttribute(108);
      // A missing target falls back to the document's base target.
      if (target == null)
        target = doc.getBaseTarget();
      // A missing method, or GET in any letter case, appends the data as a query string: a
      // resolved action ending in /find with data q=a becomes /find?q=a. If resolution fails, the
      // raw action string is used.
      if (method == null || method.equalsIgnoreCase("GET")) {
        URL u = doc.resolveURL(action);
        if (u != null)
          action = u.toExternalForm();
        action = action + "?" + data;
        pc.renderContent(action, null, target);
      } else {
        URL u = doc.resolveURL(action);
        ContentLoader l = new ContentLoader(u, null);
        l.setPostData("application/x-www-form-urlencoded", data.getBytes());
        // The referer is the document's own address, resolved from the empty string.
        u = doc.resolveURL("");
        if (u != null)
          l.setReferer(u.toString());
        pc.renderContent(l, target, false);
      }
    }
  }
}
