package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Vector;

/**
 * A set of PropertyChangeListeners. Events fire from loader threads,
 * so each event goes to a copy of the set.
 * <p>
 * Every listener gets propertyChange. A listener that is also a
 * VetoableChangeListener is first asked vetoableChange, and a
 * PropertyVetoException from it vetoes the change (a vetoed
 * "contentLoading" "request" stops the load).
 */
class PropertyListenerSet {

    private Vector listeners = new Vector();

    void addPropertyChangeListener(PropertyChangeListener l) {
        // Duplicates are allowed, and each one is called. removeElement removes only the first
        // match.
        listeners.addElement(l);
    }

    void removePropertyChangeListener(PropertyChangeListener l) {
        listeners.removeElement(l);
    }

    void removeAllPropertyChangeListeners() {
        listeners.removeAllElements();
    }

    /**
     * @return true if no listener has vetoed the change.
     */
    boolean firePropertyChangeEvent(PropertyChangeEvent pce) {
        // A copy, so listeners added or removed while firing from a loader thread do not disturb
        // this loop.
        Vector copy = (Vector)listeners.clone();
        boolean ok = true;
        for (int i = 0; i < copy.size(); i++) {
            PropertyChangeListener l = (PropertyChangeListener)copy.elementAt(i);
            if (l instanceof VetoableChangeListener) {
                try {
                    ((VetoableChangeListener)l).vetoableChange(pce);
                } catch (PropertyVetoException e) {
                    // One veto is enough to make the whole result false.
                    ok = false;
                }
            }
            l.propertyChange(pce);
        }
        return ok;
    }
}
