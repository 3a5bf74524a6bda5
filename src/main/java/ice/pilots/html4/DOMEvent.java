/*
 * Implements a DOM event whose type is an int id that indexes a fixed table of names, so events
 * can be built from either a name or one of the constants. The dispatch code in this package sets
 * the target, current node and phase through the package-private setters. stopPropagation and
 * setCancelBubble share one cancel flag. preventDefault sets a separate flag that the
 * default-action code reads through isDefaultCancelled. The position fields and extra node field
 * are only held here for code elsewhere in the package.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class DOMEvent implements Event {

    /**
     * The value 10 lies outside the three standard DOM Level 2 phases (capturing 1, at-target 2,
     * bubbling 3), so this phase cannot be mistaken for any of them.
     */
    public static final short DEFAULT_ACTION_PHASE = 10;

    /**
     * Each id is an index into event_types, so a new constant needs a name at the same position in
     * that table.
     */
    public static final int CLICK = 1;
    public static final int DBLCLICK = 2;
    public static final int MOUSEDOWN = 3;
    public static final int MOUSEUP = 4;
    public static final int MOUSEOVER = 5;
    public static final int MOUSEMOVE = 6;
    public static final int MOUSEOUT = 7;

    public static final int KEYPRESS = 8;
    public static final int KEYDOWN = 9;
    public static final int KEYUP = 10;

    public static final int RESIZE = 11;
    public static final int SCROLL = 12;

    public static final int LOAD = 13;
    public static final int UNLOAD = 14;
    public static final int ABORT = 15;
    public static final int ERROR = 16;

    public static final int SELECT = 17;
    public static final int CHANGE = 18;
    public static final int SUBMIT = 19;
    public static final int RESET = 20;

    public static final int FOCUS = 21;
    public static final int BLUR = 22;

    public static final int ATTR_MODIFIED = 23;

    public static final int VIEW_CHANGE = 24; // positions of elements have changed

    public static final int HELP = 25;

    public static final int CONTEXTMENU = 26;

    /**
     * Equals the length of event_types including the empty slot 0, so it can size a table indexed
     * by type id.
     */
    public static final int NUM_EVENTS = 27;

    /**
     * The order must match the constants above. Slot 0 is left empty so that real ids start at 1.
     */
    private static final String[] event_types = {
            "", "click", "dblclick",
            "mousedown", "mouseup", "mouseover", "mousemove", "mouseout",
            "keypress", "keydown", "keyup",
            "resize", "scroll",
            "load", "unload", "abort", "error",
            "select", "change", "submit", "reset",
            "focus", "blur",
            "attrModified",
            "viewChange",
            "help", "contextmenu"
    };

    /**
     * An unknown name leaves -1 here, so callers need a known name before getType or toString is
     * called.
     */
    int typeId;
    DNode target;
    DNode currentNode;
    DNode nodeAfterMap;
    short eventPhase;

    /**
     * Set by both stopPropagation and setCancelBubble, and read back by getCancelBubble.
     */
    boolean cancel = false;
    protected boolean cancelDefault = false;
    protected boolean canBubble = false;
    protected boolean cancelable = false;

    int posX, posY;

    DOMEvent(String type) {
        this(mapEventTypeToId(type));
    }

    /**
     * The search starts at 1, so the empty slot never matches; for example "click" gives 1, while
     * "" or "foo" give -1.
     */
    static int mapEventTypeToId(String type) {
        for (int i = 1; i < event_types.length; i++) {
            if (type.equals(event_types[i])) return i;
        }
        return -1;
    }

    DOMEvent(int typeId) {
        this.typeId = typeId;
    }

    DOMEvent(int typeId, Node target) {
        this.typeId = typeId;
        // The target must be a DNode, otherwise the cast throws ClassCastException.
        this.target = (DNode) target;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getType() {
        return event_types[typeId];
    }

    public EventTarget getTarget() {
        return target;
    }

    public Node getCurrentNode() {
        return currentNode;
    }

    public short getEventPhase() {
        return eventPhase;
    }

    public boolean getBubbles() {
        return canBubble;
    }

    public boolean getCancelable() {
        return cancelable;
    }

    public void stopPropagation() {
        cancel = true;
    }

    public void preventDefault() {
        cancelDefault = true;
    }

    /**
     * Only the type and the two flags are reset; cancel flags from an earlier dispatch stay as
     * they were.
     */
    public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg) {
        typeId = mapEventTypeToId(eventTypeArg);
        canBubble = canBubbleArg;
        cancelable = cancelableArg;
    }

    void setTarget(DNode target) {
        this.target = target;
    }

    void setCurrentNode(Node currentNode) {
        this.currentNode = (DNode) currentNode;
    }

    void setEventPhase(short eventPhase) {
        this.eventPhase = eventPhase;
    }

    public boolean isDefaultCancelled() {
        return cancelDefault;
    }

    public long getTimeStamp() {
        // The time is read on each call rather than stored at creation, so two calls can return
        // different values.
        return System.currentTimeMillis();
    }

    public String toString() {
        return new StringBuffer().append("[event ").append(getType()).append("]").toString();
    }

    /**
     * Climbs from the target until it reaches an element, so a text-node target yields its
     * enclosing element. The result is null if no element is found.
     */
    public DNode getSrcElement() {
        DNode n = target;
        while (n != null && ((n instanceof DElement) == false)) {
            n = n.getParentNodeImpl();
        }
        return n;
    }

    /**
     * Both this and getFromElement return the target itself.
     */
    public DNode getToElement() {
        return target;
    }

    public DNode getFromElement() {
        return target;
    }

    public void setCancelBubble(boolean c) {
        cancel = c;
    }

    public boolean getCancelBubble() {
        return cancel;
    }

    // DOM Level 2 Events member under its final name
    public EventTarget getCurrentTarget() {
        // Returns the same node as getCurrentNode.
        return currentNode;
    }
}
