/*
 * Implements a DOM node whose children form a doubly linked list: each node holds its parent, its
 * previous and next siblings, and its first and last children. The tree-changing methods
 * (appendChild, insertBefore, replaceChild and removeChild) relink these fields and bump the
 * document's mutation counter. DNodeList compares that counter to decide when to rebuild. Event
 * listener calls are handed to the document's dispatcher. Dynamic values are kept in a lazily
 * created table, and "on…" keys also register the document's script listener. Type-specific
 * getters return null, 0 or false at this level.
 */
package ice.pilots.html4;

import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DNode implements org.w3c.dom.Node, org.w3c.dom.events.EventTarget, ice.storm.DynamicObject {
   protected DDocument doc;
   /**
    * A parent reaches its children through first and last, and siblings are linked both ways
    * through prev and next; removeChild and replaceChild clear a detached node's parent, prev and
    * next.
    */
   protected DNode parent;
   protected DNode prev;
   protected DNode next;
   protected DNode first;
   protected DNode last;

   protected org.w3c.dom.events.EventListener eventListeners[][];
   protected org.w3c.dom.events.EventListener eventCapturers[][];
   /**
    * Stays null until the first setDynamicValue call; getDynamicValue and hasDynamicValue treat
    * null as an empty table.
    */
   protected Hashtable valueCache;

   /**
    * A live view that stores nothing: every call walks again from the enclosing node's first
    * child, so later changes show up at once; getLength is linear and item(i) takes i steps.
    */
   class CNodeList implements org.w3c.dom.NodeList {

      public int getLength() {
         int n = 0;
         for (DNode e = first; e != null; e = e.next)
            n++;
         return n;
      }

      public Node item(int index) {
         DNode e = first;
         // A negative index stops the loop at once and yields the first child; an index past the
         // end yields null.
         while (e != null && index > 0) {
            e = e.next;
            index--;
         }
         return e;
      }
   }

   DNode(DDocument doc) {
      this.doc = doc;
   }

   public int getNameId() {
      return -1;
   }

   protected void setParent(DNode parent) {
      this.parent = parent;
   }

   /**
    * No-op here; it is passed the document's script listener each time a node is inserted through
    * appendChildImpl, insertBefore or replaceChild, but not on removal.
    */
   void registerScripterListeners(org.w3c.dom.events.EventListener l) {
   }

   DNode getParentNodeImpl() {
      return parent;
   }

   DDocument getOwnerDocumentImpl() {
      return doc;
   }

   DNode getFirstChildImpl() {
      return first;
   }

   DNode getLastChildImpl() {
      return last;
   }

   DNode getPreviousSiblingImpl() {
      return prev;
   }

   /**
    * Links newChild after the current last child without checking where it came from; the public
    * callers detach it from any old parent before calling this.
    */
   DNode appendChildImpl(DNode newChild) {
      if (last == null) {
         first = newChild;
         last = first;
         newChild.next = null;
         newChild.prev = null;
      }
      else {
         last.next = newChild;
         newChild.prev = last;
         last = newChild;
      }
      newChild.setParent(this);
      // Any change in this counter makes each DNodeList over the document rebuild on its next
      // read.
      doc.mutation++;
      newChild.registerScripterListeners(doc.scriptListener);
      return newChild;
   }

// *************************** org.w3c.dom.Node  *************************** //
   public String getNodeName() {
      return null;
   }

   public String getNodeValue() {
      return null;
   }

   public void setNodeValue(String s) {
   }

   public short getNodeType() {
      return 0;
   }

   public org.w3c.dom.Node getParentNode() {
      return parent;
   }

   public org.w3c.dom.NodeList getChildNodes() {
      return new CNodeList();
   }

   public org.w3c.dom.Node getFirstChild() {
      return first;
   }

   public org.w3c.dom.Node getLastChild() {
      return last;
   }

   public org.w3c.dom.Node getPreviousSibling() {
      return prev;
   }

   public org.w3c.dom.Node getNextSibling() {
      return next;
   }

   public org.w3c.dom.NamedNodeMap getAttributes() {
      return null;
   }

   public org.w3c.dom.Document getOwnerDocument() {
      return doc;
   }

   /**
    * Bad input is rejected by returning null rather than throwing: a non-DNode, a node from
    * another document, or a reference node that is not a child of this node. A null reference node
    * appends at the end.
    */
   public org.w3c.dom.Node insertBefore(org.w3c.dom.Node node1, org.w3c.dom.Node node2) {
      if (!(node1 instanceof DNode)) return null;
      if (node2 != null && !(node2 instanceof DNode)) return null;
      DNode newChild = (DNode) node1;
      DNode refChild = (DNode) node2;
      if (newChild.doc != doc) return null;
      if (refChild != null) {
         if (refChild.doc != doc) return null;
         if (refChild.parent != this) return null;
      }
      // Detaching before relinking also covers moving a node that is already a child of this one,
      // so it is never linked twice.
      if (newChild.parent != null) {
         newChild.parent.removeChild(newChild);
      }
      if (refChild != null) {
         // last is left alone on this path because refChild stays after the new node.
         newChild.next = refChild;
         newChild.prev = refChild.prev;
         if (refChild.prev != null)
            refChild.prev.next = newChild;
         refChild.prev = newChild;
         newChild.parent = this;
         if (first == refChild) first = newChild;
         newChild.registerScripterListeners(doc.scriptListener);
      }
      else {
         appendChildImpl(newChild);
      }
      doc.mutation++;
      return newChild;
   }

   /**
    * newChild takes oldChild's place in the sibling chain, and the method returns newChild; null
    * is returned on the same kinds of bad input as insertBefore.
    */
   public org.w3c.dom.Node replaceChild(org.w3c.dom.Node node1, org.w3c.dom.Node node2) {
      if (!(node1 instanceof DNode)) return null;
      if (!(node2 instanceof DNode)) return null;
      DNode newChild = (DNode) node1;
      DNode oldChild = (DNode) node2;
      if (newChild.doc != doc) return null;
      if (oldChild.doc != doc) return null;
      if (oldChild.parent != this) return null;
      // Removal happens before oldChild's links are read, so when newChild is oldChild's own
      // sibling the values copied below already skip it.
      if (newChild.parent != null) {
         newChild.parent.removeChild(newChild);
      }
      newChild.next = oldChild.next;
      newChild.prev = oldChild.prev;
      if (newChild.prev != null)
         newChild.prev.next = newChild;
      if (newChild.next != null)
         newChild.next.prev = newChild;
      if (first == oldChild) first = newChild;
      if (last == oldChild) last = newChild;
      newChild.setParent(this);
      // oldChild is fully unlinked so it can be inserted elsewhere later.
      oldChild.next = null;
      oldChild.prev = null;
      oldChild.setParent(null);
      doc.mutation++;
      newChild.registerScripterListeners(doc.scriptListener);
      return newChild;
   }

   public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild1) {
      if (!(oldChild1 instanceof DNode)) return null;
      DNode oldChild = (DNode) oldChild1;
      if (oldChild.doc != doc) return null;
      if (oldChild.parent != this) return null;
      // first and last are fixed from oldChild's own links before those links are cleared below.
      if (oldChild == last) last = oldChild.prev;
      if (oldChild.prev != null)
         oldChild.prev.next = oldChild.next;
      if (oldChild == first) first = oldChild.next;
      if (oldChild.next != null)
         oldChild.next.prev = oldChild.prev;
      oldChild.prev = null;
      oldChild.next = null;
      oldChild.setParent(null);
      doc.mutation++;
      return oldChild;
   }

   /**
    * A node that is not a DNode causes a ClassCastException here, unlike insertBefore. A node
    * that is in a tree is removed from there first. The counter is bumped a second time on top of
    * the one in appendChildImpl. Readers only compare it for inequality, so this is harmless.
    */
   public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) {
      if (((DNode) newChild).parent != null)
         ((DNode) newChild).parent.removeChild(newChild);
      DNode retval = appendChildImpl((DNode) newChild);
      doc.mutation++;
      return retval;
   }

   public boolean hasChildNodes() {
      if (first == null) return false;
      else return true;
   }

   public org.w3c.dom.Node cloneNode(boolean deep) {
      return null;
   }

/* ******** ice.storm.DynamicObject  ******** */

   public Object getDynamicValue(String key, Object args) {
      // Only values stored through setDynamicValue are returned; args is ignored.
      if (valueCache != null)
         return valueCache.get(key);
      return null;
   }

   /**
    * For a key such as "onclick" the part after "on" becomes the event type, here "click", and the
    * document's script listener is added as a non-capturing listener; nothing is registered when
    * that listener is null. In every case the value is then stored, or removed when it is null,
    * and true is returned.
    */
   public boolean setDynamicValue(String key, Object args, Object value) {
      // The length test keeps a bare "on" key from producing an empty event type.
      if (key.length() > 2 && key.charAt(0) == 'o' && key.charAt(1) == 'n' && doc.scriptListener != null) {
         String type = key.substring(2);
         // handlers without a DOM event of their own are mapped onto one

         if (type.equals("help"))             type = "keydown";
         else if (type.equals("contextmenu")) type = "click";

         addEventListener(type, doc.scriptListener, false);
         // With a null value on an element, null is also passed to setAttribute for the same key.
         if (value == null && this instanceof DElement)
            ((DElement) this).setAttribute(key, null);
      }

      if (valueCache == null) valueCache = new Hashtable();

      if (value == null)
         valueCache.remove(key);
      else
         valueCache.put(key, value);

      return true;
   }

   public boolean hasDynamicValue(String key, Object args) {
      return valueCache != null && valueCache.containsKey(key);
   }

// *************************** org.w3c.dom.events.EventTarget  *************************** //
   public void addEventListener(String eventType, org.w3c.dom.events.EventListener listener, boolean useCapture) {
      // Listeners live in the document's dispatcher, keyed by this node, and not in the node
      // itself.
      doc.dispatcher.addEventListener(this, eventType, listener, useCapture);
   }

   public void removeEventListener(String eventType, org.w3c.dom.events.EventListener listener, boolean useCapture) {
      doc.dispatcher.removeEventListener(this, eventType, listener, useCapture);
   }

   public boolean dispatchEvent(org.w3c.dom.events.Event nevt) {
      if (!(nevt instanceof DOMEvent)) return false;
      DOMEvent evt = (DOMEvent) nevt;
      evt.target = this;
      doc.processEvent(evt);
      // Returns false when a listener cancelled the default action. The target is overwritten on
      // every dispatch.
      return !evt.isDefaultCancelled();
   }

   /**
    * The new text node is created first, then children are removed one at a time through
    * removeChild, each bumping the mutation counter, before the single text node is appended.
    */
   public void setInnerText(String text) {
      DTextNode textNode = (DTextNode) doc.createTextNode(text);
      while (first != null) {
         DNode e = first;
         removeChild(e);
      }
      appendChild(textNode);
   }

   /**
    * Nothing happens when this node has no parent; otherwise the parent swaps this node for a new
    * text node, which leaves this node detached.
    */
   public void setOuterText(String text) {
      if (parent != null) {
         DTextNode textNode = (DTextNode) doc.createTextNode(text);
         parent.replaceChild(textNode, this);
      }
   }

   public String getOuterText() {
      return getInnerText();
   }

   /**
    * Concatenates the data of every text node in the subtree, depth first in document order.
    * Example: an element with text "a" followed by a child element holding text "c" gives "ac".
    */
   public String getInnerText() {
      StringBuffer sb = new StringBuffer();
      inner_text_r(this, sb);
      return sb.toString();
   }

   /**
    * Recursion depth equals the depth of the subtree.
    */
   protected final void inner_text_r(DNode n, StringBuffer b) {
      if (n instanceof DTextNode)
         b.append(((DTextNode) n).getData());
      DNode child = n.first;
      while (child != null) {
         inner_text_r(child, b);
         child = child.next;
      }
   }

   public DAllList getAll() {
      return new DAllList(this);
   }

   /**
    * Adjacent text children are merged pairwise into a new text node, and other children are
    * normalized recursively. Example: text nodes "a", "b", "c" first become "ab", "c", and since
    * the loop stays on the merged node, they then become "abc".
    */
   public void normalize() {
      DNode e = first;
      while (e != null) {
         if (!(e instanceof DTextNode)) {
            e.normalize();
         }
         else {
            if (e.next instanceof DTextNode) {
               Text copy = doc.createTextNode(((DTextNode) e).getData() + ((DTextNode) e.next).getData());
               removeChild(e.next);
               // replaceChild returns null only on rejected input; then e is still in the list and
               // the walk simply moves on.
               DNode merged = (DNode) replaceChild(copy, e);
               // check the merged node again so runs of text nodes collapse
               if (merged != null) {
                  e = merged;
                  continue;
               }
            }
         }
         e = e.next;
      }
   }

   public boolean supports(String feature, String version) {
      // The answer comes from the shared DOM instance, so it is the same for every node.
      return DOM.getInstance().hasFeature(feature, version);
   }

   public String getNamespaceURI() {
      return null;
   }

   public String getPrefix() {
      return null;
   }

   public void setPrefix(String prefix) {
   }

   public String getLocalName() {
      return null;
   }

   // DOM Level 3 members, and Level 2 ones under their final names
   public boolean isSupported(String feature, String version) {
      return supports(feature, version);
   }

   public boolean hasAttributes() {
      // Always false at this level, since getAttributes returns null here.
      return getAttributes() != null && getAttributes().getLength() > 0;
   }

   public String getBaseURI() {
      return null;
   }

   public short compareDocumentPosition(Node other) {
      return 0;
   }

   public String getTextContent() {
      // Text content is the inner text both ways, so setting it replaces all children with one
      // text node, even for an empty string.
      return getInnerText();
   }

   public void setTextContent(String textContent) {
      setInnerText(textContent);
   }

   public boolean isSameNode(Node other) {
      return this == other;
   }

   public String lookupPrefix(String namespaceURI) {
      return null;
   }

   public boolean isDefaultNamespace(String namespaceURI) {
      return false;
   }

   public String lookupNamespaceURI(String prefix) {
      return null;
   }

   public boolean isEqualNode(Node arg) {
      return false;
   }

   public Object getFeature(String feature, String version) {
      return null;
   }

   public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) {
      return null;
   }

   public Object getUserData(String key) {
      return null;
   }
}
