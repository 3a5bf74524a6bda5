/*
 * An AWT TextField standing in for a text input element. Every edit is written to the element's
 * value at once. A change event is dispatched only on a permanent focus loss, and only if the text
 * differs from what it was when focus was gained. Attribute changes resync editable, enabled and
 * text from the element.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputText extends TextField implements ObjectPainter,TextListener,FocusListener,EventListener,Movable {
    private DInputElement element;
    private ObjectBox box;
    private int w,h;
    /**
     * Text at the start of a focus session; null between sessions.
     */
    private String startValue;
    
    FormInputText(DElement elm) {
        super();
        element=(DInputElement)elm;
        checkAttributes();
        
        int attSize=element.getAttributeAsInt("size");
        // A size attribute of 0 or below gives 20 columns.
        if (attSize<=0) attSize=20;
        
        setColumns(attSize);
        setBackground(Color.white);
        setFont(new Font("Monospaced",Font.PLAIN,12));
        addTextListener(this);
        addFocusListener(this);
        element.addEventListener("attrModified",this,false);
        element.addEventListener("focus",this,false);
        element.addEventListener("blur",this,false);
    }
    /**
     * The text is replaced only when the element's value is not null and differs from it.
     */
    private void checkAttributes() {
        setEditable(!element.getReadOnly());
        setEnabled(!element.getDisabled());
        String val=element.getValue();
        if (val!=null) {
            if (!val.equals(getText())) {
                setText(val);
            }
        }
    }
    /**
     * Each edit updates the element's value; the change event is fired separately on blur.
     */
    public void textValueChanged(TextEvent tevt) {
        element.setValue(getText());
    }
    public void focusGained(FocusEvent fe) {
        // Only the first gain sets the start text, so a temporary loss keeps it: focus on "abc",
        // type "d", a temporary loss, then a permanent loss compares "abcd" with "abc" and
        // dispatches a change.
        if (startValue==null) {
            startValue=getText();
        }
    }
    public void focusLost(FocusEvent fe) {
        if (fe.isTemporary()) return;
        if (!getText().equals(startValue)) {
            element.dispatchChange();
        }
        // Cleared so that the next focus gain records fresh starting text.
        startValue=null;
        
        
    }
    public void handleEvent(Event evt) {
        if (evt.getType().equals("attrModified")) {
            checkAttributes();
            return;
        }
        if (evt.getType().equals("focus")) {
            requestFocus();
            return;
        }
        if (evt.getType().equals("blur")) {
            // Blur hands focus to the parent container, which must exist by then.
            Container ct=getParent();
            ct.requestFocus();
        }
    }
    
    /**
     * Removes the three DOM listeners the constructor added, then detaches from the parent.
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
       * Moves the field to its box's absolute position minus the offset px,py.
       */
      public void syncLocation(int px, int py) {
        if (box==null) return;
        Point pt = new Point(0, 0);
        box.findAbsolutePosition(pt);
        setLocation(pt.x - px, pt.y - py);
      }
}
