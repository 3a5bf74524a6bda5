package ice.pilots.html4;

import java.util.Hashtable;

/**
 * A span between two (container, offset) points. pathStart and pathEnd are used as sets, with key
 * equal to value, of the nodes from each container up to the common ancestor.
 */
public class DRange {

    DDocument doc;

    DNode commonAncestorContainer;
    DNode startContainer;
    DNode endContainer;
    int startOffset;
    int endOffset;

    private Hashtable pathStart = new Hashtable();
    private Hashtable pathEnd = new Hashtable();

    protected DRange(DDocument doc) {
        this.doc = doc;
    }

    /**
     * Only the references and paths are cleared; the offsets keep their old values.
     */
    public void empty() {
        commonAncestorContainer = null;
        endContainer = null;
        startContainer = null;
        pathStart.clear();
        pathEnd.clear();
    }

    void setStart(DNode refNode, int offset) {
        startContainer = refNode;
        startOffset = offset;
        // Every change of an endpoint recomputes the ancestor and paths, which may swap start and
        // end.
        findCommon();
    }

    void setEnd(DNode refNode, int offset) {
        endContainer = refNode;
        endOffset = offset;
        findCommon();
    }

    void setRange(DNode startContainer, int startOffset, DNode endContainer, int endOffset) {
        this.startContainer = startContainer;
        this.startOffset = startOffset;
        this.endContainer = endContainer;
        this.endOffset = endOffset;
        findCommon();
    }

    DNode getCommonAncestor() {
        return commonAncestorContainer;
    }

    public String toString() {
        if (startContainer == null || endContainer == null || commonAncestorContainer == null) {
            return null;
        }
        if (startContainer == endContainer) {
            if (startContainer instanceof DTextNode) {    // case of selection within text node
                DTextNode dt = (DTextNode) startContainer;
                // recordPaths swaps reversed offsets within one text node, so the length is not
                // negative. For example, start 7 and end 3 become 3 and 7, which gives 4 chars.
                return new String(dt.text, startOffset, endOffset - startOffset);
            }
            return null;
        }
        StringBuffer value = new StringBuffer();
        // Skip the common ancestor's children until one on the start path, unless the start is the
        // ancestor itself, then append siblings up to and including the one on the end path.
        DNode n = commonAncestorContainer.first;
        while (n != null && startContainer != commonAncestorContainer && pathStart.get(n) == null) {
            n = n.next;
        }
        if (n != null) {
            while (n != null) {
                addToStringBuffer_r(n, value);
                if (pathEnd.get(n) != null) break;  // break if reached end of range
                n = n.next;
            }
        }
        if (value.length() == 0) {
            return null;
        }
        return value.toString();
    }

    private final void addToStringBuffer_r(DNode ni, StringBuffer sb) {
        if (ni == null) return;
        if (ni instanceof DTextNode) {
            DTextNode dt = (DTextNode) ni;
            if (ni == startContainer) {
                // Text from startOffset to the end. For example, a length of 10 and an offset of 4
                // append 6 chars.
                sb.append(dt.text, startOffset, dt.getLength() - startOffset);
                return;
            }
            if (ni == endContainer) {
                sb.append(dt.text, 0, endOffset);
                return;
            }
            sb.append(dt.text);
            return;
        }
        DNode n = ni.first;
        // On the start branch, children before the start path are skipped and all later ones are
        // included.
        if (pathStart.get(ni) != null) {       // continue to the start
            while (n != null && pathStart.get(n) == null) {
                n = n.next;
            }
            while (n != null) {
                addToStringBuffer_r(n, sb);
                n = n.next;
            }
            return;
        }
        // On the end branch, children are included up to and including the one on the end path.
        if (pathEnd.get(ni) != null) {         // continue incl to the end
            while (n != null) {
                addToStringBuffer_r(n, sb);
                if (pathEnd.get(n) != null) break;  // break if reached end of range
                n = n.next;
            }
            return;
        }
        while (n != null) {                  // incl all children
            addToStringBuffer_r(n, sb);
            n = n.next;
        }
    }

    /**
     * For each node from the start upward, climb from the end. The first match is the lowest
     * common ancestor. If the endpoints share no ancestor it stays null, and the paths stay empty.
     */
    private final void findCommon() {
        pathStart.clear();
        pathEnd.clear();
        commonAncestorContainer = null;
        DNode n1 = startContainer;
        while (n1 != null) {
            DNode n2 = endContainer;
            while (n2 != null && n2 != n1) {
                n2 = n2.parent;
            }
            if (n2 == n1) {
                commonAncestorContainer = n2;
                break;
            }
            n1 = n1.parent;
        }
        recordPaths();
    }

    private final void recordPaths() {
        if (startContainer == null || endContainer == null || commonAncestorContainer == null) return;
        DNode firstNodeInStartPath = null;
        DNode firstNodeInEndPath = null;

        DNode ni = startContainer;
        // This put runs before the loop, so a container that is itself the common ancestor is
        // still recorded.
        pathStart.put(ni, ni);
        while (ni != commonAncestorContainer) {
            pathStart.put(ni, ni);
            firstNodeInStartPath = ni;
            ni = ni.parent;
        }
        ni = endContainer;
        pathEnd.put(ni, ni);
        while (ni != commonAncestorContainer) {
            pathEnd.put(ni, ni);
            firstNodeInEndPath = ni;
            ni = ni.parent;
        }
        if (firstNodeInStartPath == firstNodeInEndPath && startContainer != endContainer) {
            // if the start and end are before the common ancestor in separate branches, no need to swap
        } else {
            // test if we are swapped, i.e. end is before start.  quick test by traversal, on the assumption we are likely to be in the same parent
            DNode n = firstNodeInEndPath;
            // Reaching the start branch by walking forward from the end branch means the end comes
            // first.
            while (n != null && n != firstNodeInStartPath) {
                n = n.next;
            }
            // Same container with ordered offsets means the range is already in order.
            if (startContainer == endContainer && startOffset <= endOffset) {
                return;
            }
            // A start container that is an ancestor of the end has no start branch: that is no swap.
            if (n == firstNodeInStartPath && (n != null || startContainer == endContainer)) {
                // swap start and end
                DNode tn = startContainer;
                startContainer = endContainer;
                endContainer = tn;
                int to = startOffset;
                startOffset = endOffset;
                endOffset = to;
                // The path tables are swapped too, so each one stays matched with its container.
                Hashtable th = pathStart;
                pathStart = pathEnd;
                pathEnd = th;
            }
        }
    }

    /**
     * At each level, a start-path sibling before n or an end-path sibling after n puts n inside.
     * The mirror cases put it outside. An undecided walk to the ancestor gives false.
     */
    boolean isInside(DNode n) {
        if (n == startContainer || n == endContainer) return true;
        while (n != null && n != commonAncestorContainer) {
            DNode nn = n.prev;        // on the assumption we are likely to be in the same parent ...
            while (nn != null) {
                if (pathEnd.get(nn) != null) {
                    return false;
                }
                if (pathStart.get(nn) != null) {
                    return true;
                }
                nn = nn.prev;
            }
            nn = n.next;        // do same in opposite direction
            while (nn != null) {
                if (pathStart.get(nn) != null) {
                    return false;
                }
                if (pathEnd.get(nn) != null) {
                    return true;
                }
                nn = nn.next;
            }
            n = n.parent;
        }
        return false;
    }
}
