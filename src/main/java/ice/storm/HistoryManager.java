package ice.storm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the visited locations of each viewport, by viewport ID.
 * Readers take a viewport name or ID.
 */
public class HistoryManager {

    private StormBase base;
    /** viewport ID -> History */
    private Hashtable histories = new Hashtable();

    private static class History {
        Vector locations = new Vector();
        /**
         * An index of -1 means nothing has been recorded yet.
         */
        int index = -1;
    }

    public HistoryManager(StormBase base) {
        this.base = base;
    }

    /**
     * Records the location a viewport goes to. The current location
     * is not recorded again: that is a reload, or the entry goBack or
     * goForward has just moved to coming back through the render.
     * A new location drops the forward entries.
     */
    public synchronized void goingSomewhere(String location, String viewportId) {
        History h = (History)histories.get(viewportId);
        if (h == null) {
            h = new History();
            histories.put(viewportId, h);
        }
        if (h.index >= 0 && location.equals(h.locations.elementAt(h.index)))
            return;
        // Truncates the forward entries. For example, [a,b,c] at index 0, going to d, becomes
        // [a,d].
        h.locations.setSize(h.index + 1);
        h.locations.addElement(location);
        h.index++;
    }

    /**
     * Takes a viewport ID, unlike the readers, which take a name or ID.
     */
    public synchronized void killHistories(String viewportId) {
        histories.remove(viewportId);
    }

    public String getCurrentLocation(String name) {
        // The viewport is resolved before this lock is taken, as go does.
        History h = find(name);
        synchronized (this) {
            if (h == null || h.index < 0)
                return null;
            return (String)h.locations.elementAt(h.index);
        }
    }

    public void goBack(String name) {
        go(name, -1);
    }

    public void goForward(String name) {
        go(name, 1);
    }

    public boolean canGoBack(String name) {
        History h = find(name);
        synchronized (this) {
            return h != null && h.index > 0;
        }
    }

    public boolean canGoForward(String name) {
        History h = find(name);
        synchronized (this) {
            return h != null && h.index < h.locations.size() - 1;
        }
    }

    /**
     * Moves the index, then renders the entry outside this object's
     * lock: StormBase holds its own while it calls goingSomewhere.
     */
    private void go(String name, int step) {
        // Histories are keyed by ID, so the name is resolved to a viewport first.
        Viewport vp = base.findViewportByName(name);
        if (vp == null)
            return;
        String location;
        synchronized (this) {
            History h = (History)histories.get(vp.getId());
            if (h == null)
                return;
            int i = h.index + step;
            // A step past either end is ignored and renders nothing.
            if (i < 0 || i >= h.locations.size())
                return;
            h.index = i;
            location = (String)h.locations.elementAt(i);
        }
        base.renderContent(location, null, vp.getId());
    }

    private History find(String name) {
        Viewport vp = base.findViewportByName(name);
        if (vp == null)
            return null;
        synchronized (this) {
            return (History)histories.get(vp.getId());
        }
    }
}
