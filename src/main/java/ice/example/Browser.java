/*
 * Opens one page in AWT windows from the command line. main gives a StormBase a callback that
 * makes an 800x600 Frame for each top-level viewport, kept in frames by viewport, and a listener
 * that prints each property change; only after both are set does it start rendering. Closing a
 * window asks the base to close that viewport, and disposing the viewport's container removes its
 * frame, then ends the program once frames is empty.
 */
package ice.example;

import ice.storm.StormBase;
import ice.storm.StormCallback;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Shows a page: java ice.example.Browser &lt;file or URL&gt;
 * Each top-level viewport gets its own frame, and every property
 * change is printed as "viewport-id property new-value".
 */
public class Browser {

    public static void main(String[] args) throws Exception {
        final StormBase base = new StormBase();
        final Hashtable frames = new Hashtable();

        base.setCallback(new StormCallback() {
            public void init(StormBase b) {
            }

            public Container createTopLevelContainer(final Viewport vp) {
                Frame f = new Frame(vp.getName());
                f.setSize(800, 600);
                f.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // The frame is not disposed here; the base calls disposeTopLevelContainer,
                        // which removes it from frames and disposes it.
                        base.closeViewport(vp.getId());
                    }
                });
                frames.put(vp, f);
                f.setVisible(true);
                return f;
            }

            public void disposeTopLevelContainer(Viewport vp) {
                Frame f = (Frame)frames.remove(vp);
                if (f != null)
                    f.dispose();
                if (frames.isEmpty())
                    System.exit(0);
            }
        });

        base.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                System.out.println(((Viewport)e.getSource()).getId() + " "
                                   + e.getPropertyName() + " " + e.getNewValue());
            }
        }, null);

        String location = args[0];
        try {
            new URL(location);
        } catch (MalformedURLException e) {
            // A string that java.net.URL rejects is taken as a file path, a relative one against
            // the working directory, and turned into a file: URL.
            location = new File(location).getAbsoluteFile().toURI().toURL().toExternalForm();
        }
        base.renderContent(location, null, null);
    }
}
