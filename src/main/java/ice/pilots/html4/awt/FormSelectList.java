/*
 * Shows a multi-row HTML select as an AWT List and keeps list and element in step both ways. It
 * uses multiple-selection mode when the element carries a multiple attribute. Options are copied
 * in the constructor, and selections made by the user travel through itemStateChanged to the
 * element. Element changes arrive in handleEvent from the four DOM event types it subscribes to.
 * Size is measured after the peer exists and cached, and the layout box is told to reflow when a
 * label change resizes the list.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Abstraction of an HTML "select" element when rendered as a List,
 * which is used when the DSelectElement has size greater than 1.
 *
 * @see List
 * @see DSelectElement
 * @see FormSelectChoice
 * @see ObjectPainter
 * @see ItemListener
 */
class FormSelectList extends List
    implements ObjectPainter, ItemListener, EventListener, Movable
{

    private DSelectElement sel;
    private ObjectBox box;
    private int w, h;

    /**
     * Creates a FormSelectList to represent
     * the "select" element <var>e</var>.
     * @param e a DSelectElement.
     * It should be the case that its size attribute is greater than 1.
     * @param size Value of the "select" element's size attribute.
     */
    FormSelectList(DElement e, int size) {
	// The size attribute becomes the number of visible rows.
	super(size);
	// Presence of the attribute alone enables multiple mode, whatever its value.
	if (e.getAttribute("multiple") != null)
	    setMultipleMode(true);
	sel = (DSelectElement) e;
	// Walks the options until item returns null; each label falls back to the option text, then to
	// an empty string.
	for (int i = 0 ;; i++) {
	    DOptionElement item = (DOptionElement) sel.item(i);
	    if (item == null)
		break;
	    String s = item.getLabel();
	    if (s == null)
	    	s = item.getText();
	    if (s == null)
		s = "";
	    add(s);
	    // When no option is default-selected, nothing is selected. In multiple mode every
	    // default-selected option stays selected.
	    if (item.getDefaultSelected())
		select(getItemCount()-1);
	}
	setEnabled(!sel.getDisabled());
	addItemListener(this);
	sel.addEventListener("focus", this, false);
	sel.addEventListener("blur", this, false);
	sel.addEventListener("attrModified", this, false);
	sel.addEventListener("viewChange", this, false);
    }

    private void checkAttributes() {
	setEnabled(!sel.getDisabled());
    }

    public void itemStateChanged(ItemEvent e) {
	// List item events carry the row index as an Integer, and anything else is ignored. The index
	// goes to the element for selection and deselection alike, because the event's state change is
	// never read.
	if (!(e.getItem() instanceof Integer))
	    return;
	int i = ((Integer) e.getItem()).intValue();
	sel.setSelectedIndex(i, true);
    }

    public void handleEvent(Event evt) {
	if (evt.getType().equals("viewChange")) {
	    for (int i = 0 ; i < sel.getLength() ; i++) {
		DOptionElement option = (DOptionElement) sel.item(i);
		// Only rows whose state differs from their option are touched. Options that already agree
		// cause no select or deselect call.
		if (option.getSelected() != isIndexSelected(i))
		    if (option.getSelected())
			select(i);
		    else
			deselect(i);
	    }
	} else if (evt.getType().equals("attrModified")) {
	    setEnabled(!sel.getDisabled());
	    for (int i = 0 ; i < sel.getLength() ; i++)
		if (sel.item(i) == evt.getTarget()) {
		    String label = ((DOptionElement) sel.item(i)).getLabel();
		    // replaceItem swaps the text in place; then the size is re-measured and cached, and
		    // the box is invalidated and asked to reflow.
		    if (label != null && !getItem(i).equals(label)) {
			replaceItem(label, i);

			Dimension d = this.getPreferredSize();
			w = d.width;
			h = d.height;
			setSize(w,h);

			box.invalidate();
			box.reqReflow();
		    }
		    break;
		}
	} else if (evt.getType().equals("focus")) {
	    requestFocus();
	} else if (evt.getType().equals("blur")) {
	    // On blur, focus is handed to the parent container.
	    getParent().requestFocus();
	}
    }

    public void dispose() {
	sel.removeEventListener("focus", this, false);
	sel.removeEventListener("blur", this, false);
	sel.removeEventListener("attrModified", this, false);
	sel.removeEventListener("viewChange", this, false);
	Container p = getParent();
	if (p != null)
	    p.remove(this);
    }

    public void setBox(ObjectBox box) {
	this.box = box;
    }

    public ObjectBox getBox() {
	return box;
    }

    public int getWidth() {
	return w;
    }

    public int getHeight() {
	return h;
    }

    public void addNotify() {
	super.addNotify();
	// Preferred size depends on the native peer, so it is read only after super.addNotify.
	Dimension d = this.getPreferredSize();
	w = d.width;
	h = d.height;
	setSize(w, h);
    }

    public void draw(Graphics g) {
	if (isVisible())
	    return;
	g.setColor(Color.lightGray);
	g.drawRect(0, 0, w-1, h-1);
    }

    public void syncLocation(int xoff, int yoff) {
	super.doLayout();
	if (box != null) {
	    Point p = new Point(0, 0);
	    box.findAbsolutePosition(p);
            // The box's absolute position, less the scroll offsets, gives the location inside the
            // panel.
            setLocation(p.x - xoff, p.y - yoff);
	}
    }
    
}
