package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/** 
 *  The document's event dispatcher
 */ 
class MyDispatcher {

    private DDocument doc;
    private EventListener defaultListener;


    MyDispatcher(DDocument d) {
	doc = d;
    }


    void setDefaultListener(EventListener listener) {
	defaultListener = listener;
    }


    /** Drops the document's own listeners; the nodes of the old tree go with their listeners. */
    void clear() {
	doc.eventListeners = null;
	doc.eventCapturers = null;
    }


    /**
     * Each per-type array keeps its listeners packed at the front, and the first null ends the
     * list. Dispatch and removal both rely on this.
     */
    private final void appendListener(EventListener[][] list, int typeId, 
				       EventListener listener) {
	// first, search the list and don't install the same listener twice
	EventListener[] lsl = list[typeId];
	if (lsl == null || lsl.length == 0) {
	    lsl = new EventListener[1];
	    list[typeId] = lsl;
	}
	int i;
	// Listeners are compared by identity, so a distinct but equal listener object is still added.
	for (i = 0; i < lsl.length; i++) if (lsl[i] == listener) return;
	for (i = 0; i < lsl.length && lsl[i] != null; i++);
        // The list was full, make it bigger
	if (i >= lsl.length) {
	    EventListener[] copy = lsl;
	    // A full array doubles in size. A full array of 4 becomes 8, and the new listener goes at
	    // index 4.
	    lsl = new EventListener[copy.length * 2];
	    System.arraycopy(copy, 0, lsl, 0, copy.length);
	    list[typeId] = lsl;
	}
	lsl[i] = listener;
    }


    private final boolean removeListener(EventListener[][] list, int typeId, 
					 EventListener listener) {
	// search the list for the listener and stop the search
	EventListener[] lsl = list[typeId];
	if (lsl != null && lsl.length > 0) {
	    int i;
	    for (i = 0; i < lsl.length; i++)
		if (lsl[i] == listener) break;
	    // Remove the listener by shifting the rest of the listners in front
	    if (i < lsl.length) {
		int j;
		// Shifting the later entries left closes the gap, so the listeners stay packed with no
		// null between them.
		for (j = i+1; j < lsl.length && lsl[j] != null; j++)
		    lsl[j-1] = lsl[j];
		if (j-1 < lsl.length) lsl[j-1] = null;
	    }
	}

	// search the whole list and check if still has a listener
	for (int i = 0; i < list.length; i++) {
	    if (list[i] != null && list[i][0] != null) 
		return false;
	}
	return true;
    }


    /**
     * Register an event listener.
     */
    void addEventListener(DNode doe, String type, EventListener listener, 
			  boolean useCapture)
    {
	int typeId = DOMEvent.mapEventTypeToId(type);
	if (typeId < 0) return;

	if (useCapture) {
	    EventListener[][] list = doe.eventCapturers;
	    if (list == null) {
		// There is one slot per event type id, so ids from NUM_EVENTS upward would index out of
		// bounds.
		list = new EventListener[DOMEvent.NUM_EVENTS][];
		doe.eventCapturers = list;
	    }
	    appendListener(list, typeId, listener);
	} else {
	    EventListener[][] list = doe.eventListeners;
	    if (list == null) {
		list = new EventListener[DOMEvent.NUM_EVENTS][];
		doe.eventListeners = list;
	    }
	    appendListener(list, typeId, listener);
	}
    }

    /**
     * Unregister an event listener.
     */
    void removeEventListener(DNode doe,
			     String type, 
			     EventListener listener, 
			     boolean useCapture)
    {
	int typeId = DOMEvent.mapEventTypeToId(type);
	if (typeId < 0) return;

	if (useCapture) {
	    EventListener[][] list = doe.eventCapturers;
	    if (list == null) return;
	    if (removeListener(list, typeId, listener)) {
		doe.eventCapturers = null;
	    }
	} else {
	    EventListener[][] list = doe.eventListeners;
	    if (list == null) return;
	    if (removeListener(list, typeId, listener)) {
		doe.eventListeners = null;
	    }
	}
    }

    /*
     * Process the event received with respect on the event listeners
     */
    void processEvent(DOMEvent evt)
    {
        EventListener[][] list;
	DNode tnode = evt.target;

	DNode focusing_target = null;

	if (tnode != null) {
	    // The capture phase runs first, from the root down to the target's parent. Bubbling then
	    // starts at the target itself.
	    evt.setEventPhase(DOMEvent.CAPTURING_PHASE);
	    capture_r(tnode.parent, evt);
	}

	while (tnode != null) {
	    list = tnode.eventListeners;
	    // process the target node's event listeners
	    if (!evt.cancel && list != null) {
		EventListener[] tlist = list[evt.typeId];
		// process listeners only if some registered
		if (tlist != null) {
		    evt.currentNode = tnode;
		    for (int i = 0; i < tlist.length; i++) {
			if (tlist[i] == null) break;
			tlist[i].handleEvent(evt);
		    }
		}
	    }
	    // A load event reaches only the target's own listeners and never bubbles to ancestors.
	    if (evt.typeId == DOMEvent.LOAD) {
	       break;
	    }
	    // Only the first node passed with name id 1 or 55 is kept. The default listener runs only
	    // if such a node was found.
	    if (focusing_target == null && 
		( (tnode.getNameId() == 1) || (tnode.getNameId() == 55) )) {
		focusing_target = tnode;
		// special case: user clicks a usemap, map the event to the img
		if (tnode.getNameId() == 55 && evt.nodeAfterMap != null) 
		    tnode = evt.nodeAfterMap;
		else tnode = tnode.parent;
	    } else tnode = tnode.parent;
	}

	// DEFAULT_ACTION_PHASE marks the default-listener call, which is kept apart from the capture
	// phase.
	if (!evt.cancelDefault && defaultListener != null && focusing_target != null) {
	    evt.eventPhase = DOMEvent.DEFAULT_ACTION_PHASE;
	    evt.currentNode = focusing_target;
	    defaultListener.handleEvent(evt);
	}

    }

    /*
     * Capture the event down to the target node (scanning all
     * ancestors of the target)
     */
    private final void capture_r(DNode tnode, DOMEvent evt) {
        EventListener[][] list;
	// The recursion reaches the root before running anything, so outer capturers run before inner
	// ones.
	if (tnode == null) return;

	// special case: user clicks a usemap, map the event to the img
	if (tnode.getNameId() == 55 && evt.nodeAfterMap != null) 
	    capture_r(evt.nodeAfterMap, evt);
	else capture_r(tnode.parent, evt);

	// This is checked after the recursion, so a cancel from an outer capturer skips the inner
	// capturers.
	if (evt.cancel) return;

	// process the target node's capture listeners
	list = tnode.eventCapturers;
	if (list != null) {
	    EventListener[] tlist = list[evt.typeId];
	    // process listeners only if some registered
	    if (tlist != null) {
		evt.currentNode = tnode;
		for (int i = 0; i < tlist.length; i++) {
		    if (tlist[i] == null) break;
		    tlist[i].handleEvent(evt);
		}
	    }
	}
    }



}
