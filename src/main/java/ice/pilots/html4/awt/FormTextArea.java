/*
 * Shows an HTML textarea as an AWT TextArea sized by its rows and cols attributes, and copies
 * every edit into the element's value. Focus tracking records the text when editing starts. On a
 * permanent focus loss it fires the element's change notification, but only if the text differs.
 * DOM attrModified events re-apply read-only, disabled and value through checkAttributes, while
 * focus and blur events move keyboard focus.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Abstraction of an HTML "textarea" element.
 * Only rows and cols attributes are used to determine the size of the
 * TextArea.
 *
 * @see DTextAreaElement
 * @see ObjectPainter
 * @see TextListener
 */
class FormTextArea extends TextArea
    implements ObjectPainter, TextListener, FocusListener,
	       EventListener, Movable
{

    private DTextAreaElement text;
    private ObjectBox box;
    private int w, h;
    /**
     * Text at the start of the current edit, or null between edits; focusLost compares against it
     * to decide whether anything changed.
     */
    private String startValue;

    /**
     * Creates a FormTextArea to represent
     * the "textarea" element <var>e</var>.
     * @param e a DTextAreaElement.
     */
    FormTextArea(DElement e) {
	text = (DTextAreaElement) e;
	int rows = e.getAttributeAsInt("rows");
	int cols = e.getAttributeAsInt("cols");
	// Negative values fall back to 2 rows and 20 columns.
	if (rows < 0)
	    rows = 2;
	if (cols < 0)
	    cols = 20;
	setRows(rows);
	setColumns(cols);
	setText(text.getValue());
	checkAttributes();
	addTextListener(this);
	addFocusListener(this);
	text.addEventListener("focus", this, false);
	text.addEventListener("blur", this, false);
	text.addEventListener("attrModified", this, false);
    }

    private void checkAttributes() {
	setEditable(!text.getReadOnly());
	setEnabled(!text.getDisabled());
	String s = text.getValue();
	// A null value leaves the shown text as it is, and an equal one causes no setText.
	if (s != null && !s.equals(getText()))
	    setText(s);
    }

    public void textValueChanged(TextEvent e) {
	// Runs on every edit, so the element's value holds the current text even before focus leaves.
	text.setValue(getText());
    }

    public void focusGained(FocusEvent e) {
	// Only the first gain of an edit session records startValue, so a regain after a temporary
	// loss keeps the original.
	if (startValue == null)
	    startValue = getText();
    }

    public void focusLost(FocusEvent e) {
	// Temporary losses, such as a switch to another window, keep the session open without firing a
	// change.
	if (e.isTemporary())
	    return;
	String newValue = getText();
	// E.g. startValue "ab" and text now "abc" fires dispatchChange; typing back to "ab" before
	// leaving fires nothing.
	if (!newValue.equals(startValue))
	    text.dispatchChange();
	startValue = null;
    }

    public void handleEvent(Event evt) {
	if (evt.getType().equals("attrModified")) {
	    checkAttributes();
	} else if (evt.getType().equals("focus")) {
	    requestFocus();
	} else if (evt.getType().equals("blur")) {
	    // On blur, focus is handed to the parent container.
	    getParent().requestFocus();
	}
    }

    public void dispose() {
	text.removeEventListener("focus", this, false);
	text.removeEventListener("blur", this, false);
	text.removeEventListener("attrModified", this, false);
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
	// Without a box, the location stays unchanged.
	if (box != null) {
	    Point p = new Point(0, 0);
	    box.findAbsolutePosition(p);
	    setLocation(p.x - xoff, p.y - yoff);
	}
    }

}
