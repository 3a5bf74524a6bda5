/*
 * Builds a filtered, indexed list of the elements under a start node, including the start node
 * itself. The constructor collects the matches at once and saves the document's mutation counter.
 * Each later read compares that counter, and if it has changed it collects the matches again.
 * Matches are kept in document order in a vector, and also in a table keyed by id.
 */
package ice.pilots.html4;

   /**
    * Elements below a start node, filtered by tag and optionally by
    * attribute, accessible by index and by id. The list is collected
    * again whenever the document has changed.
    */
public class DNodeList implements org.w3c.dom.NodeList, org.w3c.dom.html.HTMLCollection,
        ice.storm.DynamicObject {
   private DNode startNode;
   private DNode current;
   private int tagId;
   private String attr;
   /**
    * Set when the list was asked for attr "id"; then only elements with a non-null id are listed.
    */
   private boolean namedOnly = false;
   private java.util.Vector elements = new java.util.Vector();
   private java.util.Hashtable named = new java.util.Hashtable();
   /**
    * The document's mutation counter at the last collection; any difference means the cached
    * elements may be stale.
    */
   private int mutation;

   DNodeList(DNode startNode, String tagName) {
      this(startNode, tagName, null);
   }

   /**
    * An attr of "id" selects only elements that have an id.
    */
   DNodeList(DNode startNode, String tagName, String attr) {
      if (attr != null && attr.equals("id")) {
         attr = null; // the id check is done through namedOnly instead
         namedOnly = true;
      }
      this.startNode = startNode;
      this.attr = attr;
      // tagId 0 stands for "*" and matches every element in record_r.
      if (tagName.equals("*")) tagId = 0;
      else tagId = Names.instance.getTagId(startNode.doc.defaultNamespace, tagName);
      record();
   }

   /**
    * Both containers are cleared before refilling, so a rebuild costs one full walk of the
    * subtree.
    */
   private final void record() {
      mutation = startNode.doc.mutation;
      elements.removeAllElements();
      named.clear();
      record_r(startNode);
   }

   private final void record_r(DNode e) {
      if (e instanceof DElement) {
         DElement de = (DElement) e;
         // The attribute filter only checks that getAttribute returns non-null; the attribute's
         // value is not compared.
         if ((de.tagId == tagId || tagId == 0) && (attr == null || de.getAttribute(attr) != null)) {
            String id = de.getId();
            if (!namedOnly || id != null) {
               elements.addElement(de);
               // An element with an empty id is listed but cannot be found by name; with duplicate
               // ids the later element in document order wins.
               if (id != null && id.length() > 0)
                  named.put(id, de);
            }
         }
      }
      DNode child = e.getFirstChildImpl();
      while (child != null) {
         record_r(child);
         child = child.next;
      }
   }

   /**
    * Indexes outside 0 to size minus 1 give null.
    */
   public org.w3c.dom.Node item(int index) {
      if (startNode.doc.mutation != mutation) record();
      if (index >= 0 && index < elements.size())
         return (org.w3c.dom.Node) elements.elementAt(index);
      return null;
   }

   public int getLength() {
      if (startNode.doc.mutation != mutation) record();
      return elements.size();
   }

   /* ** ice.storm.DynamicObject ** */
   public Object getDynamicValue(String key, Object args) {
      // Script property reads resolve only by id; hasDynamicValue always answers false, and writes
      // are refused.
      return namedItem(key);
   }

   public boolean hasDynamicValue(String key, Object args) {
      return false;
   }

   public boolean setDynamicValue(String key, Object args, Object value) {
      return false;
   }

   public org.w3c.dom.Node namedItem(String name) {
      if (startNode.doc.mutation != mutation) record();
      return (org.w3c.dom.Node) named.get(name);
   }

   public org.w3c.dom.Node item(String name) {
      return namedItem(name);
   }

   public DNodeList tags(String t) {
      // The new list keeps the start node but drops any attribute or id filter.
      return new DNodeList(startNode, t);
   }


}
