/*
 * Tracks keyboard focus over elements registered in layout order, held in two parallel vectors of
 * DOM nodes and their boxes, with theFocusedElement as an index into both, -1 meaning none.
 * handleEvent turns key-down and mouse-down events into focus moves, clicks, form submits and
 * access-key jumps. Every change of focus goes through setFocusedBox, which updates the layout,
 * sends blur to the old node and focus, with screen position, to the new one.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Deals with keyboard focus events.
 *
 * We support following keycombos:
 *
 *   tab                     Moves focus to the next focusable element.
 *   shift+tab               Moves focus to the previous focusable element.
 *   alt+$key                Moves focus to an element with accesskey $key.
 *   enter/return, space     Performs action on focused element.
 *                           (clicks inputelements, submits textboxes on enter)
 */
public class FocusManager implements EventListener {

  /**
   * Compared with getKeyCode in handleEvent.
   */
  static final int KEY_TAB    = 9;
  static final int KEY_HELP   = 112;
  static final int KEY_ACTION = 32;
  static final int KEY_SUBMIT = 10;

  protected int theFocusedElement;
  /**
   * domnodes and cssboxes share indexes; an entry in one always matches the entry at the same
   * index in the other.
   */
  protected Vector domnodes;
  protected Vector cssboxes;
  /**
   * Keys are Long char codes, matching the lookup built from getCharCode.
   */
  protected Hashtable accesskeys;
  protected DDocument doc;
  protected CSSLayout layout;

  public FocusManager(DDocument doc, CSSLayout layout) {
    theFocusedElement = -1;
    domnodes = new Vector();
    cssboxes = new Vector();
    accesskeys = new Hashtable();
    this.doc = doc;
    this.layout = layout;
  }

  void clearElements() {
    domnodes.removeAllElements();
    cssboxes.removeAllElements();
    accesskeys.clear();
    theFocusedElement = -1;
  }

  void layoutComplete() {
  }

  /**
   * Only the first character counts; a repeated key replaces the earlier node.
   */
  protected void registerAccesskey(Object charCode, Object dnode) {
    long l = charCode.toString().charAt(0);
    accesskeys.put(new Long(l), dnode);
  }

  protected Object lookupAccesskey(Object charCode) {
    return accesskeys.get(charCode);
  }

  /**
   * Moves the focus to the element of the given node.
   *
   * @param domNode the node that is candidate for new focus. If it is
   *        null or not registered, focus is removed from all elements.
   */
  protected void setFocusedBox(DNode domNode) {

    if (domNode == null)
      setFocusedBox(-1);
    else
      setFocusedBox(domnodes.indexOf(domNode));
  }

  /**
   * The same index does nothing and sends no events. An index outside the vectors throws from
   * elementAt.
   */
  protected void setFocusedBox(int focus) {
    if (theFocusedElement == focus)
      return;
    if (focus == -1)
      layout.setFocusedBox(null);
    else
      layout.setFocusedBox((CSSBox)cssboxes.elementAt(focus));
    if (theFocusedElement != -1) {
      DOMEvent blurEvent = doc.createDOMEvent(DOMEvent.BLUR);
      blurEvent.target = (DNode)domnodes.elementAt(theFocusedElement);
      doc.processEvent(blurEvent);
    }
    theFocusedElement = focus;
    if (theFocusedElement != -1) {
      DOMUIEvent focusEvent =
              (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);
      Point p = new Point();
      CSSBox b = (CSSBox)cssboxes.elementAt(focus);
      // Starts from 0,0; findAbsolutePosition adds the box offsets up the tree.
      b.findAbsolutePosition(p);
      focusEvent.setPosX(p.x);
      focusEvent.setPosY(p.y);
      focusEvent.target = (DNode)domnodes.elementAt(theFocusedElement);
      doc.processEvent(focusEvent);
    }
  }

  /**
   * Registration order is the tab order; if attribute 4 is present it is taken as an access key.
   */
  void registerNewElement(CSSBox cssbox, DElement domnode) {
    domnodes.addElement(domnode);
    cssboxes.addElement(cssbox);
    if (domnode.getAttribute(4) != null)
      registerAccesskey(domnode.getAttribute(4), domnode);
  }

  public void handleEvent(Event evt) {
    DOMUIEvent e = (DOMUIEvent)evt;
    long keyCode = e.getKeyCode();
    if ((e.typeId == DOMEvent.KEYDOWN)
            && (keyCode == KEY_TAB)) {
      int nextfocus;
      if (e.getShiftKey())
        nextfocus = previousFocus();
      else
        nextfocus = nextFocus();
      // Running off either end removes focus and leaves the key's default action alone.
      if (nextfocus== -1) {
        setFocusedBox(-1);
        return;
      }
      setFocusedBox(nextfocus);
      e.preventDefault();
    }
    else if (e.typeId == DOMEvent.KEYDOWN) {
      if (keyCode == KEY_ACTION) {
        if (theFocusedElement == -1)
          return;
        DNode focusedDomNode = getFocusedElement();
        int nc = focusedDomNode.getNameId();
        // Name id 82 ignores the action key; for 47 untyped, text and password inputs are skipped;
        // anything else gets a synthetic CLICK.
        if (nc == 82)
          return;
        if (nc == 47) {
          String t = ((DInputElement)focusedDomNode).getType();
          if (t == null || t.equalsIgnoreCase("text") ||
                  t.equalsIgnoreCase("password"))
            return;
        }
        DOMEvent c = doc.createDOMEvent(DOMEvent.CLICK);
        c.target = focusedDomNode;
        doc.processEvent(c);
      }
      else if (keyCode == KEY_SUBMIT) {
        if (theFocusedElement == -1)
          return;
        DNode focusedDomNode = getFocusedElement();
        // Only untyped, text and password inputs submit, and only when they belong to a form.
        if (focusedDomNode instanceof DInputElement) {
          DInputElement in = (DInputElement)focusedDomNode;
          String t = in.getType();
          if (t == null || t.equalsIgnoreCase("text") || t.equalsIgnoreCase("password")) {
            DFormElement form = (DFormElement)in.getForm();
            if (form == null)
              return;
            form.submit(true);
          }
        }
        else
          return;
      }
      else if (e.getAltKey()) {
        // An unregistered char code is ignored.
        Long l = new Long(e.getCharCode());
        DNode domnode = (DNode)lookupAccesskey(l);
        if (domnode == null)
          return;
        setFocusedBox(domnode);
        e.preventDefault();
      }
    }
    else if (e.typeId == DOMEvent.MOUSEDOWN) {
      // A click on no painted object clears focus; a box whose node is not registered also clears
      // it, since indexOf gives -1.
      if (e.objectPainter == null)
        setFocusedBox(-1);
      else {
        CSSBox box = e.objectPainter.getBox();
        if (box != null)
          setFocusedBox(box.getDomNode());
      }
    }
  }

  /**
   * Indexes outside the vectors count as disabled, as does any element carrying a disabled
   * attribute.
   */
  protected boolean isDisabled(int aIdx) {
    if (aIdx < 0 || aIdx >= domnodes.size())
      return true;
    DNode dn = (DNode)domnodes.elementAt(aIdx);
    if (dn instanceof DElement)
      if (((DElement)dn).getAttribute("disabled") != null)
        return true;

    return false;
  }

  /**
   * With nothing focused the first entry is chosen without a disabled check; otherwise disabled
   * entries are skipped, e.g. focus 1 with 2 disabled gives 3, and passing the end gives -1.
   */
  protected int nextFocus() {
    if (domnodes.size() == 0)
      return -1;
    if (theFocusedElement == -1)
      return 0;
    if (domnodes.elementAt(theFocusedElement) == domnodes.lastElement())
      return -1;
    int aIdx = theFocusedElement + 1;
    boolean isdis = true;

    while (isdis) {
      if (aIdx == domnodes.size())
        return -1;
      if (isDisabled(aIdx))
        aIdx += 1;
      else
        isdis = false;
    }
    return aIdx;
  }

  /**
   * With nothing focused the last registered node is chosen; otherwise disabled entries are
   * skipped downward, and -1 means it passed the start.
   */
  protected int previousFocus() {
    if (domnodes.size() == 0)
      return -1;
    if (theFocusedElement == -1) {
      return domnodes.indexOf(domnodes.lastElement());
    }
    int aIdx = theFocusedElement - 1;
    boolean isdis = true;

    while (isdis) {
      if (aIdx < 0)
        return -1;
      if (isDisabled(aIdx)) {
        aIdx = aIdx - 1;
      }
      else
        isdis = false;
    }
    return aIdx;
  }

  /**
   * Gets the DNode of the currently focused element.
   *
   * @return null if no element has focus, else the DNode of the
   *          focused element.
   */
  public DNode getFocusedElement() {
    if (theFocusedElement == -1)
      return null;
    return (DNode)domnodes.elementAt(theFocusedElement);
  }
}
