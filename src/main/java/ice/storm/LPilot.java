package ice.storm;

import java.awt.Graphics;

/**
 * A lightweight pilot: it has no component of its own and is
 * painted by its host.
 */
public abstract class LPilot extends Pilot {

    public abstract void setSize(int w, int h);

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Called by the host, since the pilot has no component of its own.
     */
    public abstract void paint(Graphics g);
}
