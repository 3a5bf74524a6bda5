package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * BoxTree node representing inline element.
 * Can hold only inline boxes.
 */
class InlineBox extends CSSBox {
    protected DElement  element;
    protected CSSBox    first;
    protected CSSBox    last;


    InlineBox(DElement element, CSSAttribs css, CSSLayout cssLayout, byte dynamic) {
        super(css, cssLayout);

        this.dynamic = dynamic;
        this.element = element;
        this.last = null;
        this.first = null;
    }

    void dispose() {
        CSSBox box = first;
        CSSBox nextBox;

        /* here we should destroy all child BoxTree nodes */
        while (box != null) {
            // nextBox is read before dispose so the walk does not rely on the child's links
            // afterwards.
            nextBox = box.next;
            box.dispose();
            box = nextBox;
        }
        last = null;
        first = null;

        super.dispose();
        element = null;
    }

    DNode getDomNode() {
        return element;
    }

    int getType() {
        return BOX_INLINE;
    }

    CSSBox getFirstChild() {
        return first;
    }

    /**
     * Transform inline box to block. 
     * To be done when block child is added to inline parent.
     */
    protected BlockBox inline2Block(InlineBox inline) {
        // The css object is shared with the new block, so the display change applies to both.
        inline.css.display = 41;
        BlockBox box = new BlockBox(inline.element, inline.css, inline.cssLayout, inline.dynamic);

        /* link into boxes tree */
        box.parentBox = inline.parentBox;
        box.first = inline.first;
        box.last = inline.last;
        box.next = inline.next;

        /* adjust parent links */
        CSSBox first = box.first;
        // Children still name the old inline box as parent until they are relinked here.
        while (first != null) {
            first.setParentBox(box);
            first = first.next;
        }
        return box;
    }

    /**
     * Add child CSSBox node to this.
     * Inline box child. can be only inline or block.
     * If it is inline - just add it to children.
     * If it is block - transform this to block, and recreate all siblings.
     */
    CSSBox addChild(CSSBox child) {
        // Only a non-block box converts. The parent is cast to InlineBox, so this path needs a
        // non-null inline parent.
        if (child instanceof BlockBox && !(this instanceof BlockBox)) {
            // this is not block so lets make it block.
            // 1. save parent and siblings
            InlineBox parent = (InlineBox)parentBox;
            CSSBox    first = parent.first;

            // 2. create block instead of this
            BlockBox box = inline2Block(this);

            // 3. add block as child
            box.addChild(child);

            // 4. collect the parent's children with the new box in place of this
            Vector children = new Vector();
            CSSBox   iter = first;

            while (iter != null) {
                // box.next was copied from this.next, so the walk continues to the original
                // successor after the swap.
                if (iter == this) {
                    // put new box instead of this
                    iter = box;
                } else if (iter.next == this) {
                    // adjust link to next
                    iter.next = box;
                }
                children.addElement(iter);
                iter = iter.next;
            }
            // now it is time to set up the children
            // 4.1 clear old values
            parent.last = null;
            // The parent's list is rebuilt through its own addChild, so a block among its children
            // can make the parent convert in turn; the children after it go into the new block.
            parent.first = null;

            //  4.2 now add children one by one into parent
            CSSBox into = parent;
            for (int i = 0; i < children.size(); i++) {
                into = into.addChild((CSSBox)children.elementAt(i));
            }
            // 5. all is done.
            return box;
        } else {
            if (first == null) {
                // there are no children - can just append
                child.next = last;
                last = child;
                first = child;
            } else {
                // append after the last child
                child.next = last.next;
                last.next = child;
                last = child;
            }
            child.setParentBox(this);
        }
        return this;
    }

    /**
     * Inline needs its padding and border widths to calc.
     */
    void findAbsolutePosition(Point pt) {
    	if (getType() == BOX_INLINE)
    		pt.x += css.margin_left + css.border_left_width + css.padding_left;
    	else
    		pt.x += css.text_indent;
    	
        super.findAbsolutePosition(pt);
    }

    void findBoundingBox(Rectangle rect) {
        int deltaX = 0;
        CSSBox parent = this;

        // Accumulates this box's x offset inside each ancestor until the first ancestor of type 1,
        // which holds the line layout.
        while (parent.parentBox != null) {
        	if (parent.getType() == BOX_INLINE)
        		deltaX += (parent.css.margin_left + parent.css.border_left_width + parent.css.padding_left) + parent.ox;
        	else
        		deltaX += parent.css.text_indent;

            if (parent.getType() == BOX_BLOCK) {
                BlockBox block = (BlockBox)parent;
                // find bounding
                block.recordBoundingBoxForInline(rect, deltaX, totalWidth);
                // check if it wraps
                if (rect.width == 0) {
                    // it should be one more iteration
                    rect.height = 0;
                    rect.width  = 0;
                    rect.y      = 0;
                    rect.x      = 0;
                    block.findBoundingBox(rect);
                    return;
                }
                // test if the block is positioned already
                if (parent.css.position == 126) {
                    return; // locating children of this block will finish us
                } else if (parent.css.position == 6) {
                    return; // locating children of this block will finish us
                } else {
                    // add parent absolute position
                    Point pt = new Point();
                    // Only for other position values are the ancestor offsets added here; for 126
                    // and 6 the method returns without adding them.
                    if (parent.parentBox != null) {
                        // if no ancestors then no need to apply offsets
                        parent.parentBox.findAbsolutePosition(pt);
                    }
                    rect.x += pt.x;
                    rect.y += pt.y;
                    return;
                }
            }
            // we didnt hit a block parent
            parent = parent.parentBox;
        }
    }

    void propagateEvent(DOMUIEvent evt, int mx, int my, int dx, int dy) {
        int start = 0;
        if (getType() == BOX_INLINE)
        	start += css.margin_left + css.border_left_width + css.padding_left;
        else
        	start += css.text_indent;
        	
        CSSBox child = null;
        int breaks = start;
        
        for (CSSBox box = first; box != null; box = box.next) {
            // find child which received the event if any
            if (mx < breaks || mx >= breaks + box.totalWidth) {
                breaks += box.totalWidth;
            } else {
                child = box;
                break;
            }
        }
        // For this event type the child under mx is compared with the one under mx + dx. If
        // they differ, the first gets an out event and the second an over event instead of the
        // event itself.
        if (evt.typeId == DOMEvent.MOUSEMOVE) {
            // find child that will be hit after mouse move
            CSSBox next = null;
            int nextBreaks = start;

            for (CSSBox box = first; box != null; box = box.next) {
                if ((mx + dx) < nextBreaks || (mx + dx) >= nextBreaks + box.totalWidth) {
                    nextBreaks += box.totalWidth;
                } else {
                    next = box;
                    break;
                }
            }
            if (child != null && child == next) {
                // no OVER and OUT events for the child then
                child.propagateEvent(evt, mx - breaks, my, dx, dy);
            } else {
                if (child != null) {
                    // create OUT event for this child
                    child.propagateMouseOut(mx - breaks, my, evt);
                }
                if (next != null) {
                    // create OVER event for the new child
                    next.propagateMouseOver(mx - nextBreaks + dx, my + dy, evt);
                }
                // that will be all
            }
        } else {
            // normal event, will be dispatched only to child
            if (child != null) {
                child.propagateEvent(evt, mx - breaks, my, dx, dy);
            }
        }
        // The event dispatching for this box is done in processEvent;
        // the last argument tells whether no child was hit.
        processEvent(evt, mx + dx, my + dy, child == null);
    }

    void processEvent(DOMUIEvent evt, int mx, int my, boolean childnull) {
        super.processEvent(evt, mx, my, childnull);
        if (dynamic > 0) {
            if (evt.typeId == DOMEvent.MOUSEOVER) {
                if (changeDynamicStyle(CSSLayout.PSEUDO_HOVER))
                    reqRepaint();

            } else if (evt.typeId == DOMEvent.MOUSEDOWN) {
                if (changeDynamicStyle(CSSLayout.PSEUDO_ACTIVE))
                    reqRepaint();

            } else if (evt.typeId == DOMEvent.MOUSEUP) {
                // Tries the hover style first and falls back to the plain style only when hover
                // yields no change.
                if (changeDynamicStyle(CSSLayout.PSEUDO_HOVER)) {
                    reqRepaint();

                } else if (changeDynamicStyle(CSSLayout.PSEUDO_NONE)) {
                    reqRepaint();
                }

            } else if (evt.typeId == DOMEvent.FOCUS) {
                if (changeDynamicStyle(CSSLayout.PSEUDO_FOCUS))
                    reqRepaint();

            } else if (evt.typeId == DOMEvent.MOUSEOUT || evt.typeId == DOMEvent.BLUR) {
                // The cursor is reset only when this box sets one (cursor >= 0).
                if (css.cursor >= 0) {
                    cssLayout.listener.setCursor(0);
                }
                if (changeDynamicStyle(CSSLayout.PSEUDO_NONE)) {
                    reqRepaint();
                }
            }
        }
        // if mouse enters the node we change cursor
        if (evt.typeId == DOMEvent.MOUSEOVER) {
            if (css.cursor >= 0) {
                cssLayout.listener.setCursor(css.cursor);
                return;
            }
        } else if (evt.typeId == DOMEvent.MOUSEOUT) {
            if (css.cursor >= 0) {
                cssLayout.listener.setCursor(0);
            }
        }
    }

    /**
     * Returns true only when this box's own style changed. Inline children are updated with the
     * same state, but their result is ignored and other children are not touched.
     */
    protected final boolean changeDynamicStyle(int pseudo) {
        CSSAttribs css2 = cssLayout.getDynamicStyle(this, pseudo);
        if (css2 == null) {
            return false;
        }
        css = css2;
        
        CSSBox child = first;
        
        while (child != null) {
        	if (child instanceof InlineBox)
        		((InlineBox)child).changeDynamicStyle(pseudo);
        	child = child.next;
        }
        return true;
    }
    
    /**
     * Lays children out left to right after the leading edges and stores each child's start in ox.
     * With margin 2, border 1, padding 3 and children 10 and 20 wide, ox is 6 and 16 and
     * totalWidth is 36 plus the trailing edges. Must run before getBreaks, which returns the
     * numBreaks set here.
     */
    int calcBreaks() {
    	int ret = 0;
        totalWidth = 0;
        
        if (getType() == BOX_INLINE) {
        	totalWidth += css.margin_left + css.border_left_width + css.padding_left;
        	ret += css.margin_right + css.border_right_width + css.padding_right;
        }
        else
        	totalWidth += css.text_indent;
        
        numBreaks = 0;
        CSSBox child = first;
        
        while (child != null) {
        	numBreaks += child.calcBreaks(); 
        	child.ox = totalWidth; 
        	totalWidth += child.totalWidth;
        	child = child.next;
        }
        
        totalWidth += ret;
        
        return numBreaks;
    }
    
    int getBreaks(int[] xs, int ofs) {
    	int start = 0;
        if (getType() == BOX_INLINE)
        	start += css.margin_left + css.border_left_width + css.padding_left;
        else
        	start += css.text_indent;
        	
        int breaks = start;
        CSSBox child = first;
        while (child != null) {
            int subcount = child.getBreaks(xs, ofs);
            for (int i = 0; i < subcount; i++) {
                // Shifts each child break by the child's start here. Negative entries are moved
                // further down, so their sign is kept.
                if (xs[ofs + i]>= 0) {
                    xs[ofs + i] += breaks;
                } else {
                    xs[ofs + i] -= breaks;
                }
            }
            breaks += child.totalWidth;
            ofs += subcount;
            child = child.next;
        }
        return numBreaks;
    }
        
    int getChunkDescentAscent(int ofs, int len) {
        int desc = 0;
        int asc = 0;

        int start;
        if (getType() == BOX_INLINE) {
            start = css.margin_left + css.border_left_width + css.padding_left;
            // A chunk lying wholly inside the leading margin, border and padding touches no child
            // and contributes nothing.
            if (ofs + len <= start) {
                return 0;
        	}
        } else {
        	start = css.text_indent;
            
            if (ofs + len <= start) {
                return 0;
            }
        }
        // skip children to the first overlapping
        int breaks = start;

        CSSBox child = first;
        while (child != null) {
            // A child of zero width starting exactly at ofs still counts, so empty children at the
            // chunk start are not skipped.
            if (breaks + child.totalWidth > ofs || breaks == ofs && child.totalWidth == 0) {
                // Note total width may be zero.
                break;
            }
            breaks += child.totalWidth;
            child = child.next;
        }
        if (child == null) {
            return 0;
        }
        ofs -= breaks;      // make it relative to the child.
        int firstLen = child.totalWidth - ofs > len ? len : child.totalWidth - ofs;
        // initial state
        if (getType() == BOX_INLINE && css.vertical_align_type == 16) {
            // calc at top level
            int ret = child.getChunkDescentAscent(ofs, firstLen);
            desc = ret >> 16;
            int subline = ret & 0xFFFF;

            breaks += child.totalWidth;
            child = child.next;
            len = len - firstLen;

            while (len > 0 && child != null) {
                int w = child.totalWidth > len ? len : child.totalWidth;
                ret = child.getChunkDescentAscent(0, w);
                int d = ret >> 16;
                int s = ret & 0xFFFF;
                if (d + s > desc + subline) {
                    desc = d;
                    subline = s;
                }
                breaks += w;
                len = len - w;
                child = child.next;
            }
            asc = desc + subline;
            desc = 0;
        } else if (getType() == BOX_INLINE && css.vertical_align_type == 17) {
            // calc at top level
            int ret = child.getChunkDescentAscent(ofs, firstLen);
            desc = ret >> 16;
            int subline = ret & 0xFFFF;
            subline = subline + desc;
            breaks = breaks + child.totalWidth;
            child = child.next;
            len = len - firstLen;
            while (len > 0 && child != null) {
                int w = len > child.totalWidth ? child.totalWidth : len;
                ret = child.getChunkDescentAscent(0, w);
                int d = ret >> 16;
                int s = ret & 0xFFFF;

                if (d + s > subline) {
                    subline = d + s;
                }
                breaks += w;
                len = len - w;
                child = child.next;
            }
            asc = subline - desc;
        } else {
            int ret = child.getChunkDescentAscent(ofs, firstLen);
            desc = ret >> 16;
            asc = ret & 0xFFFF;
            breaks = breaks + child.totalWidth;
            child = child.next;
            len = len - firstLen;
            while (len > 0 && child != null) {
                int w = len > child.totalWidth ? child.totalWidth : len;
                ret = child.getChunkDescentAscent(0, w);
                int d = ret >> 16;
                int s = ret & 0xFFFF;
                if (s > asc) {
                    asc = s;
                }
                if (d > desc) {
                    desc = d;
                }
                breaks += w;
                len = len - w;
                child = child.next;
            }
        }
        // Packs descent into the high 16 bits and ascent into the low 16, which callers split with
        // >> 16 and & 0xFFFF. For descent 3 and ascent 12 this gives (3 << 16) + 12 = 196620.
        // Values must stay below 65536 to keep the halves apart.
        return (desc << 16) + asc;
    }

    void paintChunk(Graphics g, int ofs, int len, int desc, int asc) {
        // early screening dont use un-rendered
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) {
            return;	// no need in repaint here
        }
        int popuy = 0;
        int popux = 0;
        if (css.position == 125) {
            if (css.left != CSSAttribs.AUTO) {
                popux = css.left;
            }
            if (css.right != CSSAttribs.AUTO) {
                popuy = css.top;
            }
            if (popux == 0 && css.right != CSSAttribs.AUTO) {
                popux = -css.right;
            }
            if (popuy == 0 && css.bottom != CSSAttribs.AUTO) {
                popuy = -css.bottom;
            }
        }

        Rectangle clip = g.getClipBounds();
        
        /* paint background */        
        int x = ofs, w = len;

        // Background and border must be painted only for the first and last
        // Chunk.
        if (x == 0) {
        	x = css.margin_left;
            w -= x;
        }
        if (ofs + len == totalWidth) {
            w -= css.margin_right;
        }
        int y = -css.padding_top - css.border_top_width;
        int h = asc + desc - y + css.padding_bottom + css.border_bottom_width;
        // The background spans only asc + desc, while the border box h also includes top and
        // bottom padding and border.
        paintBackground(g, clip, x, 0, w, asc + desc, 0);

        /* paint borders */
        paintBorders(g,
                clip,
                x, y,
                w, h,
                css.border_top_width > 0 && css.border_top_style != 8,
                css.border_bottom_width > 0 && css.border_bottom_style != 8,
                ofs == 0 && css.border_left_width > 0 && css.border_left_style != 8,
                ofs + len == totalWidth && css.border_right_width > 0 && css.border_right_style != 8);
        
        /* paint children */ 
        paintChildren(g, ofs, len, desc, asc);        	
    }
    
    protected void paintChildren(Graphics g, int ofs, int len, int desc, int asc) {
    	int start = 0;
        int deltaX = 0;
        if (getType() == BOX_INLINE) {
        	start += css.margin_left + css.border_left_width + css.padding_left;
        	deltaX += css.margin_right + css.border_right_width + css.padding_right;
        	if (ofs + len <= start) {
                return;	// the callee spans before any child. no need to repaint.
        	}
        }
        else {
        	start += css.text_indent;
            if (ofs + len <= start) {
                return;	// the callee spans before any child. no need to repaint.
            }
        }

        // Trims the trailing and leading edges so len covers only the children's span.
        if (ofs + len == totalWidth) {
            len -= deltaX;
        }
        if (ofs == 0) {
            len -= start;
        }

        // skip children to the first overlapping
        int breaks = start;
        CSSBox child = first;

        while (child != null) {
            if (breaks + child.totalWidth <= ofs) {
                breaks += child.totalWidth;
            } else {
                break;
            }
            child = child.next;
        }
        if (child == null) {
            return;
        }
        ofs -= breaks;      // make it relative to the child.
        // After the leading edge is trimmed, ofs can fall before the first child; it is clamped to
        // that child's start.
        if (ofs < 0) {
            ofs = 0;
        }
        int firstLen = child.totalWidth - ofs > len ? len : child.totalWidth - ofs;

        // Both the graphics and the outline painter are shifted to the child's origin and shifted
        // back after each child, so children paint in their own coordinates.
        g.translate(breaks, 0);
        outlinePainter.translate(breaks, 0);
        child.paintChunk(g, ofs, firstLen, desc, asc);
        g.translate(-breaks, 0);
        outlinePainter.translate(-breaks, 0);
        breaks += child.totalWidth;
        len = len - firstLen;
        child = child.next;
        while (len > 0 && child != null) {
            int w = len > child.totalWidth ? child.totalWidth : len;
            g.translate(breaks, 0);
            outlinePainter.translate(breaks, 0);
            child.paintChunk(g, 0, w, desc, asc);
            g.translate(-breaks, 0);
            outlinePainter.translate(-breaks, 0);
            breaks += w;
            len = len - w;
            child = child.next;
        }
        
    }    
}
