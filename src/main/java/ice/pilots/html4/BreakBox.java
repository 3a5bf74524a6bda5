/*
 * Represents a line break as a box with one break that always ends the current line. It reports
 * the font's descent and ascent only when the break stands on a line with no other content, so an
 * otherwise empty line still gets the font's height.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;

/**
 *  Used for <br>
 */
class BreakBox extends CSSBox {
    private DElement element;
    private int descentAscent;
    private boolean tall = false;

    BreakBox (DElement e, CSSAttribs c, CSSLayout layout){
        super(c, layout);
        element = e;
        numBreaks = 1;
        totalWidth = 1;
        FontMetrics fm = c.getFontMetrics();
        int descent = fm.getDescent();
        int ascent  = fm.getHeight() - descent;
        // Packs descent into the high 16 bits and ascent into the low 16: descent 3 with height 15
        // gives ascent 12, stored as (3<<16)+12 = 196620.
        descentAscent = (descent<<16) + ascent;
    }

    void dispose(){
        super.dispose();
        element = null;
    }

    DNode getDomNode(){
        return element;
    }

    int calcBreaks(){
        return 1;
    }

    int getBreaks(int[] breaks, int startBreak){
        // Peek at the previous box to see if "this is on a textline of its own"
        tall = false;
        if(startBreak == 0){
            if(parentBox instanceof BlockBox){
                DNode parentNode = parentBox.getDomNode();
                if((parentNode != null) && (parentNode.getNameId() == 14)){
                    // ignore
                }
                else	tall = true;
            } else if(parentBox instanceof InlineBox){
                if(((InlineBox) parentBox).first == this){
                    tall = true;
                }
            } else	tall = true;
        } else if(breaks[startBreak-1] < 0){
            tall = true;
        }
        // A negative entry marks a forced break; the next break box reads it back through the
        // check above.
        breaks[startBreak] = -1;
        return 1;
    }

    int getChunkDescentAscent(int ofs, int len){
        // A break that shares its line with other content adds no height, so the line's height
        // comes from that content.
        if(tall)	return descentAscent;
        else		return 0;
    }
}
