/*
 * Indexes every DElement in the subtree under a start node, in depth-first document order, and
 * keeps three lookup tables: one keyed by the attribute read as id, one by the attribute read as
 * name, and one keyed by either. Each table entry is a single element or, once a second distinct
 * element shares the key, a DFlatList. Every public lookup except tags and the DynamicObject flags
 * first compares the document's mutation counter with the one saved at the last build, and
 * rebuilds everything when they differ. Named lookups return a list for shared keys and a lone
 * node otherwise.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAllList
    extends Object
    implements DynamicObject
{
    /**
     * Root of the indexed subtree, itself included when it is an element; its doc.mutation is the
     * change counter checked before lookups.
     */
    private DNode startNode;
    /**
     * When true, record_r stores each element's position in indices into its sourceIndex.
     */
    private boolean writeSourceIndex = false;
    /**
     * Maps a value to one DElement, or to a DFlatList once a second distinct element has it; both
     * uses the same scheme keyed by either attribute.
     */
    private Hashtable names;
    private Hashtable ids;
    private Hashtable both;
    private Vector indices;
    /**
     * Counter value at the last build; any difference from the document's current value forces a
     * full rebuild.
     */
    private int mutation;
    
    DAllList(DNode start)
    {
        this(start, false);
    }
    
    DAllList(DNode start, boolean writeIndex)
    {
        startNode = start;
        writeSourceIndex = writeIndex;
        names = new Hashtable();
        ids = new Hashtable();
        both = new Hashtable();
        indices = new Vector();
        record();
    }
    
    /**
     * The counter is saved and all tables emptied before the walk, so elements removed since the
     * last build leave no stale entries.
     */
    private final void record()
    {
        mutation = startNode.doc.mutation;
        names.clear();
        ids.clear();
        both.clear();
        indices.removeAllElements();
        record_r(startNode);
    }
    
    private final void record_r(DNode node)
    {
        // Preorder: an element is added before its children, so indices is in document order; the
        // third element met gets sourceIndex 2.
        if (node instanceof DElement) {
            DElement de = (DElement)node;
            indices.addElement(de);
				if (writeSourceIndex)	// only set sourceIndex when asked for
					de.sourceIndex = indices.size()-1;

            String id = de.getAttribute(50);
            String nameAttr = de.getAttribute(63);
            if (id != null && ids.get(id) == null)
                ids.put(id, de);
            if (nameAttr != null)
                recordEntry(names, nameAttr, de);
            // When both attributes hold the same string the name is dropped, so the element is
            // entered once under that key in both.
            if ((id != null) && (nameAttr != null) && id.equals(nameAttr))
                nameAttr = null;
            if (id != null)
                recordEntry(both, id, de);
            if (nameAttr != null)
                recordEntry(both, nameAttr, de);
        }
        for (DNode child = node.getFirstChildImpl(); child != null; child = child.next)
            record_r(child);
    }
    
    /**
     * A first element is stored alone; a different second one turns the entry into a two-element
     * DFlatList; later elements are appended only if not already listed.
     */
    private final void recordEntry(Hashtable hash, String attr, DElement de)
    {
        Object val = hash.get(attr);
        
        if (val == null)
            hash.put(attr, de);
        else if (val instanceof DNode) {
            if (val != de) {
                DFlatList list = new DFlatList();
                list.append((DNode)val);
                list.append(de);
                hash.put(attr, list);
            }
        } else if (val instanceof DFlatList) {
            DFlatList list = (DFlatList)val;
            if (list.indexOf(de) < 0)
                list.append(de);
        }
    }
    
    /**
     * A key held by a single element is returned whatever the index is.
     */
    public Object item(String name, int index)
    {
        // For a shared key the list is indexed; if that gives null, or the key holds a single
        // element, namedItem supplies the lone element or the first in the list.
        if (startNode.doc.mutation != mutation)
            record();
        Node item = null;
        NodeList list = namedItems(name);
        if (list != null)
            item = list.item(index);
        if (item == null)
            item = namedItem(name);
        return item;
    }
    
    public Object item(String name)
    {
        if (startNode.doc.mutation != mutation)
            record();
        Object o = namedItems(name);
        if (o == null)
            o = namedItem(name);
        return o;
    }
    public Node item(int index)
    {
        if (startNode.doc.mutation != mutation)
            record();
        // Vector.elementAt throws for an index outside 0 to getLength()-1 rather than returning
        // null.
        return (Node)indices.elementAt(index);
    }
    public int getLength()
    {
        if (startNode.doc.mutation != mutation)
            record();
        return indices.size();
    }
    public Node namedItem(String id)
    {
        if (startNode.doc.mutation != mutation)
            record();
        // A shared key yields only its first element, the earliest in document order.
        Object o = both.get(id);
        if (o instanceof DFlatList)
            o = ((DFlatList)o).item(0);
        return (Node)o;
    }
    /**
     * Does not check the mutation counter itself, so callers refresh first; returns null for a key
     * held by a single element.
     */
    private NodeList namedItems(String name)
    {
        Object o = both.get(name);
        NodeList list = null;
        if (o != null && o instanceof DFlatList)
            list = (NodeList)o;
        return list;
    }
    
    // extension
    public DNodeList tags(String tag)
    {
        // Builds a new DNodeList on each call without using the cached index.
        return new DNodeList(startNode, tag);
    }
    
    // extension for document.getElementsByName()
    NodeList getElementsByName(String name)
    {
        if (startNode.doc.mutation != mutation)
            record();
        Object o = names.get(name);
        if (o == null)
            return null;
        else if (o instanceof DFlatList) {
            
            // The table's own list is returned, so the caller sees the same object the index
            // holds.
            return (NodeList)o;
        } else {
            // A single match is wrapped in a fresh one-element list so callers always get a
            // NodeList.
            DFlatList list = new DFlatList();
            list.append((DNode)o);
            return list;
        }
    }
    
    // extension for document.getElementById()
    Element getElementById(String id)
    {
        if (startNode.doc.mutation != mutation)
            record();
        // ids keeps the first element in document order for a repeated id, as namedItem does.
        return (Element)ids.get(id);
    }

    // DynamicObject interface
    public Object getDynamicValue(String name, Object hint)
    {
        if (startNode.doc.mutation != mutation)
            record();
        // Same result as item(String): a list for a shared key, else the lone element or null.
        Object o = namedItems(name);
        if (o == null)
            o = namedItem(name);
        return o;
    }

    public boolean hasDynamicValue(String name, Object hint)
    {
        // Reports no dynamic values for any name, and setDynamicValue below accepts no writes.
        return false;
    }

    public boolean setDynamicValue(String name, Object value, Object hint)
    {
        return false;
    }
}
