/*
 * A Viewport that fills a layout box for an embedded object. It treats two kinds of pilot
 * differently. A lightweight LPilot is sized and painted straight into the document's Graphics.
 * Any other pilot's component is wrapped in a MyContainer panel, added to the document panel and
 * placed from the box's absolute position by syncLocation. A size set before a lightweight pilot
 * arrives is kept and applied in setPilot.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.storm.ViewportLayoutManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;

/**
 * an object painter is actually a viewport.
 *
 */

class EmbeddedObject extends Viewport implements ObjectPainter {
    private ThePilot parentPilot;
    private DElement element;
    /**
     * The layout box used for reflow, repaint and placement; null after dispose.
     */
    ObjectBox box;
    private Container docPanel;
    /**
     * 0 until the first draw with a nonzero width has asked for a reflow, 1 after that; it is
     * never reset.
     */
    private int reflowAsked;
    /** The size given last, for a lightweight pilot that arrives after it. */
    private Dimension size;
    
    EmbeddedObject(DElement elm,ThePilot parentPilot,String name,Container docPanel) {
        super(name);
        this.element=elm;
        this.parentPilot=parentPilot;
        this.docPanel=docPanel;
        // Registers this viewport with the parent pilot context as soon as it is built.
        parentPilot.getPilotContext().addViewportChild(this);
    }
    
    /**
     * Removes the wrapper panel from the document panel before dropping references and disposing
     * the viewport.
     */
    public void dispose() {
        if (container!=null) {
            Container ct=container.getParent();
            if (ct!=null) {
                ct.remove(container);
            }
        }
        parentPilot=null;
        element=null;
        box=null;
        super.dispose();
    }
    
    
    /**
     * Colours given by the layout are ignored here.
     */
    public void setForeground(Color c) { }
    public void setBackground(Color c) { }

    public void setBox(ObjectBox box) {
        this.box=box;
    }
    public ObjectBox getBox() {
        return box;
    }
    
    
    /**
     * A wrapped component is resized and laid out at once, and the size is not stored; otherwise
     * the size is kept for a later pilot and passed to a current LPilot.
     */
    public void setSize(int w,int h) {
        if (container!=null) {
            container.setSize(w, h);
            container.validate();
            return;
        }
        size = new Dimension(w, h);
        if (pilot instanceof LPilot) {
            ((LPilot)pilot).setSize(w, h);
        }
    }
    /**
     * Reports 0 while there is neither a wrapper panel nor an LPilot.
     */
    public int getWidth() {
        if (container!=null) {
            return container.getSize().width;
        }
        if (pilot instanceof LPilot) {
            return ((LPilot)pilot).getWidth();
        }
        return 0;
    }
    public int getHeight() {
        if (container!=null) {
            return container.getSize().height;
        }
        if (pilot instanceof LPilot) {
            return ((LPilot)pilot).getHeight();
        }
        return 0;
    }

    /**
     * A visible panel paints itself, and a hidden one gets a light grey outline; an LPilot's first
     * sized draw only asks for reflow and repaint, and later draws paint it.
     */
    public void draw(Graphics g) {
        if (container!=null) {
            if (container.isVisible()) {
                
                return;
            }
            g.setColor(Color.lightGray);
            g.drawRect(0,0,getWidth()-1,getHeight()-1);
            return;
        }
        if (pilot instanceof LPilot) { 
            if ((reflowAsked==0)&&(getWidth()>0)) {
                box.reqReflow();
                box.reqRepaint();
                reflowAsked=1;
                return;
            }
            ((LPilot)pilot).paint(g); 
        }
    }
    public static class MyContainer extends Panel implements Movable{
        private EmbeddedObject embeddedObject;
        /**
         * Box at absolute (200,300) with px,py of (0,120) places the panel at (200,180).
         */
        public void syncLocation(int px,int py) {
            if (embeddedObject.box==null) return;
            Point pt=new Point(0,0);
            embeddedObject.box.findAbsolutePosition(pt);
            setLocation(pt.x - px, pt.y - py);
        }
        public MyContainer(EmbeddedObject owner) {
            embeddedObject=owner;
        }
    }
    /**
     * An LPilot replaces any previous pilot with no panel; other pilots go through Viewport, then
     * one 10x10 panel is made for the component until setSize gives the real size.
     */
    public void setPilot(Pilot p) {
        if (p instanceof LPilot) {
            if (pilot!=null) {
                removePilot();
            }
            pilot=p;
            if (size!=null) {
                ((LPilot)p).setSize(size.width, size.height);
            }
            return;
        }
        super.setPilot(p);
        
        if ((pilotComponent!=null)&&(container==null)) {
            MyContainer c=new MyContainer(this);
            c.setLayout(new ViewportLayoutManager(this));
            c.setSize(10,10);
            container=c;
            
           container.add(pilotComponent);
           docPanel.add(container);
           docPanel.validate();
       }
    }
    
    public Container getContainer() {
        return parentPilot.getPilotContext().getContainer();
    }
}
