/*
 * Base class for boxes in a CSS layout tree: each box links to its parent and next sibling, keeps
 * its offset from the parent, min/max widths and a style record, and leaves layout, breaking and
 * painting hooks for subclasses to fill in. Events are handled at the box and passed to the
 * document of the box's DOM node, and repaint or reflow requests go to the layout's listener. The
 * painting helpers draw background colors and tiled images, including fixed attachment, and
 * borders with diagonal corner joins. As an ImageObserver the box receives background image
 * loading updates, replaces small images with a pretiled copy and requests repaints. Painting
 * writes back into the style: the root takes over its first child's background, and resolved
 * border colors are stored.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

abstract class CSSBox implements ImageObserver
{
    /**
     * Values returned by getType; this base class always reports BOX_INLINE.
     */
    static final int BOX_INLINE = 0;
    static final int BOX_BLOCK = 1;
    static final int BOX_FLOAT_PLACEHOLDER = 2;

    // parent box
    protected CSSBox parentBox;
    // next box
    protected CSSBox next;
    // reference to layout
    protected CSSLayout cssLayout;
    // style
    CSSAttribs css;
    byte dynamic;
    int numBreaks;
    int totalWidth;
    // box outlines painter
    OutlinePainter outlinePainter;

    // dimension
    // minimum width; reset to 0 by invalidate()
    int minWidth;
    // maximum width
    int maxWidth;
    // offset relative to the parent box
    int ox, oy;
    int width, height;

    // construct the box
    protected CSSBox(CSSAttribs css, CSSLayout cssLayout)
    {
        this.css = css;
        this.cssLayout = cssLayout;
        
        // The painter is cached here, so reqRepaint can read the stroke width without going
        // through cssLayout; dispose does not clear it.
        this.outlinePainter = cssLayout.outlinePainter;
    }

    // construct the box without style
    protected CSSBox(CSSLayout cssLayout)
    {
        this.cssLayout = cssLayout;
        
        this.outlinePainter = cssLayout.outlinePainter;
    }

    // dispose
    void dispose()
    {
        // Only the tree and layout links are dropped; css and outlinePainter stay set, so calls
        // that reach cssLayout after this fail.
        parentBox = null;
        cssLayout = null;
        next = null;
    }

    // set parent box
    void setParentBox(CSSBox box)
    {
        parentBox = box;
    }

    // get parent box
    final CSSBox getParentBox()
    {
        return parentBox;
    }

    CSSBox getFirstChild()
    {
        return null;
    }

    int getType()
    {
        return BOX_INLINE;
    }

    // invalidate metrics of this box and all its parents
    void invalidate()
    {
        // Walks from this box up through every ancestor to the root; only minWidth is reset, and
        // maxWidth keeps its old value.
        CSSBox box = this;
        while (box != null) {
            box.minWidth = 0;
            box = box.parentBox;
        }
    }
    
    // propagate mouse out event (go UP!!!)
    protected final void propagateMouseOut(int ox, int oy, DOMUIEvent origEvent)
    {
        // A new MOUSEOUT event wraps the original one and is dispatched with a zero delta, so the
        // coordinates pass through unchanged.
        DOMUIEvent event = new DOMUIEvent(DOMEvent.MOUSEOUT, null, origEvent);
        propagateEvent(event, ox, oy, 0, 0);
    }

    // propagate mouse over event (go UP!!!)
    protected final void propagateMouseOver(int ox, int oy, DOMUIEvent origEvent)
    {
        DOMUIEvent event = new DOMUIEvent(DOMEvent.MOUSEOVER, null, origEvent);
        propagateEvent(event, ox, oy, 0, 0);
    }

    // propagate event in reverse order from leaf to root (go UP!!)
    void propagateEvent(DOMUIEvent event, int x, int y, int dx, int dy)
    {
        // In this base form the delta is added to the coordinates and the event is handled here as
        // bubbling; nothing in this method calls parentBox.
        processEvent(event, x + dx, y + dy, true);
    }

    // process some event
    void processEvent(DOMUIEvent event, int x, int y, boolean bubbling)
    {
        // Focus and blur events are not dispatched while bubbling. Other events are sent to
        // the document only when this box has a DOM node.
        if (bubbling && (event.typeId != DOMEvent.FOCUS) && (event.typeId != DOMEvent.BLUR)) {
            // The target is assigned even when it is null; without a DOM node the event is not
            // sent to any document.
            event.target = getDomNode();
            if (event.target != null) {
                event.posX = x;
                event.posY = y;
                event.target.doc.processEvent(event);
            }
        }
    }

    // find absolute position of the element
    void findAbsolutePosition(Point point)
    {
        // Adds this box's offset, then each ancestor's in turn, to the given point. For a box at
        // ox=5 inside a parent at ox=10 under a root at 0, x grows by 15. Callers pass a zeroed
        // point to get absolute coordinates.
        point.x += ox;
        point.y += oy;
        if (parentBox != null) {
            parentBox.findAbsolutePosition(point);
        }
    }

    // find box's content bounding box
    void findBoundingBox(Rectangle dim)
    {
    }

    DNode getDomNode()
    {
        return null;
    }

    // calculate word-break positions for this chunk
    int calcBreaks()
    {
        // Hook for inline chunks; the base box has no breaks and reports 0.
        return 0;
    }

    // get chunk's breaks to fill the desired width
    int getBreaks(int[] breaks, int ofs)
    {
        return 0;
    }

    // get descent-ascent information for this chunk
    int getChunkDescentAscent(int ofs, int len)
    {
        return 0;
    }

    // paint the inline chunk to the graphics
    void paintChunk(Graphics g, int ofs, int len, int descent, int ascent)
    {
    }

    // calculate minimum and maximum widths
    void calcMinMaxWidths()
    {
    }

    // absolute positions adjustment
    void layout(int availWidth, int availHeight, FloatManager floats)
    {
    }

    // paint
    void paint(Graphics g)
    {
    }

    // add box
    CSSBox addChild(CSSBox box)
    {
// The base box takes no children; it reports the attempt and returns itself unchanged.
System.out.println("Cannot add a child "+box+" box to "+this);
        return this;
    }

    // request reflow from top
    void reqReflow()
    {
        // Quietly does nothing once cssLayout is cleared by dispose, or when no listener is
        // attached.
        if ((cssLayout != null) && (cssLayout.listener != null)) {
            cssLayout.listener.reqReflow();
        }
    }

    // request repaint of the box's bounding area, or of everything if it is empty
    void reqRepaint()
    {
        // Any exception, such as a NullPointerException after dispose, is ignored, so a repaint
        // request never throws.
        try {
            Rectangle bbox = new Rectangle();
            findBoundingBox(bbox);

            // An empty bounding box repaints everything. Otherwise the box grows by the maximum
            // outline stroke on every side: bbox (10,20,30,40) with stroke 2 repaints
            // (8,18,35,45).
            if (bbox.width == 0) {
                cssLayout.listener.reqRepaint();
            }
            else {
                int added = outlinePainter.getMaxStrokewidth();
                cssLayout.listener.reqRepaint(bbox.x - added, bbox.y - added, 
                                              bbox.width + 1 + 2 * added, bbox.height + 1 + 2 * added);
            }
        }
        catch (Exception ex) {
        }
    }

    public String toString()
    {
        DNode node = getDomNode();
        String nodeString = "NoNode";
        if (node != null) {
            nodeString = node.toString();
        }
        // Shows the default object identity followed by the DOM node, or NoNode when there is
        // none.
        return super.toString() + "[" + nodeString + "]";
    }    

    //
    // Painting
    //

    protected void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int offsetY)
    {
        // prepare colors and image
        Color bgColor = css.background_color;
        // background_image is held as an Object, and only Image instances are painted.
        Image bgImage = null;
        if ((css.background_image != null) && (css.background_image instanceof Image)) {
            bgImage = (Image)css.background_image;
        }
        // check root's inheritance
        if (parentBox == null) {
            // root
            CSSBox rootBox = getFirstChild();
            // if both are unspecified, copy everything specified by the first child
            if ((bgColor == null) && (bgImage == null) && (rootBox != null)) {
                // The root takes its first child's image and params and clears them on the child,
                // so the image is painted once, by the root. This runs only while the root has
                // neither a color nor an image.
                Object image = rootBox.css.background_image;
                if ((image != null) && (image instanceof Image)) {
                    bgImage = (Image)image;
                    rootBox.css.background_image = null;
                    css.background_params = rootBox.css.background_params;
                    rootBox.css.background_params = 0;
                    css.background_image = bgImage;
                }
            }
            // background color is taken from first child if not specified
            if ((bgColor == null) && (rootBox != null)) {
                // The child's color is moved in the same way and cleared on the child, so it is
                // not painted again over the root's background.
                bgColor = rootBox.css.background_color;
                rootBox.css.background_color = null;
            }
            // if exist - save it to be inherited forever. otherwise, specify default color
            if (bgColor == null) {
                bgColor = Color.white;
            }
            // Storing the color in the root's style makes every later paint skip this block,
            // because bgColor is then never null.
            css.background_color = bgColor;
        }
        // limit the painted area to the clip rectangle
        if (clip.x + clip.width < x + w) {
            // Clips the area to the clip rectangle. With x=0, w=100 and a clip at x=20, width 50,
            // w first drops to 70 at the right edge, then to 50 with x=20.
            w = clip.x + clip.width - x;
        }
        if (clip.y + clip.height < y + h) {
            h = clip.y + clip.height - y;
        }
        if (clip.x > x) {
            w -= clip.x - x;
            x = clip.x;
        }
        if (clip.y > y) {
            h -= clip.y - y;
            y = clip.y;
        }
        // paint
        if (bgImage != null) {
            Image img = bgImage;
            int tileWidth = img.getWidth(this);
            int tileHeight = img.getHeight(this);
            // Before the image size is known, getWidth returns a negative value: only the color is
            // painted, and imageUpdate requests a repaint later.
            if ((tileWidth < 1) || (tileHeight < 1)) {
                if (bgColor != null) {
                    g.setColor(bgColor);
                    g.fillRect(x, y, w, h);
                }
                return;
            }
            // The color fills the area under the image only when either of the two low params bits
            // is set; otherwise each tile is drawn with the color behind its transparent pixels.
            if ((bgColor != null) && ((css.background_params & 3) != 0)) {
                g.setColor(bgColor);
                g.fillRect(x, y, w, h);
            }
            
            // When both dimensions are under 32 and params is 0, nothing is drawn here.
            // imageUpdate replaces such images with a pretiled copy and sets BACKGROUND_PRETILED,
            // which makes params nonzero.
            if (((tileWidth >= 32) && (tileHeight >= 32)) || (css.background_params != 0)) {
                // tile the image over the area
                int bgX = - x % tileWidth + x;
                int bgY = - y % tileHeight + y;
                // check for background-attachment: fixed
                if ((css.background_params & CSSAttribs.BACKGROUND_FIXED) != 0) {
                    Point scrollPos = new Point();
                    cssLayout.listener.getScrollPosition(scrollPos);
                    Point absPos = new Point();
                    findAbsolutePosition(absPos);
                    // With fixed attachment, no-repeat leaves nothing to draw once the area starts
                    // a full tile or more past the viewport origin.
                    if (((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_X) != 0) && (absPos.x + x - scrollPos.x >= tileWidth)) {
                        return;
                    }
                    if (((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_Y) != 0) && (absPos.y + y - scrollPos.y >= tileHeight)) {
                        return;
                    }
                    // Negating the scroll position and then adding the box's absolute position
                    // gives the box's place in the viewport, with offsetY taken off vertically.
                    scrollPos.x = -scrollPos.x;
                    scrollPos.y = -scrollPos.y - offsetY;
                    findAbsolutePosition(scrollPos);
                    // Anchors the tiles to the viewport: with the box at viewport x=100, x=0 and
                    // 32-pixel tiles, bgX = -100%32 = -4, so the tiles fall at viewport 96, 128
                    // and so on.
                    bgX = (-scrollPos.x - x) % tileWidth + x;
                    bgY = (-scrollPos.y - y) % tileHeight + y;
                }
                else {
                    // Without fixed attachment, a no-repeat image covers only the first tile from
                    // the box origin, so an area starting past it draws nothing.
                    if (((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_X) != 0) && (x >= tileWidth)) {
                        return;
                    }
                    if (((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_Y) != 0) && (y >= tileHeight)) {
                        return;
                    }
                }
                // draw through a graphics clipped to the painted area
                Graphics dc = g.create(x, y, w, h);
                while (bgY < y + h) {
                    int ax = bgX;
                    while (ax < x + w) {
                        if (bgColor != null) {
                            dc.drawImage(img, ax - x, bgY - y, bgColor, this);
                        }
                        else {
                            dc.drawImage(img, ax - x, bgY - y, this);
                        }
                        ax += tileWidth;
                        // No-repeat draws a single tile per row or column and then stops the loop.
                        if ((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_X) != 0) {
                            break;
                        }
                    }
                    bgY += tileHeight;
                    if ((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_Y) != 0) {
                        break;
                    }
                }
                // The created graphics is disposed here; g itself belongs to the caller.
                dc.dispose();
            }
        }
        else if (bgColor != null) {
            g.setColor(bgColor);
            g.fillRect(x, y, w, h);
        }                
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
    {
        // Updates arrive from the image loader. Returning false stops further updates for this
        // image, and returning true keeps them coming.
        CSSAttribs a = css;
        CSSLayout l = cssLayout;
        // check if the image is in trouble
        if ((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0 ||
            a.background_image != img) {
            if (a != null) {
                a.background_image = null;
                reqRepaint();
            }
            return false;
        }
        // Once the image is complete, it is pretiled when small, flagged with BACKGROUND_PRETILED,
        // and then repainted.
        if ((infoflags & ImageObserver.ALLBITS) != 0) {
            if ((l != null) && (l.listener != null) && (a != null)) {
                Image tiledImg = tileImage(img);
                if (tiledImg != null) {
                    a.background_params |= CSSAttribs.BACKGROUND_PRETILED;
                    a.background_image = tiledImg;
                }
            }
            reqRepaint();
            return false;
        }
        // Each animation frame is re-tiled and repainted. Frames keep arriving only when no tiled
        // copy was made and the layout allows animation.
        if ((infoflags & ImageObserver.FRAMEBITS) != 0) {
            Image tiledImg = null;
            if ((l != null) && (l.listener != null) && (a != null)) {
                tiledImg = tileImage(img);
                if (tiledImg != null) {
                    a.background_params |= CSSAttribs.BACKGROUND_PRETILED;
                    a.background_image = tiledImg;
                }
            }
            reqRepaint();
            // keep receiving frames only for animated, untiled images
            return tiledImg == null && l != null && l.doImageAnimation;
        }
        // Other progress, such as size or partial pixel updates, keeps the observer registered.
        return true;
    }

    private final Image tileImage(Image img)
    {
        // A null observer is passed, so this expects the size to be known already, as it is after
        // ALLBITS or FRAMEBITS.
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        // size not known yet
        if ((width <= 0) || (height <= 0)) {
            return null;
        }
        // large images are painted directly
        if ((width >= 32) && (height >= 32)) {
            return null;
        }
        // repeat small images into a tile of at least 64 pixels in each repeating direction
        int tilesX = 1, tilesY = 1;
        // 1 + 63/width is the smallest count reaching 64 pixels. Width 10 gives 7 tiles (70 px),
        // width 32 gives 2 (64 px), and a no-repeat axis stays at 1.
        if ((width < 64) && ((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_X) == 0)) {
            tilesX = 1 + 63 / width;
        }
        if ((height < 64) && ((css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_Y) == 0)) {
            tilesY = 1 + 63 / height;
        }
        // The off-screen buffer comes from the layout's listener, and the source is copied into it
        // tilesX by tilesY times.
        Image tmpImage = cssLayout.listener.createImage(tilesX * width, tilesY * height);
        Graphics tmpGraphics = tmpImage.getGraphics();
        for (int y = 0; y < tilesY; y++) {
            for (int x = 0; x < tilesX; x++) {
                tmpGraphics.drawImage(img, x * width, y * height, null);
            }
        }
        tmpGraphics.dispose();
        return tmpImage;
    }
    
    protected void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h, 
                                boolean paintTop,
                                boolean paintBottom,
                                boolean paintLeft,
                                boolean paintRight)
    {
        // Each side is drawn only when requested, and top and bottom are also skipped when they
        // lie outside the clip. The color comes from the side's own color, or for styles 154 and
        // 155 from the nearest background color starting at this box, and otherwise from the text
        // color. It is stored back into css.
        int sc;
        // paint top border
        if (paintTop && (y + css.border_top_width > clip.y) && (y < clip.y + clip.height)) {
            Color c = css.border_top_color;
            if ((c == null) &&
                ((css.border_top_style == 154) ||
                 (css.border_top_style == 155))) {
                CSSBox box = this;
                for (; (box != null) && (c == null); box = box.parentBox) {
                    c = box.css.background_color;
                }
            }
            if (c == null) c = css.color;
            css.border_top_color = c;
            if (c != CSSAttribs.COLOR_TRANSPARENT) {
                if (css.border_top_style == 154) {
                    // For style 154, top and left are darkened while bottom and right are
                    // brightened; style 155 reverses this.
                    c = makeDark(c);
                }
                else if (css.border_top_style == 155) {
                    c = makeBright(c);
                }
                g.setColor(c);
                // One full-width line per pixel of border width, so the top and bottom borders
                // cover the corners.
                for(sc = 0; sc < css.border_top_width; sc ++) {
                    g.drawLine(x, y + sc, x + w-1, y + sc);
                }
            }
        }
        // paint bottom border
        if (paintBottom && (y + h > clip.y) && (y + h - css.border_bottom_width < clip.y + clip.height)) {
            Color c = css.border_bottom_color;
            if ((c == null) &&
                ((css.border_bottom_style == 154) ||
                 (css.border_bottom_style == 155))) {
                CSSBox box = this;
                for (; (box != null) && (c == null); box = box.parentBox) {
                    c = box.css.background_color;
                }
            }
            if (c == null) c = css.color;
            css.border_bottom_color = c;
            if (c != CSSAttribs.COLOR_TRANSPARENT) {
                if (css.border_bottom_style == 154) {
                    c = makeBright(c);
                }
                else if (css.border_bottom_style == 155) {
                    c = makeDark(c);
                }
                g.setColor(c);
                // Draws from y+h-width down to y+h-1, so the border stays inside the box.
                for(sc = css.border_bottom_width; sc > 0; sc --) {
                    g.drawLine(x, y + h - sc, x + w-1, y + h - sc);
                }
            }
        }
        // paint left border
        if (paintLeft) {
            Color c = css.border_left_color;
            if ((c == null) &&
                ((css.border_left_style == 154) ||
                 (css.border_left_style == 155))) {
                CSSBox box = this;
                for (; (box != null) && (c == null); box = box.parentBox) {
                    c = box.css.background_color;
                }
            }
            if (c == null) c = css.color;
            css.border_left_color = c;
            if (c != CSSAttribs.COLOR_TRANSPARENT) {
                int accTop, accBottom, accStepTop, accStepBottom, finalTopY, finalBottomY;
                if (css.border_left_style == 154) {
                    c = makeDark(c);
                }
                else if (css.border_left_style == 155) {
                    c = makeBright(c);
                }
                g.setColor(c);
                sc = css.border_left_width;
                // findout unwanted lines in clipping box
                finalTopY = y;
                finalBottomY = y + h;
                if (finalTopY < clip.y- sc) {
                    finalTopY = clip.y- sc;
                }
                if (finalBottomY > clip.y + clip.height + sc) {
                    finalBottomY = clip.y + clip.height + sc;
                }
                accStepTop = accStepBottom = accTop = accBottom = 0;
                if (paintTop) {
                    // Steps are 16.16 fixed point. With top width 4 and left width 2, the step is
                    // 2<<16, so column 0 starts at y and column 1 at y+2, giving a diagonal join
                    // with the top border.
                    accStepTop = (css.border_top_width << 16) / sc;
                }
                if (paintBottom) {
                    accStepBottom = (css.border_bottom_width << 16) / sc;
                }
                for(sc = 0; sc < css.border_left_width; sc ++) {
                    g.drawLine(x + sc, finalTopY + (accTop >> 16), 
                               x + sc, finalBottomY - (accBottom >> 16) - 1);
                    accTop += accStepTop;
                    accBottom += accStepBottom;
                }
            }
        }
        // paint right border
        if (paintRight) {
            Color c = css.border_right_color;
            if ((c == null) &&
                ((css.border_right_style == 154) ||
                 (css.border_right_style == 155))) {
                CSSBox box = this;
                for (; (box != null) && (c == null); box = box.parentBox) {
                    c = box.css.background_color;
                }
            }
            if (c == null) c = css.color;
            css.border_right_color = c;
            if (c != CSSAttribs.COLOR_TRANSPARENT) {
                int accTop, accBottom, accStepTop, accStepBottom, finalTopY, finalBottomY;
                if (css.border_right_style == 154) {
                    c = makeBright(c);
                }
                else if (css.border_right_style == 155) {
                    c = makeDark(c);
                }
                g.setColor(c);
                sc = css.border_right_width;
                // findout unwanted lines in clipping box
                finalTopY = y;
                finalBottomY = y + h;
                if (finalTopY < clip.y- sc) {
                    finalTopY = clip.y- sc;
                }
                if (finalBottomY > clip.y + clip.height + sc) {
                    finalBottomY = clip.y + clip.height + sc;
                }
                accStepTop = accStepBottom = accTop = accBottom = 0;
                if (paintTop) {
                    accStepTop = (css.border_top_width << 16) / sc;
                }
                if (paintBottom) {
                    accStepBottom = (css.border_bottom_width << 16) / sc;
                }
                for(sc = 0; sc < css.border_right_width; sc ++) {
                    // Columns are drawn from the right edge inward, with x+w-1 as the outermost
                    // one.
                    g.drawLine(x + w - sc - 1, finalTopY + (accTop >> 16), 
                               x + w - sc - 1, finalBottomY - (accBottom >> 16) - 1);
                    accTop += accStepTop;
                    accBottom += accStepBottom;
                }
            }
        }
    }

    private final Color makeDark(Color c)
    {
        // Color.darker leaves black unchanged, so black, and white as well, map to gray to stay
        // visible.
        if (c.equals(Color.black)) {
            return Color.gray;
        }
        if (c.equals(Color.white)) {
            return Color.gray;
        }
        return c.darker();
    }

    private final Color makeBright(Color c)
    {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        if (r == 0 && g == 0 && b == 0) {
            return Color.lightGray;
        }
        if (r == 255 && g == 255 && b == 255) {
            return Color.lightGray;
        }

        // Addition binds tighter than shifting, so this is (3r)>>1, about 1.5r: r=100 gives 150,
        // and r=200 gives 300, clamped to 255.
        int nr = (r << 1) + r >> 1;
        int ng = (g << 1) + g >> 1;
        int nb = (b << 1) + b >> 1;

        if (nr > 255) nr = 255;
        if (ng > 255) ng = 255;
        if (nb > 255) nb = 255;

        // The values can stay unchanged only when every channel is 0 or 255. Zero channels are
        // then raised: (255,0,0) becomes (255,128,128), and (255,255,0) becomes white.
        if (nr == r && ng == g && nb == b) {
            // brightening had no effect: raise the zero channels instead
            if (nb == 0) {
                nb += 128;
                if (nr == 255 && ng == 255) {
                    nb += 127;
                }
            }
            if (nr == 0) {
                nr += 128;
            }
            if (ng == 0) {
                ng += 128;
            }
        }
        return new Color(nr, ng, nb);
    }
}
