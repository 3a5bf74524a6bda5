/*
 * An AWT Button standing in for an input element inside a layout box. Its label starts as the
 * element's value and its enabled state follows the element's disabled flag. DOM focus, blur and
 * attribute-change events on the element are mirrored onto the button. Width and height are taken
 * from the preferred size when the peer is made and again after each relabel.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputButton extends Button implements ObjectPainter,EventListener,Movable {
    private DInputElement element;
    private ObjectBox box;
    /**
     * Both stay 0 until addNotify measures the button.
     */
    private int w,h;
    
    /**
     * The given label is replaced by the element's value when that value is not null.
     */
    FormInputButton(DElement elm,String label) {
        super(label);
        element=(DInputElement)elm;
        String val=element.getValue();
        if (val!=null)setLabel(val);
        setEnabled(!element.getDisabled());
        element.addEventListener("focus",this,false);
        element.addEventListener("blur",this,false);
        element.addEventListener("attrModified",this,false);
    }
    
    private void checkAttributes() {
        setEnabled(!element.getDisabled());
    }
    
    public void handleEvent(Event evt) {
        String type=evt.getType();
        if (type.equals("attrModified")) {
            //attribute modification...
            String newval=element.getValue();
            // A null or unchanged value means only the disabled flag is rechecked, so other
            // attribute changes just update the enabled state.
            if ((newval==null)||(newval.equals(getLabel()))) {
                checkAttributes();
                return;
            }
            setLabel(newval);
            // The new label's preferred size becomes the button size, and the box is invalidated
            // and asked to reflow; a box must already be set.
            Dimension d=getPreferredSize();
            w=d.width;
            h=d.height;
            setSize(w,h);
            box.invalidate();
            box.reqReflow();
            return;
        }
        if (type.equals("focus")) {
            requestFocus();
            return;
        }
        if (type.equals("blur")) {
            Container ct=getParent();
            // Blur hands focus to the parent container, which must exist by then.
            ct.requestFocus();
            return;
        }
    }
    
    /**
     * Removes the three listeners the constructor added, then detaches from the parent.
     */
    public void dispose() {
        element.removeEventListener("focus",this,false);
        element.removeEventListener("blur",this,false);
        element.removeEventListener("attrModified",this,false);
        Container ct=getParent();
        if (ct!=null) {
            ct.remove(this);
        }
    }

    public void setBox(ObjectBox box) { this.box=box; }
    public ObjectBox getBox() { return box; }
    
    public int getWidth() { return w; }
    public int getHeight() { return h; }
    
    public void addNotify() {
        super.addNotify();
        Dimension d=getPreferredSize();
        w=d.width;
        h=d.height;
        setSize(w,h);
    }

    /**
     * A visible button paints itself; a hidden one leaves a light grey outline of the cached size.
     */
    public void draw(Graphics g) { 
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,w-1,h-1);
    }

     /**
      * Moves the button to its box's absolute position minus the offset px,py.
      */
     public void syncLocation(int px, int py) {
        if (box==null) return;
        Point pt = new Point(0, 0);
        box.findAbsolutePosition(pt);
        setLocation(pt.x - px, pt.y - py);
    }
}
