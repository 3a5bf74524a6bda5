/*
 * Shows a single-choice HTML select as an AWT Choice and keeps the two in step both ways. The
 * constructor copies each option's label into the Choice and subscribes to the element's focus,
 * blur, attrModified and viewChange events. A pick made by the user flows back through
 * itemStateChanged into the element, while DOM changes arrive through handleEvent. The box given
 * to setBox supplies the position for syncLocation and is asked to reflow when a label change
 * alters the control's size.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Abstraction of an HTML "select" element when rendered as a Choice,
 * which is a drop-down in some AWT implementations. A FormSelectChoice
 * is used when the value of the size attribute of the
 * DSelectElement is 1 or less.
 *
 * @see Choice
 * @see DSelectElement
 * @see FormSelectList
 * @see ObjectPainter
 * @see ItemListener
 */
class FormSelectChoice extends Choice
    implements ObjectPainter, ItemListener, EventListener, Movable
{

    private DSelectElement sel;
    private ObjectBox box;
    /**
     * Cached preferred size, set in addNotify and after a label change; getWidth and getHeight
     * report these rather than the component's current bounds.
     */
    private int w, h;

    /**
     * Creates a FormSelectChoice to represent
     * the "select" element <var>e</var>.
     * @param e a DSelectElement.
     * It should be the case that its size attribute is 1 or less.
     */
    FormSelectChoice(DElement e) {
	sel = (DSelectElement) e;
	boolean foundSelected = false;
	// Walks the options until item returns null, so the option count is never read first.
	for (int i = 0 ;; i++) {
	    DOptionElement item = (DOptionElement) sel.item(i);
	    if (item == null)
		break;
	    String s = item.getLabel();
	    // The label falls back to the option text and then to an empty string, so add never
	    // receives null.
	    if (s == null)
	    	s = item.getText();
	    if (s == null)
		s = "";
	    add(s);
	    // If several options are default-selected, the last one wins, since each select replaces
	    // the previous choice.
	    if (item.getDefaultSelected()){
		select(getItemCount()-1);
		foundSelected = true;
	    }
	}
	// With no default-selected option, the element's first option is marked selected so the DOM
	// agrees with what the Choice shows.
	if (!foundSelected)
	    sel.selectFirstOption();
	setEnabled(!sel.getDisabled());
	addItemListener(this);
	e.addEventListener("focus", this, false);
	e.addEventListener("blur", this, false);
	e.addEventListener("attrModified", this, false);
	e.addEventListener("viewChange", this, false);
    }

    private void checkAttributes() {
	setEnabled(!sel.getDisabled());
    }

    public void itemStateChanged(ItemEvent e) {
	// Copies the index now shown in the Choice into the element, passing true for every pick made
	// by the user.
	sel.setSelectedIndex(getSelectedIndex(), true);
    }

    public void handleEvent(Event evt) {
	if (evt.getType().equals("viewChange")) {
	    // A Choice holds one selection, so if several options report selected, the last of them
	    // ends up shown.
	    for (int i = 0 ; i < sel.getLength() ; i++)
		if (((DOptionElement) sel.item(i)).getSelected())
		    select(i);
	} else if (evt.getType().equals("attrModified")) {
	    setEnabled(!sel.getDisabled());
	    for (int i = 0 ; i < sel.getLength() ; i++)
		if (sel.item(i) == evt.getTarget()) {
		    String label = ((DOptionElement) sel.item(i)).getLabel();
		    // Only the option that fired the event is checked, and a null or unchanged label
		    // leaves the entry alone. Otherwise remove plus insert at the same index rewrites it,
		    // the new preferred size is cached, and the box reflows around it.
		    if (label != null && !getItem(i).equals(label)) {
			remove(i);
			insert(label, i);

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
	// Preferred size depends on the native peer, so it is read only after super.addNotify has
	// created it.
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
	    // p goes in as (0, 0) and its coordinates after the call, less the offsets, become the
	    // location; e.g. (120, 400) with yoff 300 places the control at (120, 100).
	    box.findAbsolutePosition(p);
	    setLocation(p.x - xoff, p.y - yoff);
	}
    }

}
