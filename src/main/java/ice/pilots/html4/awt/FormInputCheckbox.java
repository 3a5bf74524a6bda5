/*
 * An AWT Checkbox kept in step with a checkbox input element in both directions. User toggles
 * reach itemStateChanged, which writes the checked flag and fires a change only when it differs
 * from the element. Attribute changes push the element's checked and disabled state back onto the
 * box. A DOM click flips the state and runs the same sync path, and mouse events are marked
 * consumed before their usual processing.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputCheckbox extends Checkbox implements ObjectPainter,ItemListener,EventListener,Movable {
    private DInputElement element;
    private ObjectBox box;
    /**
     * Both stay 0 until addNotify measures the checkbox.
     */
    private int w,h;
    private Checkbox none;
    
    FormInputCheckbox(DElement elm,Checkbox none) {
        super();
        element=(DInputElement)elm;
        this.none=none;
        boolean val=element.getChecked();
        setState(val);
        setEnabled(!element.getDisabled());
        addItemListener(this);
        element.addEventListener("focus",this,false);
        element.addEventListener("blur",this,false);
        element.addEventListener("attrModified",this,false);
        element.addEventListener("click",this,false);
    }
    
    private void checkAttributes() {
        setEnabled(!element.getDisabled());
    }
    
    /**
     * Comparing first stops a state copied from the element from firing a second change.
     */
    public void itemStateChanged(ItemEvent ie) {
        if (getState()!=element.getChecked()) {
            element.setChecked(getState());
            element.dispatchChange();
        }
    }
    
    /**
     * Each mouse event is marked consumed before the normal processing hands it to mouse
     * listeners.
     */
    protected void processMouseEvent(MouseEvent mevt) {
        mevt.consume();
        super.processMouseEvent(mevt);
    }
    
    public void handleEvent(Event evt) {
        String type=evt.getType();
        if (type.equals("focus")) {
            requestFocus();
            return;
        }
        if (type.equals("blur")) {
            Container ct=getParent();
            ct.requestFocus();
            return;
        }
        if (type.equals("attrModified")) {
            // Copies checked and disabled from the element; a programmatic setState fires no item
            // event.
            setState(element.getChecked());
            setEnabled(!element.getDisabled());
            return;
        }
        if (type.equals("click")) {
            // Example: unchecked and clicked gives state true, which differs from the element, so
            // the element becomes checked and a change is dispatched; the null argument is never
            // read.
            setState(!getState());
            itemStateChanged(null);
        }
    }
    
    /**
     * Removes the four listeners the constructor added, then detaches from the parent.
     */
    public void dispose() {
        element.removeEventListener("focus",this,false);
        element.removeEventListener("blur",this,false);
        element.removeEventListener("attrModified",this,false);
        element.removeEventListener("click",this,false);
        Container ct=getParent();
        if (ct!=null) {
            ct.remove(this);
        }
    }

    public void setBox(ObjectBox box) {
        this.box=box;
    }
    public ObjectBox getBox() { return box; }


    public int getWidth() { return w; }
    public int getHeight() { return h; }
    
    /**
     * Caches the preferred size as width and height once the peer exists.
     */
    public void addNotify() {
        super.addNotify();
        Dimension d=getPreferredSize();
        w=d.width;
        h=d.height;
        setSize(w,h);
    }

     /**
      * Draws a placeholder outline while the component is not visible.
      */
     public void draw(Graphics g) {
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,w-1,h-1);
     }

      /**
       * Moves the checkbox to its box's absolute position minus the offset px,py.
       */
      public void syncLocation(int px, int py) {
        if (box==null) return;
        Point pt = new Point(0, 0);
        box.findAbsolutePosition(pt);
        setLocation(pt.x - px, pt.y - py);
      }
}
