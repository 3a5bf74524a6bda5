package ice.storm;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Shares one image per URL between the pilots, counting its users.
 */
public class ImageCache {

    private static ImageCache instance;

    /** URL string -> Image */
    private Hashtable images = new Hashtable();
    /** Image -> Integer use count */
    private Hashtable uses = new Hashtable();

    public static synchronized ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    /**
     * Returns the image of the URL, loaded on demand, and counts one use.
     */
    public synchronized Image getImage(URL url) {
        // Keyed by the URL's string form, so equal strings share one image.
        String key = url.toExternalForm();
        Image image = (Image)images.get(key);
        if (image == null) {
            // Toolkit loads the image lazily, so this does not wait for the data.
            image = Toolkit.getDefaultToolkit().createImage(url);
            if (image == null)
                return null;
            images.put(key, image);
            // The count starts at 0 and becomes 1 just below, for this first caller.
            uses.put(image, new Integer(0));
        }
        uses.put(image, new Integer(((Integer)uses.get(image)).intValue() + 1));
        return image;
    }

    /**
     * Gives back one use of an image got from getImage.
     */
    public synchronized void release(Image image) {
        Integer n = (Integer)uses.get(image);
        // Releasing an unknown image, or one already at 0, changes nothing. The count never goes
        // negative.
        if (n != null && n.intValue() > 0)
            uses.put(image, new Integer(n.intValue() - 1));
    }

    /**
     * Flushes and drops the images nobody holds, or all of them.
     * @param all true to flush the images in use too
     */
    public synchronized void flushImages(boolean all) {
        // Enumerates a copy because entries are removed from images inside the loop.
        Enumeration keys = ((Hashtable)images.clone()).keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Image image = (Image)images.get(key);
            // With all set, images still held are flushed too. Their holders keep their
            // references.
            if (all || ((Integer)uses.get(image)).intValue() == 0) {
                image.flush();
                images.remove(key);
                uses.remove(image);
            }
        }
    }
}
