/*
 * Turns AWT key, mouse and focus events from the components passed to listenTo into DOM UI events,
 * which the document creates and cssLayout.handleEvent dispatches. Mouse positions are made
 * relative to the document panel by adding component offsets up the parent chain. Pointer and
 * press positions are kept across calls, so a move becomes a MOUSEMOVE carrying a delta. A release
 * less than 3 pixels from its press in each axis also yields a CLICK, or a DBLCLICK when it comes
 * within 300 ms of the previous click. If a handler cancels the default, the AWT event is
 * consumed.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class DomEventAdapter implements KeyListener,FocusListener,MouseListener,MouseMotionListener {
    /**
     * Supplies the document that creates DOM events, the cssLayout they are dispatched to, and the
     * docView whose panel gives the origin, scroll offsets and focus target.
     */
    private TheFactory myfactory;
    DomEventAdapter(TheFactory fct) {
        myfactory = fct;
    }
    /**
     * Registers this adapter for key, mouse, mouse motion and focus events on the component; a
     * null component is ignored.
     */
    void listenTo(Component comp) {
        if (comp==null) return;
        // Tab must reach the key listener, where the FocusManager moves the focus.
        comp.setFocusTraversalKeysEnabled(false);
        comp.addKeyListener(this);
        comp.addMouseMotionListener(this);
        comp.addMouseListener(this);
        comp.addFocusListener(this);
    }
    /**
     * Copies modifier keys and the pressed button into the DOM event, then dispatches it last so
     * that handlers see every field already set.
     */
    private void _uiEvent(DOMUIEvent de_ui,InputEvent ie) {
        de_ui.setAltKey(ie.isAltDown());
        de_ui.setCtrlKey(ie.isControlDown());
        de_ui.setShiftKey(ie.isShiftDown());
        int flags = ie.getModifiers();
        // The first mask that matches wins, so BUTTON1 plus BUTTON3 gives button 0; with no button
        // mask set, setButton is not called.
        if ((flags & InputEvent.BUTTON1_MASK)!=0) de_ui.setButton((short)0);
        else
        if ((flags & InputEvent.BUTTON2_MASK)!=0) de_ui.setButton((short)1);
        else
        if ((flags & InputEvent.BUTTON3_MASK)!=0) de_ui.setButton((short)2);
        // Marks which embedded widget produced the event, when the source is one.
        if (ie.getComponent() instanceof ObjectPainter) {
            de_ui.setObjectPainter((ObjectPainter)ie.getComponent());
        }
        myfactory.cssLayout.handleEvent(de_ui);
    }
    
    private void _focusEvent(int id,FocusEvent fe) {
        DOMUIEvent de_ui=(DOMUIEvent)myfactory.theDocument.createDOMEvent(id);
        if (fe.getComponent() instanceof ObjectPainter) {
            de_ui.setObjectPainter((ObjectPainter)fe.getComponent());
        }
        myfactory.cssLayout.handleEvent(de_ui);
    }
    
    /**
     * Only tells the pilot context it became active; no DOM focus event is dispatched here, and
     * focusLost does nothing.
     */
    public void focusGained(FocusEvent fe) {
        myfactory.docView.thePilot.getPilotContext().becameActive();
    }
    public void focusLost(FocusEvent fe) {
    }
    
    
    /**
     * Copies the key code and character; a cancelled default consumes the AWT key event so the
     * component does not act on it.
     */
    private void _keyEvent(int evtID,KeyEvent ke) {
        DOMUIEvent de_ui=(DOMUIEvent)myfactory.theDocument.createDOMEvent(evtID);
        de_ui.setKeyCode(ke.getKeyCode());
        de_ui.setCharCode(ke.getKeyChar());
        _uiEvent(de_ui,ke);
        if (de_ui.isDefaultCancelled()) {
            ke.consume();
        }
    }
    /**
     * keyTyped maps to KEYPRESS, keyPressed to KEYDOWN and keyReleased to KEYUP.
     */
    public void keyTyped(KeyEvent ke) {
        _keyEvent(DOMEvent.KEYPRESS,ke);
    }    
    public void keyPressed(KeyEvent ke) {
        _keyEvent(DOMEvent.KEYDOWN,ke);
    }    
    public void keyReleased(KeyEvent ke) {
        _keyEvent(DOMEvent.KEYUP,ke);
    }
    
    /**
     * The last known pointer position in panel coordinates; a prevMouseX of -1 means no position
     * is known.
     */
    private int prevMouseX=-1,prevMouseY=-1;
    /**
     * Where the last press happened; a startClickX of -1 means no press is waiting for its
     * release.
     */
    private int startClickX=-1,startClickY=-1;
    /**
     * Returns null for MOUSE_CLICKED and for any other id, since clicks are detected on release
     * instead; a press records the start point and a move stores the step in dx and dy.
     */
    private DOMUIEvent _translateMouseEvent(MouseEvent me) {
       DOMUIEvent de_ui=null;
       int px=_translateX(me),py=_translateY(me);
       
       
       int evtID=-1;
       switch (me.getID()) {
        case MouseEvent.MOUSE_CLICKED:
        break;
        case MouseEvent.MOUSE_PRESSED:
            evtID=DOMEvent.MOUSEDOWN;
            startClickX=px;
            startClickY=py;
        break;
        case MouseEvent.MOUSE_RELEASED:  
            evtID=DOMEvent.MOUSEUP;
        break;
        case MouseEvent.MOUSE_ENTERED:
            evtID=DOMEvent.MOUSEOVER;
        break;
        case MouseEvent.MOUSE_EXITED:
            evtID=DOMEvent.MOUSEOUT;
            // Reports the last known position rather than the point of exit.
            px=prevMouseX;
            py=prevMouseY;
        break;
        case MouseEvent.MOUSE_MOVED:
        case MouseEvent.MOUSE_DRAGGED:
            if (prevMouseX<0) {
                /* no previous position known: treat the move as the mouse entering */
                evtID=DOMEvent.MOUSEOVER;
            } else {
                // The event carries the old position plus the step: from (10,20) to (14,18) gives
                // position (10,20) and delta (4,-2), and handleMouseEvent then advances prev to
                // (14,18).
                evtID=DOMEvent.MOUSEMOVE;
                dx=px-prevMouseX;
                dy=py-prevMouseY;
                px=prevMouseX;
                py=prevMouseY;
            }
        break;
       }
       if (evtID>=0) {
           de_ui=(DOMUIEvent)myfactory.theDocument.createDOMEvent(evtID);
           de_ui.setPosX(px);
           de_ui.setPosY(py);
           de_ui.setScrollX(myfactory.docView.docPanel.sx);
           de_ui.setScrollY(myfactory.docView.docPanel.sy);
           de_ui.setDeltaX(dx);
           de_ui.setDeltaY(dy);
           de_ui.setClientCoords(px,py);
           
           // getLocationOnScreen needs a showing component and can throw; on failure the screen
           // coordinates are simply not set.
           try {
           Component cp=me.getComponent();
           if (cp.isShowing()) {
              Point screenpt=cp.getLocationOnScreen();
              de_ui.setScreenCoords(screenpt.x+me.getX(),screenpt.y+me.getY());
           }
           } catch (Exception ex) {
               //cannot find screen position. can't set new value
           }
       }
       return de_ui;
    }
    /**
     * Example: x=5 inside a button at x=40, whose parent panel sits at x=100 directly in docPanel,
     * gives 5+40+100=145; without docPanel among the ancestors the sum runs to the root.
     */
    private int _translateX(MouseEvent me) {
        int px=0;
        for (Component comp=me.getComponent();comp!=null;comp=comp.getParent()) {
            if (comp==myfactory.docView.docPanel) break;
            px+=comp.getLocation().x;
        }
        px+=me.getX();
        return px;
    }
    private int _translateY(MouseEvent me) {
        int py=0;
        for (Component comp=me.getComponent();comp!=null;comp=comp.getParent()) {
            if (comp==myfactory.docView.docPanel) break;
            py+=comp.getLocation().y;
        }
        py+=me.getY();
        return py;
    }
    /**
     * The step of the last move, or the release-minus-press offset of the last release.
     */
    private int dx,dy;
    
    /**
     * Time in ms of the last single click; reset to 0 after a double click.
     */
    private long clickTimeStamp;
    
    private void handleMouseEvent(MouseEvent me) {
        DOMUIEvent de_ui=_translateMouseEvent(me);
        if (de_ui==null) return;
        int evtID=de_ui.getTypeId();
        // Position is read before dispatch so the tracking below uses what the event reported.
        int px=de_ui.getPosX(),py=de_ui.getPosY();
        _uiEvent(de_ui,me);
        if (de_ui.isDefaultCancelled()) {
            me.consume();
        }
        
        // Forgetting both the position and the press makes the next move a MOUSEOVER and keeps a
        // release after re-entry from counting as a click.
        if (evtID==DOMEvent.MOUSEOUT) {
            prevMouseX=-1;
            startClickX=-1;
        } else if (evtID==DOMEvent.MOUSEUP) {
            /* mouse up: a release close to the press point is a click */
            prevMouseX=px;
            prevMouseY=py;
            if (startClickX>=0) {
                dx=px-startClickX;
                dy=py-startClickY;
                startClickX=-1;
                // Press at (50,50) and release at (52,49) gives dx 2 and dy -1, a click; a release
                // at (53,50) gives dx 3, no click.
                if ( ((dx>=0) && (dx<3)) || ((dx<0) && (dx>-3)) ) {
                    if ( ((dy>=0) && (dy<3)) || ((dy<0) && (dy>-3)) ) {
                        int clickType = DOMEvent.CLICK;
                        long nowStamp = System.currentTimeMillis();
                        // A second click within 300 ms becomes a double click; the stamp is then
                        // cleared so a third quick click starts a new single click.
                        if ((nowStamp-clickTimeStamp)<300) {
                            clickTimeStamp=0L;
                            clickType=DOMEvent.DBLCLICK;
                        } else {
                            clickTimeStamp=nowStamp;
                        }
                        // The click sets no delta, reuses the mouseup's client and screen
                        // coordinates, and is dispatched with the same modifiers and button.
                        DOMUIEvent clickEvent=(DOMUIEvent)myfactory.theDocument.createDOMEvent(clickType);
                        clickEvent.setPosX(px);
                        clickEvent.setPosY(py);
                        
                        clickEvent.setScrollX(myfactory.docView.docPanel.sx);
                        clickEvent.setScrollY(myfactory.docView.docPanel.sy);
                        clickEvent.setClientCoords(de_ui.getClientX(),de_ui.getClientY());
                        clickEvent.setScreenCoords(de_ui.getScreenX(),de_ui.getScreenY());
                        
                        _uiEvent(clickEvent,me);
                        
                        // Only a click directly on docPanel moves keyboard focus to it.
                        if (me.getSource()==myfactory.docView.docPanel) {
                            myfactory.docView.docPanel.requestFocus();
                        }
                    }
                }
            }
        } else if (evtID==DOMEvent.MOUSEMOVE) {
            // Adding the step moves prev from the old position to the current one.
            prevMouseX+=dx;
            prevMouseY+=dy;
        } else {
            // MOUSEDOWN and MOUSEOVER record the reported position.
            prevMouseX=px;
            prevMouseY=py;
        }
    }
    /**
     * All seven callbacks share one path; mouseClicked dispatches nothing because translation
     * returns null for it.
     */
    public void mouseMoved(MouseEvent me) { handleMouseEvent(me); }
    public void mouseDragged(MouseEvent me) { handleMouseEvent(me); }
    public void mouseClicked(MouseEvent me) { handleMouseEvent(me); }
    public void mouseEntered(MouseEvent me) { handleMouseEvent(me); }
    public void mouseExited(MouseEvent me) { handleMouseEvent(me); }
    public void mousePressed(MouseEvent me) { handleMouseEvent(me); }
    public void mouseReleased(MouseEvent me) { handleMouseEvent(me); }
}
