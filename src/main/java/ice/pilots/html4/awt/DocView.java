package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.DocumentView;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * the display pane for browser pilots
 */
class DocView extends Panel  implements
    EventListener,
    DocumentView,
    AdjustmentListener,
    MouseListener,
    MouseMotionListener,
    CSSLayoutListener {

    // *** creation parameters
    ThePilot thePilot;

    // *** parts of the view component itself
    CSSLayout cssLayout;
    DDocument doc;
    Scrollbar vbar;
    Scrollbar hbar;
    DocPanel docPanel;

    // Width used for layout; a marker line is painted at this column

    int layoutWidth = 1;

    // Scrolling variables (0 = left button, 1 = right button, -1 = none)

    private int scrollButton = 1; // For scrolling window documents
    private int scrollMouseX = -1;
    private int scrollMouseY = -1;

    // Selection variables (0 = left button, 1 = right button, -1 = none)

    private int selectButton; // For selecting text
    private int selectMouseX = -1;
    private int selectMouseY = -1;

    // Fields used for handling browser specific system properties.

    private boolean pjavaMode = false;
    private boolean cursorChange = true;


    /**
    *  the DocView class
    */

    DocView(
        ThePilot thePilot,
        CSSLayout cssLayout,
        int overflow) {
        this.thePilot = thePilot;
        this.doc = (DDocument)thePilot.getDocument();
        this.cssLayout = cssLayout;
        thePilot.addPersistentDOMEventListener("focus",this,false);
        setLayout(new BorderLayout());
        docPanel = new DocPanel(this);

        // Property reads can throw, for example a SecurityException; any failure leaves the
        // defaults. The defaults are select with the left button and scroll with the right.
        // Unrecognised values also leave the default.
        try {
            // Read the browser specific system properties
            String prop = System.getProperty("ice.browser.pjava");
            if (prop != null && prop.equalsIgnoreCase("true"))
                pjavaMode = true;
            prop = System.getProperty("ice.pilots.html4.cssCursor");
            if (prop != null && prop.equalsIgnoreCase("false"))
                cursorChange = false;
            prop = System.getProperty("ice.pilots.html4.selectButton");
            if (prop != null) {
                if (prop.equals("left")) {
                    selectButton = 0;
                } else if (prop.equals("right")) {
                    selectButton = 1;
                } else if (prop.equals("none")) {
                    selectButton = -1;
                }
            }

            prop = System.getProperty("ice.pilots.html4.scrollButton");
            if (prop != null) {
                if (prop.equals("left")) {
                    scrollButton = 0;
                } else if (prop.equals("right")) {
                    scrollButton = 1;
                } else if (prop.equals("none")) {
                    scrollButton = -1;
                }
            }

        } catch (Exception exc) {
            // Never mind!
        }

        // Create scrollbars unless in pjava mode or the overflow mode is 2

        if (!pjavaMode
            && overflow != 2) {
            vbar = new Scrollbar(Scrollbar.VERTICAL);
            hbar = new Scrollbar(Scrollbar.HORIZONTAL);
        }
        docPanel.addMouseMotionListener(this);
        docPanel.addMouseListener(this);
        add(docPanel, BorderLayout.CENTER);

        if (vbar != null) {
            add(vbar, BorderLayout.EAST);
            add(hbar, BorderLayout.SOUTH);
            vbar.addAdjustmentListener(this);
            hbar.addAdjustmentListener(this);
        }

        cssLayout.addCSSLayoutListener(this);

        // Create and attach a new focus manager to the view
        FocusManager fm = new FocusManager(doc,cssLayout);
        setFocusManager(fm);
        thePilot.addPersistentDOMEventListener("keydown", getFocusManager(), false);
        thePilot.addPersistentDOMEventListener("mousedown", getFocusManager(), false);

        // Create and attach a scroll handler, smooth if requested by system property

        String scroll = null;
        try {
            scroll = System.getProperty("ice.browser.scroll");
        } catch (RuntimeException re) { };

        // Any value other than "smooth", in any case, selects the default handler.
        if ((scroll == null) || !scroll.equalsIgnoreCase("smooth")) {
            setScrollHandler(new DefaultScrollHandler(this));
        }  else
            setScrollHandler(new SmoothScrollHandler(this));

        // add the document view as the keyboard consumer
        // of last resort

        thePilot.addPersistentDOMEventListener("keydown", this, false);

    }

    /**
     * Focus goes to the inner DocPanel, which is traversable, not to this container.
     */
    public boolean isFocusTraversable() {
        return false;
    }

    /**
     *  setScrollHandler
     */
    public void setScrollHandler(ScrollHandler s)
    {
        // The previous handler is disposed before it is replaced.
        if (scrollHandler != null)
            scrollHandler.dispose();
        this.scrollHandler = s;
    }

    /**
     *  get the document view scroll handler.
     */
    public ScrollHandler getScrollHandler()
    {
        return scrollHandler;
    }

    private FocusManager focusManager;
    private ScrollHandler scrollHandler;

    /**
     *  set the document view focus manager.
     */
    public void setFocusManager(FocusManager s) {
        this.focusManager = s;
        cssLayout.setFocusManager(s);
    }

    /**
     *  get the document view focus manager.
     */
    public FocusManager getFocusManager()
    {
        return focusManager;
    }

    /**
     *  handle events forwarded by the document consumers
     */
    public void handleEvent(Event evt) {
        DOMUIEvent domUIEvent = (DOMUIEvent)evt;
        ScrollHandler scrollHandler = getScrollHandler();

        int evtTypeId = domUIEvent.getTypeId();
        if (evtTypeId == DOMEvent.FOCUS) {
            // scroll request by position
            int dx = domUIEvent.getPosX();
            int dy = domUIEvent.getPosY();
            scrollHandler.scrollRequest(dx,dy);
            return;
        }
        else if (evtTypeId == DOMEvent.KEYDOWN) {

            // Keys that were cancelled, or that went to an object painter, are not used for
            // scrolling.
            if (domUIEvent.isDefaultCancelled())
                return;
            if (domUIEvent.getObjectPainter() != null)
                return;

            // keyboard event: scroll, copy or zoom
            switch ((int)domUIEvent.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                scrollHandler.scrollRequest(3);
                return;
            case KeyEvent.VK_RIGHT:
                scrollHandler.scrollRequest(4);
                return;
            case KeyEvent.VK_DOWN:
                scrollHandler.scrollRequest(2);
                return;
            case KeyEvent.VK_UP:
                scrollHandler.scrollRequest(1);
                return;
            case KeyEvent.VK_PAGE_DOWN:
                scrollHandler.scrollRequest(6);
                return;
            case KeyEvent.VK_PAGE_UP:
                scrollHandler.scrollRequest(5);
                return;
            case KeyEvent.VK_HOME:
                scrollHandler.scrollRequest(7);
                return;
            case KeyEvent.VK_END:
                scrollHandler.scrollRequest(8);
                return;
            case KeyEvent.VK_C:
            case KeyEvent.VK_X:
                // Ctrl+X copies just like Ctrl+C. With no selection, the key falls through and
                // nothing happens.
                if (domUIEvent.getCtrlKey()==true) {
                    // implement copy
                    String selection = thePilot.getSelectedText();
                    if (selection!=null && selection.length()>0)
                    {
                        Toolkit toolkit = Toolkit.getDefaultToolkit();
                        Clipboard clipboard = toolkit.getSystemClipboard();
                        StringSelection ss = new StringSelection(selection);
                        clipboard.setContents(ss, ss);
                        return;
                    }
                }
                break;
            case KeyEvent.VK_ADD:
                // Each keypress changes the zoom by 16 units.
                cssLayout.setZoom(cssLayout.getZoom()+ 16);
                return;
            case KeyEvent.VK_SUBTRACT:
                cssLayout.setZoom(cssLayout.getZoom() - 16);
                return;
            }
        }
    }


    /* *************************************************
     *
     * methods required by DocumentView
     *
     ***************************************************/

    /**
     *  the scroll position
     */
    public Point getScrollPosition(Point p) {
        if (docPanel != null) {
            // The pending position, so a get right after a set sees the new value.
            p.x = docPanel.nsx;
            p.y = docPanel.nsy;
        }
        return p;
    }

    /**
     *  get the view dimension
     */
    public Dimension getViewDimension(Dimension d) {
        if (docPanel != null) {
            // return the dimension as matched to the view.
            Dimension size = docPanel.getSize();
            d.width = size.width;
            d.height = size.height;
        }
        return d;
    }

    /**
     *  get the document dimension
     */
    public Dimension getDocumentDimension(Dimension d) {
        d.width  = cssLayout.getWidth();
        d.height = cssLayout.getHeight();
        return d;
    }

    /**
     *  set the scrolling position of the view
     */
    public void setScrollPosition(int x, int y) {
        if (vbar != null) {
            hbar.setValue(x);
            vbar.setValue(y);
            docPanel.scroll(hbar.getValue(), vbar.getValue());
        } else {
            // Without scrollbars the position is clamped by hand to 0 .. document size minus view
            // size. For example, with a width of 1200, a view of 800 and x 500, x becomes 400.
            // With scrollbars, the bars clamp the values and the panel scrolls to what they
            // report.
            int mx = cssLayout.getWidth() - docPanel.getSize().width;
            if (mx < 0)
                mx = 0;
            int my = cssLayout.getHeight() - docPanel.getSize().height;
            if (my < 0)
                my = 0;

            if (x < 0)
                x = 0;
            else if (x >= mx)
                x = mx;

            if (y < 0)
                y = 0;
            else if (y >= my)
                y = my;

            docPanel.scroll(x, y);
        }

    }

    /**
     *  determines if a points is visible on the screen
     */
    public boolean isVisibleOnScreen(int x, int y) {
        // copy the scroll position and the view dimensions.
        Point sp =  new Point();
        getScrollPosition(sp);
        Dimension vd = new Dimension();
        getViewDimension(vd);

        // return true if the point lies visible in the viewport.
        return ((x>=sp.x && x<=(sp.x+vd.width) &&
                 (y>=sp.y && y<=(sp.y+vd.height))));
    }


    /**
     *  set the cursor of the view
     */
    public void setCursor(int cursor) {
        if (cursorChange) {
            Cursor c = Cursor.getPredefinedCursor(cursor);
            if (c != null) {
                // The cursor is set only when it differs, and not at all when cssCursor is
                // "false".
                if ( c != docPanel.getCursor())
                    docPanel.setCursor(c);
            }
        }
    }

    /**
     *   request that the view completely reflows.
     */
    public void reqReflow() {
        docPanel.reflow_req = true;
    }

    /**
     *   request that the view  repaints.
     */
    public void reqRepaint() {
        docPanel.repaint();
    }

    /**
     *   request that the view  repaints a given rectangle.
     */
    public void reqRepaint(int x, int y, int width, int height) {
        // Document coordinates are converted to panel coordinates by subtracting the current
        // scroll offset.
        docPanel.repaint(x - docPanel.sx, y - docPanel.sy, width, height);
    }

    /**
     *   clear the whole document view
     */
    public void reqClear() {
        docPanel.removeAll();
        // Current and pending offsets are both zeroed, so the next paint does no copyArea from the
        // old position.
        docPanel.sx =docPanel.sy =docPanel.nsx =docPanel.nsy = 0;
        if (vbar != null) {
            vbar.setValue(0);
            hbar.setValue(0);
        }
        docPanel.repaint();
    }

    /**
     *  request notification from the layout engine when the document has auto layout
     *  components
     */
    public void beginAutoLayout() {
        // The first auto layout check comes after 2 idle ticks.
        docPanel.max_auto_delay = 2;
        docPanel.auto_delay_counter = 2;
    }

    /**
     *  stops growing the auto layout delay
     */
    public void endAutoLayout() {
        docPanel.max_auto_delay = 0;
    }

    /**
     *    turn on or turn off auto repaint; does nothing.
     */
    public void setAutoRepaint(boolean on) {
    }

    /**
     *    tests to see if the document view is repainting regularly
     */
    public boolean doesAutoRepaint() {
        return true;
    }

    /* ********************************************
     *
     * event listeners
     *
     **********************************************/

    /**
     * adjustment Value Listener
     */
    public void adjustmentValueChanged(AdjustmentEvent evt) {
        docPanel.scroll(hbar.getValue(), vbar.getValue());
    }

    /* ********************************************
     *
     * mouse based reactions
     *
     **********************************************/


    /**
     *  mouse moved
     *
     */
    public void mouseMoved(MouseEvent evt) {
    }

    /**
     *  mouse dragged - window scrolling or selection
     */
    public void mouseDragged(MouseEvent evt) {
        // Scroll dragging is checked first, so if both settings name the same button, scrolling
        // wins. The first drag event only records the anchor. Each later event moves the document
        // opposite to the pointer: dragging 30 pixels down scrolls 30 pixels up.
        if (isButtonDown(scrollButton, evt)) {
            if (scrollMouseX >= 0)
                setScrollPosition(docPanel.nsx + scrollMouseX - evt.getX(),
                                  docPanel.nsy + scrollMouseY - evt.getY());

            scrollMouseX = evt.getX();
            scrollMouseY = evt.getY();
        } else if (isButtonDown(selectButton, evt)) {
            // The selection anchor is fixed at the first drag event. Later events extend the
            // selection from it, and the scroll offsets let the layout convert to document
            // coordinates.
            if (selectMouseX >= 0 ) {
                cssLayout.setSelection(selectMouseX,selectMouseY,evt.getX(), evt.getY(),
                                       docPanel.sx, docPanel.sy);
            } else {
                selectMouseX = evt.getX();
                selectMouseY = evt.getY();
            }
        }
    }

    /*
     *  mouse clicked
     */

    public void mouseClicked(java.awt.event.MouseEvent evt) {

    } // NOP


    /*
     *  mouse pressed - requests focus and clears the selection.
     */
    public void mousePressed(MouseEvent evt) {
        docPanel.requestFocus();
        cssLayout.clearSelection();
    }

    /*
     *   mouse released - ends scroll and selection drags.
     */
    public void mouseReleased(MouseEvent evt) {
        docPanel.mouse_dragged = false;
        scrollMouseX = -1;
        selectMouseX = -1;
    }

    public void mouseEntered(java.awt.event.MouseEvent evt)
    {
    }

    /**
     *  Mouse exited cancels the window drag events currently begin implemented
     *  for window scrolling.
     */
    public void mouseExited(MouseEvent evt) {
        // Only the scroll drag ends on exit; a selection drag keeps its anchor until release.
        docPanel.mouse_dragged = false;
        scrollMouseX = -1;
    }


    /**
     *  This method provides a simple mechanism for checking whether or
     *  not the configured mouse button is currently being pressed.
     */
    private boolean isButtonDown(int button, InputEvent evt) {
        if (button < 0) {
            return false;
        }

        int modifiers = evt.getModifiers();

        // We consider a button pressed if it's the only button
        // on the mouse or if the appropriate mask is set.
        if (button == 0
            && (modifiers == 0 || (modifiers & InputEvent.BUTTON1_MASK) != 0)) {
            return true;
        } else if (button == 1
                   && ((modifiers & InputEvent.BUTTON3_MASK) != 0)) {
            return true;
        }

        return false;
    }


    static class DocPanel
        extends Panel
        implements Runnable {

        private DocView docView;

        int sx;
        int sy;
        int nsx;
        int nsy;
        private Image img;
        private Graphics gg;

        private int delay_counter;

        boolean reflow_req = false;
        private boolean clear_req = false;
        boolean validate_req = false;

        private volatile Thread thread;
        private volatile boolean threadActive = false;

        private boolean childrenHidden = false;


        boolean mouse_dragged = false;

        int auto_delay_counter;
        int max_auto_delay = 2;


        DocPanel(DocView docView) {
            this.docView = docView;
            setLayout(null);
        }

        public boolean isFocusTraversable() {
            return true;
        }

        /**
         * Every child starts hidden and is shown by showChildren once the layout or the scrolling
         * settles.
         */
        public Component add(Component comp) {
            // Start hidden for speed
            comp.setVisible(false);
            super.add(comp);
            return comp;
        }

        /**
         * A new worker thread is started each time the panel gets a peer.
         */
        public void addNotify() {
            super.addNotify();
            thread = new Thread(this, "html4-awt");
            threadActive = true;
            thread.start();
        }

        public void removeNotify() {
            threadActive = false;
            thread = null;
            super.removeNotify();
        }

        /**
         * This background loop applies pending requests in a fixed order: clear, then validate,
         * then reflow. It sleeps 100 ms only when no request is pending. The loop ends once
         * removeNotify clears threadActive, or addNotify starts another worker, after at most one
         * more sleep.
         */
        public void run() {
            while (threadActive && thread == Thread.currentThread()) {
                if (clear_req) {
                    removeAll();
                    clear_req = false;
                }

                if (validate_req) {
                    // reflow_req is dropped here; when validation lays this panel out, doLayout
                    // requests the reflow again at the new size.
                    validate_req = false;
                    reflow_req = false;
                    getParent() .validate();
                }

                // A reflow requested while the panel is hidden stays pending until it becomes
                // visible.
                if (reflow_req && isVisible()) {
                    reflow_req = false;
                    reflowImpl(docView.layoutWidth);
                    repaint();
                }
                if (!reflow_req && !validate_req && !clear_req) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception x) {}
                    // Each scroll resets delay_counter to 3, so children stay hidden until there
                    // have been about three idle ticks (roughly 300 ms) with no further scrolling.
                    if (delay_counter > 0) {
                        delay_counter--;
                        if (delay_counter == 0) {
                            showChildren();
                        }
                    }
                    // checkAutoLayout is called with a growing interval: after beginAutoLayout it
                    // runs after 2 ticks, then 4, then 8, and so on. Once endAutoLayout sets
                    // max_auto_delay to 0, the next firing doubles 0 to 0 and the counter stops.
                    if (auto_delay_counter > 0) {
                        auto_delay_counter--;
                        if (auto_delay_counter == 0) {
                            docView.cssLayout.checkAutoLayout();
                            max_auto_delay *= 2;
                            auto_delay_counter = max_auto_delay;
                        }
                    }
                }
            }
        }

        /**
         * The tree lock is taken because both the run thread and the event thread walk the child
         * list. childrenHidden prevents the loop from repeating during rapid scrolling.
         */
        private void hideChildren() {
            delay_counter = 3;
            synchronized (getTreeLock()) {
                if (!childrenHidden) {
                    childrenHidden = true;
                    int count = getComponentCount();
                    for (int i = 0; i < count; i++) {
                        Component comp = getComponent(i);
                        if (comp.isVisible())
                            comp.setVisible(false);
                    }
                }
            }
        }

        /**
         * Only Movable children are made visible again, after syncLocation places them at the
         * current scroll offset.
         */
        private void showChildren() {
            synchronized (getTreeLock()) {
                childrenHidden = false;
                int count = getComponentCount();
                for (int i = 0; i < count; i++) {
                    Component comp = getComponent(i);
                    if (comp instanceof Movable) {
                        ((Movable)comp).syncLocation(sx, sy);
                        comp.setVisible(true);
                    }
                }
            }
        }

        public void doLayout() {
            Dimension d = getSize();
            int width = d.width;
            int height = d.height;
            // Dispose the internal image if the size of our panel changes
            if (img != null) {
                if (img.getWidth(null) != width
                    || img.getHeight(null) != height) {
                    img = null;
                }
            }
            // The layout width follows the panel width except during a drag.
            if (!mouse_dragged)
                docView.layoutWidth = width;
            docView.reqReflow();
        }

        /**
         * Only the pending offsets change here; paint reconciles sx and sy with nsx and nsy.
         */
        void scroll(int x, int y) {
            nsx = x;
            nsy = y;
            // Temporarily hide the child components for immediate response
            hideChildren();
            // Paint the new position as soon as possible
            repaint();
        }

        void reflowImpl(int reflow_width) {
            // Timing
            long start = System.currentTimeMillis();
            // Reflow this document in its entirety
            CSSLayout cssLayout = docView.cssLayout;
            try {
                cssLayout.layout(reflow_width, getSize().height);
            } catch (Exception x) {
                System.err.println("layout exception");
                x.printStackTrace();
            }

            // Reset the scrollbars to their new values
            Scrollbar vbar = docView.vbar;
            Scrollbar hbar = docView.hbar;
            if (vbar != null && isVisible()) {
                int value = vbar.getValue();
                int maximum = cssLayout.getHeight();
                int size = getSize().height;
                // The visible amount is capped at the document size, and the value is pinned so
                // that value + size never passes the end. For example, with a document height of
                // 1000, a view of 400 and a value of 700, the value becomes 600. A document
                // shorter than the view gives size = maximum and value 0. sx and sy follow, so the
                // view never points past the end.
                if (size >= maximum)
                    size = maximum;
                if (value + size >= maximum)
                    nsy = sy = value = maximum - size;
                vbar.setValues(value, size, 0, maximum);
                vbar.setBlockIncrement(size);
                vbar.setUnitIncrement(20);

                value = hbar.getValue();
                maximum = cssLayout.getWidth();
                size = getSize().width;
                if (size >= maximum)
                    size = maximum;
                if (value + size >= maximum)
                    nsx = sx = value = maximum - size;
                hbar.setValues(value, size, 0, maximum);
                hbar.setBlockIncrement(size);
                hbar.setUnitIncrement(20);

                // Showing or hiding a scrollbar changes the panel size, so validate_req makes the
                // run loop revalidate the parent.
                if (cssLayout.getHeight() <= getSize().height) {
                    if (vbar.isVisible()) {
                        vbar.setVisible(false);
                        validate_req = true;
                    }
                } else if (!vbar.isVisible()) {
                    vbar.setVisible(true);
                    validate_req = true;
                }

                if (cssLayout.getWidth() <= getSize().width) {
                    if (hbar.isVisible()) {
                        hbar.setVisible(false);
                        validate_req = true;
                    }
                } else if (!hbar.isVisible()) {
                    hbar.setVisible(true);
                    validate_req = true;
                }
            }

            cssLayout.postLayout();

            long layoutDelta = System.currentTimeMillis() - start;
            showChildren();
        }

        public void update(Graphics g) {
            paint(g);
        }

        public void paint(Graphics g) {
            // Timing
            long paintDelta;
            long start = System.currentTimeMillis();

            Dimension d = getSize();
            if (img == null) {
                try {
                    img = createImage(d.width, d.height);
                    gg = img.getGraphics();
                } catch (Exception x) {
                    return;
                }
            }

            // Don't reuse the screen contents if we need the entire
            // canvas redrawn anyway
            if (docView.cssLayout.containsFixedBoxes() || nsx != sx) {
                // Making sy equal nsy here skips both copyArea branches below, so the whole clip
                // is repainted: fixed boxes would move if old pixels were reused, and horizontal
                // moves are never done by copying.
                sx = nsx;
                sy = nsy;
            }

            // Scroll vertically by copying the still visible area
            if (nsy < sy) {
                if (sy - nsy < d.height) {
                    g.copyArea(0, 0, d.width, d.height - (sy - nsy), 0, sy - nsy);
                    g.setClip(0, 0, d.width, sy - nsy);
                }
            } else if (nsy > sy) {
                if (nsy - sy < d.height) {
                    g.copyArea(0, nsy - sy, d.width, d.height - (nsy - sy), 0, sy - nsy);
                    g.setClip(0, d.height - (nsy - sy), d.width, nsy - sy);
                }
            }
            // The new offsets are committed only after the copy, because paintInto must draw with
            // the new position.
            sy = nsy;
            sx = nsx;

            Rectangle r = g.getClipBounds();
            // A null clip means the whole panel is painted.
            if (r == null) {
                g.setClip(0, 0, d.width, d.height);
                r = g.getClipBounds();
            }
            gg.setClip(r);
            paintInto(gg, r);
            if (img != null) {
                // Only the clipped rectangle is copied from the offscreen image, to the same place
                // on screen.
                g.drawImage(img, r.x, r.y, r.x + r.width, r.y + r.height, r.x,
                            r.y, r.x + r.width, r.y + r.height, null);
            }

            paintDelta = System.currentTimeMillis() -start;
        }

        private void paintInto(Graphics g, Rectangle r) {
            // Document content is painted in document coordinates, so the clip rectangle is
            // shifted by the scroll offset too.
            g.translate(-sx, -sy);
            g.setClip(r.x + sx, r.y + sy, r.width, r.height);
            docView.cssLayout.paint(g);

            // Fixed elements are painted in view coordinates.
            g.translate(sx, sy);
            docView.cssLayout.paintFixed(g);

            g.setColor(Color.blue);
            int mx =  docView.layoutWidth;
            g.drawLine(mx, 0, mx, getSize().height);
        }


    }


}
