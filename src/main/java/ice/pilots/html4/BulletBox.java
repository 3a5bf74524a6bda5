/*
 * Draws a list marker as a 4-by-4 shape in the text color, inside a fixed 10-pixel-wide box that
 * never breaks.
 */
package ice.pilots.html4;

import java.awt.Graphics;

/**
 *  Bullet box for lists
 */
class BulletBox extends CSSBox{
    private DElement element;
    private int type;

    BulletBox (DElement e, CSSAttribs c, int _type, CSSLayout layout) {
        super(c, layout);
        type = _type;
        element = e;
    }

    void dispose(){
        super.dispose();
        element = null;
    }

    DNode getDomNode(){
        return element;
    }

    int calcBreaks(){
        totalWidth = 10;
        return 0;
    }

    int getBreaks(int[] breaks, int startBreak){
        return 0;
    }

    int getChunkDescentAscent(int ofs, int len){
        return 10;
    }

    void paintChunk(Graphics g, int x, int len, int descent, int y){
        g.setColor(css.color);
        // Type 98 draws an outlined circle, 99 an outlined square, and any other type a filled
        // circle, each placed 3 pixels above y.
        if(type == 98){
            g.drawOval(x, y-3, 4, 4);
        } else if(type == 99){
            g.drawRect(x, y-3, 4, 4);
        } else {
            g.fillOval(x, y-3, 4, 4);
        }
    }
}
