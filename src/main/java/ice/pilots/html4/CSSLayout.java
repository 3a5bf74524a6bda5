package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the CSS box tree for a document, lays it out, paints it and dispatches events to it.
 */
public class CSSLayout {

  static boolean forceGC = Boolean.getBoolean("ice.browser.forcegc");
  int[] breaks = new int[1000];

  static final byte PSEUDO_NONE   = 0;
  static final byte PSEUDO_HOVER  = 1;
  static final byte PSEUDO_ACTIVE = 2;
  static final byte PSEUDO_FOCUS  = 4;
  static final byte PSEUDO_BEFORE = 8;
  static final byte PSEUDO_AFTER  = 16;

  private Object layout_lock = new Object();
  
  protected CSSBox topBox;

  private DDocument doc;
  private CSSMatcher matcher;
  private ObjectPool objectPool;
  CSSLayoutListener listener;
  OutlinePainter outlinePainter = new OutlinePainter();
  private int mutation;
  int zoom = 256;
  boolean doImageAnimation = true;
  Hashtable dynamicStyles = new Hashtable();
  private Counters counters = new Counters();  // must call counters.clear() on clear
  private CSSBox curBox;
  private Vector resetedCounters;
  CSSBox curParentBox;
  /** used internally while creating boxes */
  CSSBox pseudoBefore, pseudoAfter;
  private FloatPainter floatPainter = new FloatPainter();
  private FixedPainter fixedPainter = new FixedPainter();
  private FixedPainter absolutePainter = new FixedPainter();
  private Hashtable anchors = new Hashtable();

  private String waitForRef;

  CSSBox focusedBox;
  private FocusManager focusManager;

  // does not mean that the current page has no fixed elements
  // only that it has fixed backgrounds
  private boolean fixedBackgrounds = false;

  /**
   * The DRange used for selection purposes
   */
  DRange selection;
  /**
   * Is selection empty ? Just for optimization
   */
  boolean somethingSelected;

  /**
   * Boxes of replaced elements whose embedded objects are created
   * once the box tree has been built.
   */
  private Vector todoObjectBoxes = new Vector();

  /**
   * True when the box tree has been cleared and not generated again yet
   */
  private boolean cleared = true;

  /**
   * Creates an instance of a CSSLayout object
   *
   * @param doc     the tree document used for performing layout
   * @param matcher the matcher to be used
   */
  CSSLayout(DDocument doc, CSSMatcher matcher) {
    this.doc = doc;
    this.matcher = matcher;
    selection = doc.getSelection();
  }

  void dispose(){
    topBox = null;
    matcher = null;
    objectPool = null;
    listener = null;
    dynamicStyles.clear();
    dynamicStyles = null;
    counters = null;
    curBox = null;
    curParentBox = null;
    resetedCounters = null;
    pseudoBefore = null;
    pseudoAfter = null;
    floatPainter.clear();
    fixedPainter.clear();
    absolutePainter.clear();
    selection.empty();
    anchors.clear();
    anchors = null;
    waitForRef = null;
    focusedBox = null;
    focusManager = null;
    todoObjectBoxes = null;
  }

  /**
   * Sets the {@link ObjectPool} for constructing embedded objects
   *
   * @param objectPool the ObjectPool to be used for ObjectBoxes and
   *                   FormObjectBoxes
   */
  void setObjectPool(ObjectPool objectPool) {
    this.objectPool = objectPool;
  }

  Object getLock() {
    return layout_lock;
  }

  // ---------------------------------------------------------------------------------------------------

  int getRefPos(String ref) {
    synchronized (getLock()) {
      CSSBox box = (CSSBox) anchors.get(ref);
      if (box == null) {
        return -1;
      }
      Point p = new Point();
      box.findAbsolutePosition(p);
      return p.y;
    }
  }

  void setWaitForRef(String ref) {
    waitForRef = ref;
  }

  /**
   * Sets the zoom factor; values outside 64..4000 are ignored
   *
   * @param zoom zoom factor
   */
  public void setZoom(int zoom) {
    // Zoom appears to be fixed-point with 256 as 1:1; the accepted 64..4000 range is about 0.25x
    // to 15.6x.
    if (zoom < 64 || zoom > 4000) {
      return;
    }
    this.zoom = zoom;
    // Bumping the document mutation forces a full regeneration rather than just a repaint.
    doc.mutation++;
    validateLayout();
  }

  public int getZoom() {
    return zoom;
  }

  // ---------------------------------------------------------------------------------------------------

  void clear() {
    clear(true);
  }

  private void clear(boolean notify) {

    // Zeroing mutation marks the box tree as out of date, so the next layout regenerates it unless
    // the document mutation is also zero.
    mutation = 0;

    if (listener != null && notify) {
      listener.setCursor(0);
      listener.reqClear();
    }

    synchronized (getLock()) {
      selection.empty();
      dynamicStyles.clear();
      anchors.clear();
      counters.clear();

      // free up the whole structure of CSSBoxes
      if (topBox != null) {
        topBox.dispose();
        topBox = null;
      }
      curParentBox = null;
      curBox = null;
      focusedBox = null;
      floatPainter.clear();   // must clear floatPainter when clearing layout
      fixedPainter.clear();
      absolutePainter.clear();
      if (focusManager != null) {
        focusManager.clearElements();
      }
      fixedBackgrounds = false;
      // cleared lets layout skip a second clear when generate runs right after one.
      cleared = true ;
    } // synchronized
  }
  // ---------------------------------------------------------------------------------------------------

  public void checkAutoLayout() {
    // the view's worker may still call once after dispose cleared the listener
    if (doc.mutation != mutation && listener != null) {
      listener.reqReflow();
    }
  }

  /**
   * Returns whether the box tree is up to date with the document; always true
   * while no listener is set
   */
  boolean isLayoutValid() {
    if (listener == null) {
      return true;
    }
    if (doc.mutation != mutation) {
      return false;
    }
    return true;
  }

  void validateLayout() {
    if (listener == null) {
      return;
    }
    if (doc.mutation != mutation) {
      listener.reqReflow();
    } else {
      listener.reqRepaint();
    }
  }

  public void addCSSLayoutListener(CSSLayoutListener listener) {
    this.listener = listener;
  }

  // ---------------------------------------------------------------------------------------------------

  public int getWidth() {
    int width = 0 ;
    if ( topBox != null ) {
      width = topBox.width;
    }
    return width;
  }

  // ---------------------------------------------------------------------------------------------------

  public int getHeight() {
    int height = 0 ;
    if ( topBox != null ) {
      height = topBox.height;
    }
    return height;
  }

  /**
   * Returns true if there are fixed boxes or fixed backgrounds
   */
  public boolean containsFixedBoxes() {
    if (fixedPainter != null) {
      // Fixed backgrounds alone also count, because scrolling must repaint them like fixed boxes.
      return (fixedPainter.isEmpty() && !fixedBackgrounds) ? false : true;
    }
    return false;
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * paint paints the CSS formatted result
   *
   * @param g the Graphics context in which to paint
   */
  public void paint(Graphics g) {
    synchronized (getLock()) {
      if (topBox != null) {
        // Backgrounds go first, then negative z-index floats and absolutes, then normal flow, then
        // positive z-index layers and outlines last, so later layers cover earlier ones.
        // The root background is the canvas, so it also fills the view below a short page.
        Rectangle clip = g.getClipBounds();
        topBox.paintBackground(g, clip, 0, 0, Math.max(getWidth(), clip.x + clip.width),
                               Math.max(getHeight(), clip.y + clip.height), 0);

        floatPainter.paintNegativeZ_Indices(g);
        absolutePainter.paintNegativeZ_Indices(g);

        topBox.paint(g);

        floatPainter.paintPositiveZ_Indices(g);
        absolutePainter.paintPositiveZ_Indices(g);

        outlinePainter.paint(g);
      } else {
        // Without boxes the view shows the empty white canvas, not what it showed before.
        Rectangle clip = g.getClipBounds();
        g.setColor(Color.white);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
      }
    }
  }

  public void paintFixed(Graphics g) {
    if (fixedPainter != null) {
      fixedPainter.paintNegativeZ_Indices(g);
      fixedPainter.paintPositiveZ_Indices(g);
    }
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * layout calls generate internally, when the document has changed, to build
   * the CSSBox structure.
   *
   * @param width     the maximum width
   * @param height    the maximum height
   */
  public void layout(int width, int height) {
    if (listener != null) {
      listener.setCursor(0);
    }

    /** notify the document that a layout has started **/
    doc.notifyLayoutBegin();
    /** only regenerate the boxes if they are outdated **/
    if (mutation != doc.mutation) {
      // clear the layout, but do not notify the listener
      if ( !cleared ) clear( false ); 
      generate();
    }

    boxes: synchronized (getLock()) {
      // Floats are recollected on every layout, while fixed and absolute boxes are kept from
      // generation.
      floatPainter.clear();

      // with no boxes the layout still ends below, as it began
      if (topBox == null) {
        break boxes;
      }

      topBox.calcMinMaxWidths();
      topBox.ox = 0;
      topBox.oy = 0;
      topBox.width = width;

      FloatManager fmgr = FloatManager.newFloatManager(0, width);
      topBox.layout(width, height, fmgr);
      topBox.height += fmgr.skipTill(width);

      CSSBox b = fmgr.getFirstFloater();
      if (b != null) {
        // Only the first floater is added; the painter walks the chain through next.
        floatPainter.add(b);
      }

      fmgr.dispose();
      
      fixedPainter.layout(width, height);
      // Absolute boxes are laid out against the final flow size, after floats have extended the
      // height.
      absolutePainter.layout(topBox.width, topBox.height);

      // make the top box large enough to contain the absolutely positioned items
      if( absolutePainter.maxWidth > topBox.width ) {
        topBox.width = absolutePainter.maxWidth;
      }

      if( absolutePainter.maxHeight > topBox.height ) {
        topBox.height = absolutePainter.maxHeight;
      }

      // The page never gets narrower than its minimum content width, even when that exceeds the
      // available width.
      if (width < topBox.minWidth) {
        topBox.width = topBox.minWidth;
      }

    } // synchronized

    /** notify the document that the layout is finished **/
    doc.notifyLayoutEnd();

    if (focusManager != null) {
      focusManager.layoutComplete();
    }
  }

  // ---------------------------------------------------------------------------------------------------
  /**
   * Reads waitForRef and scrolls if necessary
   */
  public void postLayout() {
    if (waitForRef != null) {
      // getRefPos takes the lock itself; postLayout must not be called while another thread
      // depends on the layout staying unlocked.
      int pos = getRefPos(waitForRef);  // synchronized
      // A ref whose anchor box does not exist yet stays pending, so a later layout can still
      // scroll to it.
      if (pos >= 0) {
        waitForRef = null;

        if (listener != null) {
          listener.setScrollPosition(0, pos);
        }
      }
    }
  }

  void addFixedBox(CSSBox box) {
    fixedPainter.add(box);
  }

  void addAbsoluteBox(CSSBox box) {
    absolutePainter.add(box);
  }

  FocusManager getFocusManager() {
    return focusManager;
  }

  public void setFocusManager(FocusManager focusManager) {
    this.focusManager = focusManager;
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * Builds a box-tree, given a tree of nodes, and creates the embedded
   * objects of replaced elements.
   */
  private void generate() {
    long time = System.currentTimeMillis();
    int mu = 0;
    synchronized (getLock()) {
      mu = doc.mutation ;
      focusedBox = null;
      dynamicStyles.clear();
      anchors.clear();
      counters.clear();
      floatPainter.clear();
      fixedPainter.clear();
      absolutePainter.clear();

      todoObjectBoxes.removeAllElements(); // just to be safe

      matcher.build();


      DNode root = (DNode) doc.getDocumentElement();
      if (root == null) {
        // With no document element this returns leaving mutation unchanged and topBox null, so
        // every later layout retries generation.
        return;
      }

      curParentBox = null;
      visit(root);
      // visit(root) leaves its box in curBox; for a replaced root element visitObjectElement nulls
      // curBox, so topBox would be null.
      topBox = curBox;

      if (forceGC) {
        System.gc();
        System.gc();
      }

      // Children are generated after topBox is set, so boxes created during recursion can already
      // reach the root.
      gen_r(root, topBox);
      curBox = null;
      curParentBox = null;
      cleared = false ;
    }
    // create the embedded objects outside the synchronized block

    if (objectPool != null) {
      objectPool.beginCreating();
      for (int i = 0; i < todoObjectBoxes.size(); i++) {
        CSSBox box = (CSSBox) todoObjectBoxes.elementAt(i);
        DElement el = (DElement) box.getDomNode();
        if (el == null) {
          continue;
        }
        ObjectPainter painter = objectPool.createEmbeddedObjectPainter(el);
        if (painter != null) {
          box.addChild(new ObjectBox(painter, this));
        }
      }
      objectPool.endCreating();
    }

    todoObjectBoxes.removeAllElements(); // just to be safe
    time = System.currentTimeMillis() - time;
    // mutation is recorded only after the embedded objects exist, using the value read under the
    // lock when generation started; a document change during generation leaves mutation behind, so
    // the next layout regenerates again.
    this.mutation = mu ;

    doc.notifyLayoutBuilt();
  }

  /**
   * Used by generate() to recursively create the box tree; returns the box the children of
   * element ended in, which replaces parentBox when a block child turned it into a block.
   */
  private final CSSBox gen_r(DNode element, CSSBox parentBox) {
    DNode child;

    Vector res = null;

    child = element.getFirstChildImpl();
    while (child != null) {
      this.curParentBox = parentBox;
      visit(child);

      // visit may replace the parent box (addChild returns the box to continue in), so the next
      // sibling must be attached to the returned box.
      parentBox = curParentBox;

      /**
       * trap the resetedCounters, so they are cleaned up after
       * the children of this node are completed
       */
      if (resetedCounters != null) {
        // Only one resetedCounters set is captured per sibling; it is removed after this child's
        // subtree is generated, closing the counter scope at the child's end.
        res = resetedCounters;
        resetedCounters = null;
      }

      if (curBox != null) {
        if (pseudoBefore != null) {
          CSSBox ps = pseudoBefore;
          pseudoBefore = null;

          // The :before box is added before the children, and addChild's result becomes the box
          // the children attach to.
          curBox = curBox.addChild(ps);
        }

        // the :after box is added once the children have been generated
        CSSBox parent;
        if (pseudoAfter != null) {
          // The :after box lands on this element's box as it is after its children, which may
          // have turned it into a new block.
          CSSBox ps = pseudoAfter;
          pseudoAfter = null;

          parent = gen_r(child, curBox).addChild(ps);
        } else {
          parent = gen_r(child, curBox);
        }
        // When that made a new block of it, its inline parent was made one too, and the later
        // siblings go into the new one.
        if (parentBox instanceof InlineBox && !(parentBox instanceof BlockBox)
            && parentBox.css.display == 41) {
          parentBox = parent.getParentBox();
        }
      } // else, curBox == null and the whole element tree to be ignored

      /**
       * if we had to reset any counter, we just popped up from the stack, so
       * the counters go out of scope
       */
      if (res != null) {
        // Counters reset by this child go out of scope before the next sibling is visited.
        counters.removeCounters(res);
        res = null;
      }

      // When curBox is null the child's whole subtree is skipped, but its counter resets are still
      // undone above.
      child = child.next;
    }
    return parentBox;
  }

  // ---------------------------------------------------------------------------------------------------

  String getCounterValue(String name, boolean nested, String separator, int number_style) {
    return counters.getCounterValue(name, nested, separator, number_style);
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * Increases the specified counters.
   */
  void incCounters(Vector counters) {
    this.counters.incCounters(counters);
  }

  /**
   * Used while generating boxes to push the scoped counters onto the stack
   */
  void resetCounters(Vector counters) {
    this.resetedCounters = counters;
    this.counters.resetCounters(counters);
  }

  /**
   * Creates a box from an element or text node.
   *
   * @param element DOM node to create a CSSBox from
   */
  private final void visit(DNode element) {

    if (element instanceof DElement) {
      DElement elem = (DElement) element;

      if (elem.isReplacedElement()) {
        visitObjectElement(elem);
        return;
      }

      visitElement(elem);
    } else if (element instanceof DTextNode) {
      visitTextNode((DTextNode) element);
    }
  }

  private final void visitElement(DElement element) {
    curBox = matcher.createCSSBox(element, curParentBox, this);

    if (curBox != null) {
      if (element.isFocusable() && focusManager != null) {
        focusManager.registerNewElement(curBox, element);
      }

      // Anchor boxes are recorded by their reference attribute so getRefPos can scroll to them; a
      // duplicate name keeps the later box.
      if (element.tagId == 1) {
        String ref = element.getAttribute(63);
        if (ref != null) {
          anchors.put(ref, curBox);
        }
      }

      /**
       * Preload the image associated with the background CSS property if any.
       */
      if (curBox.css.background_image != null) {
        if (objectPool != null) {
          // Flag bit 4 marks a fixed background; it is only noted when an object pool exists to
          // load the image.
          if ((curBox.css.background_params & CSSAttribs.BACKGROUND_FIXED) != 0) {
            fixedBackgrounds = true;
          }
          objectPool.loadBackgroundImage(curBox);
        }
      }
    }
  }

  /**
   * This method creates a CSSBox from a replaced element.
   *
   * @param element DOM Element to create of CSSBox from
   */
  private final void visitObjectElement(DElement element) {

    visitElement(element);

    if (curBox == null) {
      return;
    }

    // add it to the wait list; the embedded object is created after the box tree is built
    todoObjectBoxes.addElement(curBox);

    // add any associated image map areas
    DMapElement map = null;
    String usemap = element.getAttribute(112);
    // A usemap of one character, or the lone '#', is ignored; at least one name character must
    // follow it.
    if (usemap != null && focusManager != null && usemap.length() > 1) {
      try {
        // skip the leading '#'
        map = (DMapElement) doc.getMaps().namedItem(usemap.substring(1));
      } catch (ClassCastException cce) {
        // ignored
      }
      if (map != null) {
        for (int i = 0; i < map.getAreas().getLength(); i++) {
          DElement area = (DElement) map.getAreas().item(i);
          focusManager.registerNewElement(curBox, area);
        }
      }
    }
    // curBox is cleared so gen_r does not descend into a replaced element; its content comes from
    // the embedded object instead.
    curBox = null;
  }

  /**
   * This method creates a CSSBox from a DTextNode
   *
   * @param node DOM Element to create a CSSBox from
   */
  private final void visitTextNode(DTextNode node) {
    curBox = new TextBox(node, this);
    // Text nodes never have children; addChild may return a new box to continue in, which becomes
    // the parent for the next sibling.
    curParentBox = curParentBox.addChild(curBox);
    curBox = null;
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * handleEvent does the job of finding the box that is to receive
   * an event (mouseDown,...) and dispatching the event to it.
   *
   * @param evt the event to dispatch on the document tree
   */
  public void handleEvent(DOMUIEvent evt) {

    if (topBox == null) {
      return;
    }

    /** focus in / focus out events are not dispatched here **/
    if (evt.typeId == DOMEvent.FOCUS || evt.typeId == DOMEvent.BLUR) {
      return;
    }

    // Dispatch the event
    if ((evt.typeId == DOMEvent.KEYPRESS ||
      evt.typeId == DOMEvent.KEYDOWN ||
      evt.typeId == DOMEvent.KEYUP) &&
      focusedBox != null) {

      // Key events, 8 to 10 here, go straight to the focused box with no hit testing; when nothing
      // has focus they fall through to position-based dispatch.
      focusedBox.processEvent(evt, 0, 0, true);

    } else {
      int evt_x = evt.getPosX();
      int evt_y = evt.getPosY();

      int scroll_x = evt.getScrollX();
      int scroll_y = evt.getScrollY();
      int delta_x = evt.getDeltaX();
      int delta_y = evt.getDeltaY();

      try {
        // search the fixedPainter
        fixedPainter.propagateEvent(evt,
          evt_x,
          evt_y,
          delta_x,
          delta_y);

        // search the absolute painter
        if (evt.target == null) {
          absolutePainter.propagateEvent(evt,
            evt_x + scroll_x,
            evt_y + scroll_y,
            delta_x,
            delta_y);
        }

        // search the floatPainter
        if (evt.target == null) {
          floatPainter.propagateEvent(evt,
            evt_x + scroll_x,
            evt_y + scroll_y,
            delta_x,
            delta_y);
        }

        // finally propagate it to the regular boxtree

        if (evt.target != null) {
          // The first painter that sets a target wins, so fixed boxes take priority over absolute
          // boxes, then floats, then normal flow.
          return;
        }
        topBox.propagateEvent(evt,
          evt_x + scroll_x,
          evt_y + scroll_y,
          delta_x,
          delta_y);
      } catch (Exception ex) {
        // failures while propagating the event are ignored
      }
    }
  }

  /**
   * Called whenever a box gains/loses focus.
   */
  void setFocusedBox(CSSBox box) {
    if (focusedBox != null) {
      // Focus-out is sent to the old box before focus-in goes to the new one; setting the same box
      // again sends both.
      DOMUIEvent evt = new DOMUIEvent(DOMEvent.BLUR);
      focusedBox.processEvent(evt, 0, 0, true);
    }
    focusedBox = box;
    if (focusedBox != null) {
      DOMUIEvent evt = new DOMUIEvent(DOMEvent.FOCUS);
      focusedBox.processEvent(evt, 0, 0, true);
    }
  }

  /**
   * getDynamicStyle returns the dynamic style stored for the box's node
   * at the given index, or null
   */
  CSSAttribs getDynamicStyle(CSSBox caller, int mask) {

    final DNode el = caller.getDomNode();

    if (el == null) {
      return null;
    }

    CSSAttribs gs[] = (CSSAttribs[]) dynamicStyles.get(el);
    // Index 4 maps to slot 3; out-of-range indices and nodes without stored styles return null.
    if (mask == PSEUDO_FOCUS) {
      mask = 3;
    }

    if (gs != null && mask >= 0 && mask < gs.length) {
      return gs[mask];
    }

    return null;
  }

  // ---------------------------------------------------------------------------------------------------

  /**
   * Given an element returns its associated CSSBox or null.
   *
   * @param node node to find the box for
   */
  CSSBox findCSSBox(DNode node) {

    // Normal flow is searched first, then absolute, fixed and float layers, and the first match
    // wins.
    CSSBox ret = find_r(topBox, node);
    if (ret == null) {
      ret = find_inpainter(absolutePainter, node);
    }

    if (ret == null) {
      ret = find_inpainter(fixedPainter, node);
    }

    if (ret == null) {
      ret = find_inpainter(floatPainter, node);
    }

    return ret;
  }

  private CSSBox find_inpainter(FloatPainter painter, DNode node) {

    CSSBox pos = painter.getFirst();

    CSSBox ret = null;
    while (pos != null && ret == null) {
      ret = find_r(pos, node);
      pos = pos.next;
    }

    return ret;
  }

  private CSSBox find_r(CSSBox box, DNode node) {
    if (box == null) {
      return null;
    }

    if (box.getDomNode() == node) {
      return box;
    }

    CSSBox pos = box.getFirstChild();
    CSSBox ret = null;

    while (pos != null && ret == null) {
      ret = find_r(pos, node);
      pos = pos.next;
    }
    // A table's caption is not among its children.
    if (ret == null && box instanceof TableBox) {
      ret = find_r(((TableBox) box).caption, node);
    }

    return ret;
  }

  // ---------------------------------------------------------------------------------------------------

  private java.awt.Rectangle sel_tmp = new java.awt.Rectangle();
  private int sel_y1, sel_y2; // vertical range of the selection

  public void clearSelection() {
    if (somethingSelected) {
      selection.empty();
      somethingSelected = false;
      listener.reqRepaint();
    }
  }

  /**
   * Selects by twiddling the contents of 'selection'
   * Then, to actually paint it, call listener.reqRepaint
   */
  public void setSelection(int sx, int sy, int ex, int ey, int dx, int dy) {

    TheView view = (TheView) doc.getDefaultView();

    // Only the vertical extent is stored, offset by the scroll; sel_accept uses it to pick text
    // nodes that overlap the selection.
    sel_y1 = sy + dy;    // relative selection coordinates
    sel_y2 = ey + dy;  // relative selection coordinates

    DNode sn = null;
    DNode en = null;

    int sc_offset = 0;
    int ec_offset = 0;
    // A drag that ends left of its start, and not below the start's text, runs backward.
    boolean back = ex < sx;

    // firstly calculate the start position of the selection
    DOMUIEvent evt = new DOMUIEvent(0);
    evt.setPosX(sx);
    evt.setPosY(sy);
    evt.setScrollX(dx);
    evt.setScrollY(dy);
    // The synthetic event runs through handleEvent only to find the text node under the point in
    // evt.target.
    handleEvent(evt);

    if (evt.target instanceof DTextNode) {
      sn = evt.target;

      // calculate the exact offset inside the textnode
      CSSBox b = view.getCSSBox(sn);

      if (b != null && b instanceof TextBox) {
        // The direction flag tells getCharacterIndex which way to round inside a character,
        // depending on whether the drag moves right or left.
        sc_offset = ((TextBox) b).getCharacterIndex(evt.getPosX(), ((ex - sx) > 0));
        Rectangle r = new Rectangle();
        b.findBoundingBox(r);
        back = back && ey + dy < r.y + r.height;
      }
    } else if ((sn = findTextNode_r((DNode) doc.getDocumentElement(), !back)) != null && back) {
      // An end that is not on text falls back to the first text node in the rows, at 0, on the
      // side the selection begins, or to the last, at its full length, on the side it ends.
      sc_offset = ((DTextNode) sn).getLength();
    }

    // now calculate the end position of the selection
    evt = new DOMUIEvent(0);
    evt.setPosX(ex);
    evt.setPosY(ey);
    evt.setScrollX(dx);
    evt.setScrollY(dy);
    handleEvent(evt);

    if (evt.target instanceof DTextNode) {
      en = evt.target;

      // calculate the exact offset inside the textnode
      CSSBox b = view.getCSSBox(en);

      if (b != null && b instanceof TextBox) {
        ec_offset = ((TextBox) b).getCharacterIndex(evt.getPosX(), ((ex - sx) < 0));
      }

    } else if ((en = findTextNode_r((DNode) doc.getDocumentElement(), back)) != null && !back) {
      ec_offset = ((DTextNode) en).getLength();
    }


    /**
     * the selection is as follows:
     *
     * sn - start node
     * sc - character offset inside the start node
     * en - end node
     * ec - character offset inside the end node
     */
    if (sn == null || en == null) {
      return;
    }

    // add selection
    selection.setRange(sn, sc_offset, en, ec_offset);
    somethingSelected = true;
    listener.reqRepaint();
  } // setSelection

  // ---------------------------------------------------------------------------------------------------

  private final DNode findTextNode_r( final DNode element, final boolean fw ) {

    // The search is depth-first, forward through first/next or backward through last/prev, and
    // returns the first text node whose box overlaps the selection rows.
    if (element != null && (element instanceof DTextNode)) {
      return element;
    }

    if (element == null) {
      return null;
    }

    // if browsing forward -----------------------------------------------------
    if ( fw ) {
      DNode child = element.first;
      while ( child != null ) {
        DNode txtNode = findTextNode_r( child, fw );
        if ( txtNode != null ) {
          if ( sel_accept( txtNode, fw ) ) {
            return txtNode;
          }
        }
        child = child.next;
      } // while
      return null;
    }
    // if browsing backwards ---------------------------------------------------
    else {
      DNode child = element.last;
      while ( child != null ) {
        DNode txtNode = findTextNode_r( child, fw );
        if ( txtNode != null ) {
          if ( sel_accept( txtNode, fw ) ) {
            return txtNode;
          }
        }
        child = child.prev;
      } // while
      return null;
    } // else
  } // findTextNode_r

  // ---------------------------------------------------------------------------------------------------

  /**
   * Returns true when the text node is elegible as start point for text-selection, that is,
   * when its box overlaps the vertical range of the selection.
   * Returning 'false' means that another TextNode will be searched.
   */
  private final boolean sel_accept( final DNode textNode, final boolean fw ) {

    // get textbox
    CSSBox txtBox = ((TheView)textNode.doc.getDefaultView()).getCSSBox( textNode );

    if ( txtBox == null ) {
      return false;
    }

    // sel_tmp is shared and reset before each use, so this method is not reentrant across threads.
    sel_tmp.x = 0;
    sel_tmp.y = 0;
    sel_tmp.width = 0;
    sel_tmp.height = 0;

    txtBox.findBoundingBox( sel_tmp );

    // A box touching the range only at an edge is not accepted, because both bounds are exclusive.
    if ( ( sel_tmp.y + sel_tmp.height ) > sel_y1 && sel_tmp.y < sel_y2 ) {
      return true;
    } else {
      return false;
    }

  }  // sel_accept

  public void paintCallback(Graphics g, ObjectPainter painter) {
    painter.draw(g);
  }
}// class
