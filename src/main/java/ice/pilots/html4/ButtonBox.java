/*
 * Wraps a button's content in an inner block box held inside an inline box, so the button sits on
 * a text line as one unbreakable piece. Children, events and painting are all forwarded to that
 * block.
 */
package ice.pilots.html4;

import java.awt.Graphics;

/**
 *  Button box
 */
class ButtonBox extends InlineBox {
    private BlockBox block;
    private int dy;

    ButtonBox (DElement el, CSSAttribs c, CSSLayout layout, byte dynamic) {
        super(el, new CSSAttribs(c), layout, dynamic);
        // The caller's attribute object itself gets display 41 and goes to the block, while the
        // inline box keeps the copy made above.
        CSSAttribs blockCss = c;
        blockCss.display = 41;
        block = new BlockBox(el, blockCss, layout, dynamic);
        block.setParentBox(this);
        first = last = block;
    }

    void dispose(){
        block.dispose();
        block = null;
        super.dispose();
    }

    CSSBox addChild(CSSBox child){
        // The block may return a different box, so the reference is replaced; returning this keeps
        // the caller adding children to the button.
        block = (BlockBox) block.addChild(child);
        return this;
    }

    /**
     * calc bounds
     */
    int calcBreaks () {
        block.calcMinMaxWidths();
        minWidth = block.minWidth;
        maxWidth = block.maxWidth;
        totalWidth = block.maxWidth;
        FloatManager fm = FloatManager.newFloatManager(0, totalWidth);
        // Lays out the block at its own maximum width with a float manager used only for this
        // call, so the button shrinks to fit its content.
        block.layout(block.maxWidth, -1, fm);
        fm.dispose();
        // The offsets go back by padding plus border: a left padding of 2 and a left border of 1
        // give ox = -3.
        block.ox = -block.css.padding_left - block.css.border_left_width;
        block.oy = -block.css.padding_top  - block.css.border_top_width;
        return 0;
    }

    int getBreaks(int[] breaks, int startBreak){
        return 0;
    }

    int getChunkDescentAscent(int ofs, int len){
        return block.height;
    }

    /** Ignores events while the button is disabled */
    void propagateEvent (DOMUIEvent event, int eventType, int x, int y, int numClick) {
        // Any value of attribute 38, even an empty string, blocks the event.
        if (element.getAttribute(38) != null) {
            return;
        }
        super.propagateEvent(event, eventType, x, y, numClick);
    }

	void processEvent(DOMUIEvent event, int x, int y, boolean clicking){
        block.processEvent(event, x, y, clicking);
	}

    void paintChunk(Graphics g, int x, int len, int descent, int y){
        if((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) return;
        block.paint(g);
    }
}
