package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints the content of an ObjectBox: an image, a form control or an embedded object. The size
 * and color methods have the signatures of java.awt.Component, so AWT controls implement them by
 * inheritance.
 */
public interface ObjectPainter {

    /** Releases what the painter holds; called when the pool drops it. */
    public void dispose();

    /** The box that shows this painter, or null when the box is disposed. */
    public void setBox(ObjectBox box);

    /**
     * Null until setBox is called, and again after setBox(null).
     */
    public ObjectBox getBox();

    /** The size the box lays the object out at. */
    public void setSize(int width, int height);

    /** The natural width; 0 or less while it is unknown. */
    public int getWidth();

    /** The natural height; 0 or less while it is unknown. */
    public int getHeight();

    public void setForeground(Color c);

    public void setBackground(Color c);

    /** Paints the object; g is translated and clipped to the box. */
    public void draw(Graphics g);
}
