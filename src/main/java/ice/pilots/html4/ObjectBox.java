package ice.pilots.html4;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * An object box handles embedded objects and applets
 */
public class ObjectBox extends CSSBox implements EventListener {
    
    /** the object painter that will render the object */
    private ObjectPainter painter;

    /** should the box break before painting? */
    private boolean breakBefore = true;
    /** should the box break after painting? */
    private boolean breakAfter = false;

    /**
     * Set in paintChunk and read by findAbsolutePosition. It stays 0 until the first paint.
     */
    private int dy;
    private int width;
    private int height;
    private DAreaElement focusedArea;

    /**
     * Create a new object box
     */
    ObjectBox(ObjectPainter p, CSSLayout b) {
	super(b);
	painter=p;
	painter.setBox(this);
    }

    /** This object may not have css attributes,
	ask the parent box's element for it
	@param e     the parent box
     */
    void setParentBox(CSSBox e) {
	super.setParentBox(e);
	DMapElement map = getUsemap();

	// Every area is registered for focus and blur so handleEvent can track the highlighted area.
	// dispose removes the same registrations.
	if (map != null) 
	for (int i=0; i<map.getAreas().getLength(); i++) {
	    DAreaElement	a = (DAreaElement) map.getAreas().item(i);
	    a.addEventListener("focus", this, false);
	    a.addEventListener("blur", this, false);
	}

	Color c= e.css.color;
	if (c != null)
	    painter.setForeground(c);
	c= e.css.background_color;
	if (c != null)
	    painter.setBackground(c);
    }

    /**
     * Handle the focus/unfocus event, we are interested in usemap
     * focus'es only.
     */
    public void 
    handleEvent(Event e) {
	DOMEvent evt = (DOMEvent)e;
	if (! (evt.target instanceof DAreaElement) ) return;

	// Only a focus event, while the parent box holds focus, sets the highlighted area. Any other
	// area event clears it, with a repaint only if something was highlighted.
	if (evt.typeId == DOMEvent.FOCUS && cssLayout.focusedBox == getParentBox() ) {
	    focusedArea = (DAreaElement)evt.target;
	    reqRepaint();
	} 
	else if (focusedArea != null) {
	    focusedArea = null;
	    reqRepaint();
	}

    }

    /**
     * Does the ObjectBox's IMG element has a usemap?
     * @return 	the map element or <code>null</code> if no map attached
     */
    private DMapElement getUsemap() {
	DNode node = getDomNode();
	if (node == null || !(node instanceof DElement))
	    return null;

	DElement imgElem  = (DElement)node;	
	String name = imgElem.getAttribute(112);
	// The first character of the value is dropped before the lookup, so a value of length 1 or
	// less names no map.
	if (name == null || name.length()<=1)
	    return null;

	DMapElement ret=null;
	// A named item that is not a DMapElement counts as no map.
	try{ 
	    ret = (DMapElement) imgElem.doc.getMaps().namedItem(name.substring(1));
	} catch(ClassCastException e) {}
	return ret;
    }


    /**
     * Returns the corresponding DOM node, this is taken as the parent's
     * element
     */
    DNode getDomNode() {
	return (parentBox==null) ? null : parentBox.getDomNode();
    }

    /** 
     * Propagate UI event. Map the coordinates to a usemap
     * @param ui   the event to propagate
     * @param xr   x - relative to this box
     * @param yr   y - relative to this box
     * @param x    how far x moves with the event
     * @param y    how far y moves with the event
     */
    public void 
    propagateEvent(DOMUIEvent ui, int xr, int yr, int x, int y) {
	// redirect the ui event to the usemap
	DMapElement map = getUsemap();
	if (map != null) {
	    DAreaElement area = null;
	    DAreaElement nextArea= null;
	    for (int i=0; i<map.getAreas().getLength(); i++) {
		DAreaElement	a = (DAreaElement) map.getAreas().item(i);
		// area tests the point (xr,yr) and nextArea tests (xr+x,yr+y). Where areas overlap, the
		// first matching area in the list wins.
		if (area == null && a.isInside(xr,yr,width,height))
		    area = a;
		if (nextArea == null && a.isInside(xr+x,yr+y,width,height))
		    nextArea = a;
	    }
	    // Exit an area and enter another area, must be both outs
	    // and in'ds, otherwise we get two in'ds if the cursor
	    // moved from one map to the another
	    if (ui.typeId == DOMEvent.MOUSEMOVE && area != nextArea) {
		if (area != null) {  // out'd an area
		    cssLayout.listener.setCursor(Frame.DEFAULT_CURSOR);
		    DOMEvent u = new DOMUIEvent(DOMEvent.MOUSEOUT, area, ui);
		    u.nodeAfterMap = getDomNode();
		    map.doc.processEvent(u);
		}
		if (nextArea != null) { // in'd some area
		    cssLayout.listener.setCursor(Frame.HAND_CURSOR);
		    DOMEvent u = new DOMUIEvent(DOMEvent.MOUSEOVER, nextArea, ui);
		    u.nodeAfterMap = getDomNode();
		    map.doc.processEvent(u);
		}
	    } else if (area != null)  { // mouse move or mouse in
		if (ui.typeId == DOMEvent.MOUSEOVER)
		    cssLayout.listener.setCursor(Frame.HAND_CURSOR);
		else if (ui.typeId == DOMEvent.MOUSEOUT)
		    cssLayout.listener.setCursor(Frame.DEFAULT_CURSOR);
		DOMEvent u = new DOMUIEvent(ui.typeId, area, ui);
		u.nodeAfterMap = getDomNode();
		map.doc.processEvent(u);
	    } 
	} else {
	    DNode node = getDomNode();
	    // With no map, an element that has attribute id 38 set drops the event.
	    if (node instanceof DElement && ((DElement)node).getAttribute(38)!=null)
		return;
	    processEvent(ui, xr+x, yr+y, true);
	}
    }
    
    /** Calculate the document's absolute position of this box
        @param at  position wrapped into a Point object, the found location
	           will be also wrapped into the same object
     */
    public void
    findAbsolutePosition(Point at) {
	// Only y is offset here, and the parent chain adds the rest.
	at.y+= dy;
	if (parentBox !=null) parentBox.findAbsolutePosition(at);
    }

    /**
     * Returns the bounding box.
     */
    void 
    findBoundingBox(Rectangle r) {
        Point o = new Point();
	findAbsolutePosition(o);
	r.x=o.x;
	r.y=o.y;
	r.width=width;
	r.height=height;
    }

    void dispose() {
	DMapElement map = getUsemap();
	if (map != null) {
	    for (int i=0; i<map.getAreas().getLength(); i++) {
		DAreaElement a = (DAreaElement) map.getAreas().item(i);
		a.removeEventListener("focus", this, false);
		a.removeEventListener("blur", this, false);
	    }
	}
	super.dispose();
	focusedArea = null;
	if (painter != null) {
	    painter.setBox(null);
	    painter = null;
	}
    }


    /// CSSBox methods

    /**
     * calculate the box's breaks 
     * and return number of breaks as the result
     */
    int calcBreaks() {
	CSSAttribs css=parentBox.css;
	CSSBox block;
	for (block=parentBox; block != null; block=block.parentBox)
	    if (block instanceof BlockBox) break;
	
	int painterWidth = painter.getWidth();
	int painterHeight = painter.getHeight();

	// calc the image's width
	if (css.width >= 0) {
	    // A percentage width is taken from the nearest enclosing BlockBox, so 50 with a block
	    // width of 400 gives 200. With no block, the raw value is used as is.
	    if (block!=null && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
		totalWidth=width=css.width * block.width / 100;
	    else
		totalWidth=width=css.width;
	} else if (painterWidth > 0) {
	    // Zoom and shift the width
	    totalWidth=width=(painterWidth * cssLayout.zoom) >>8;
	} else {
	    // This 10-pixel size is used when neither CSS nor the painter gives one.
	    totalWidth=width=10; 
	}
	// calc the image's height
	if (css.height >=0){
	    if (block!=null && (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0)
		height=css.height * block.height / 100;
	    else 
		height=css.height;
	} else if (painterHeight > 0) {
	    // Zoom and shift the height
	    height=(painterHeight * cssLayout.zoom) >>8;
	} else {
	    height=10; 
	}
	painter.setSize(width, height);

	// Count the breaks before and after the object
	numBreaks=0;
	if (breakBefore) {
	    numBreaks++; // break before
	}
	if (breakAfter) {
	    numBreaks++; // break after
	}

	return numBreaks;
    }

    /**
     * Offsets are written starting at index num. The returned count comes from calcBreaks, so
     * calcBreaks must run first.
     */
    int getBreaks(int[] breaks, int num)
    {
	if (breakBefore) {
	    breaks[num++] = 0;
	}
	if (breakAfter) {
	    breaks[num++] = width;
	}
	return numBreaks;
     }

    int getChunkDescentAscent(int ofs, int len) {
	return height;
    }

    /**
     * paint a chunk of the box with normal flow of control.
     * leftStart is the left start position in this box.
     */
    void paintChunk(Graphics parent, int leftStart, int len, int descent, int ascent ) {
	CSSAttribs css = parentBox.css;
	Graphics g;
	// By default the object's bottom sits on the baseline. With ascent 12, descent 4 and
	// height 30, dy is -18. Type 16 puts it at the top, and type 17 puts its bottom at
	// ascent+descent.
	dy = ascent - height;
	if( css.vertical_align_type == 16 ) {
	    dy = 0;
	} else if( css.vertical_align_type == 17 ) {
	    dy = ascent + descent - height;
	}

	// create a subcontext for the image
	g=parent.create(leftStart, dy, width, height);
        cssLayout.paintCallback(g, painter);
	if (focusedArea != null)
	    drawUsemapArea(g, focusedArea);

	g.dispose();
	if( (css.misc & CSSAttribs.MISC_OUTLINE) != 0 ){
	    outlinePainter.addRectangle(this,leftStart,dy,width,height,
				css.outline_width,
				css.outline_color,
				css.outline_style);
	}
    }

    public void
    invalidate() {
	super.invalidate();
    }

    public void
    reqReflow() {
	super.reqReflow();
    }

    public void
    reqRepaint() {
	Point at = new Point();
	findAbsolutePosition(at);
	if (cssLayout != null && cssLayout.listener != null) {
	    // The repaint area grows by the widest outline stroke on every side, so outlines are
	    // redrawn too.
	    int maxStroke = outlinePainter.getMaxStrokewidth();
	    cssLayout.listener.reqRepaint(at.x - maxStroke, at.y - maxStroke, 
				      width + 2*maxStroke, height + 2*maxStroke);
	}
    }

    /**
     * Draw the usemap area frame.
     */
    private final void
    drawUsemapArea(Graphics g, DAreaElement a) {
	if (!a.checkCoords()) return;
	int[] coords = a.coords;
	String shape = a.getShape();

	g.setColor(Color.lightGray);
	// In XOR mode, drawing the same frame a second time erases it.
	g.setXORMode(Color.black);

	if (shape == null || shape.equalsIgnoreCase("rect")) {
	    // A negative coordinate is a percentage of the box size, so -50 with a width of 200 gives
	    // 100.
	    int x1 = coords[0] >= 0 ? coords[0] : (- coords[0] * width / 100);
	    int y1 = coords[1] >= 0 ? coords[1] : (- coords[1] * height / 100);
	    int x2 = coords[2] >= 0 ? coords[2] : (- coords[2] * width / 100);
	    int y2 = coords[3] >= 0 ? coords[3] : (- coords[3] * height / 100);
	    g.drawRect(x1, y1, x2 - x1, y2 - y1);
	} else if (shape.equalsIgnoreCase("circle")) {
	    int cx = coords[0] >= 0 ? coords[0] : (- coords[0] * width / 100);
	    int cy = coords[1] >= 0 ? coords[1] : (- coords[1] * height / 100);
	    // a percentage radius is relative to the smaller side
	    int radius =  coords[2] >= 0 ? coords[2] :
		((width < height ? (- coords[2] * width / 100 )
		  : (- coords[2] * height / 100 ))); 
	    g.drawOval(cx - radius, cy - radius, radius*2, radius*2);
	} else if (shape.equalsIgnoreCase("poly")) {
	    int fx = coords[0] >= 0 ? coords[0] : (- coords[0] * width / 100);
	    int fy = coords[1] >= 0 ? coords[1] : (- coords[1] * height / 100);
	    int x1 = fx, x2, y1 = fy, y2;
	    int i = 2;
	    // Coordinates are read two at a time as x,y pairs. The final line closes the shape back to
	    // the first point.
	    while (i < coords.length) {	
		x2 = coords[i++] >= 0 ? coords[i-1] 
		    : (- coords[i-1] * width / 100);
		y2 = coords[i++] >= 0 ? coords[i-1] 
		    : (- coords[i-1] * height / 100);
		g.drawLine(x1, y1, x2, y2);
		x1 = x2; y1 = y2;
	     }
	    g.drawLine(x1, y1, fx, fy);
	}
    }
}
