/*
 * Presents a map's descendants with name id 6 or 1, including the map node itself, as a
 * collection. The collection is rebuilt lazily when the document's mutation counter changes, and
 * lookup is by id only.
 */
package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

public class DMapElement extends DElement implements HTMLMapElement, HTMLCollection {

  private Vector v = new Vector();
  /**
   * Keyed by id only. A later node with the same id replaces the earlier one, so namedItem returns
   * the last such node in document order.
   */
  private Hashtable named = new Hashtable();
  private int mutation;

  protected DMapElement(DDocument doc, int id) {
    super(doc, id);
  }

  public HTMLCollection getAreas() {
    return this;
  }

  private final void record() {
    mutation = doc.mutation;
    v.removeAllElements();
    named.clear();
    record_r(this);
  }

  /**
   * The cast assumes every node with a matching name id is a DElement.
   */
  private final void record_r(DNode n) {
    int nameId = n.getNameId();
    if (nameId == 6 || nameId == 1) {
      DElement e = (DElement) n;
      v.addElement(e);
      String s = e.getId();
      if (s != null)
        named.put(s, e);
    }
    DNode child = n.getFirstChildImpl();
    while (child != null) {
      record_r(child);
      child = child.next;
    }
  }

  /**
   * An out-of-range index gives null.
   */
  public Node item(int index) {
    if (doc.mutation != mutation)
      record();
    if (index < 0 || index >= v.size())
      return null;
    return (Node) v.elementAt(index);
  }

  public int getLength() {
    if (doc.mutation != mutation)
      record();
    return v.size();
  }

  /**
   * Falls back to the id lookup when the superclass finds nothing.
   */
  public Object getDynamicValue(String key, Object type) {
    Object r = super.getDynamicValue(key, type);
    if (r == null)
      r = namedItem(key);
    return r;
  }

  public Node namedItem(String key) {
    if (doc.mutation != mutation)
      record();
    return (Node) named.get(key);
  }

  public String getName() {
    String s = getAttribute(63);
    if (s == null)
      s = getId();
    return s;
  }

  public void setName(String name) {
    setAttribute("name", name);
  }
}
