package ice.pilots.html4;

import java.awt.Component;

/**
 * Makes the components of a component toolkit: the document view, form controls and embedded
 * objects. ThePilot loads the class ice.pilots.html4.NAME.TheFactory for the toolkit name NAME.
 */
public interface ComponentFactory {

    /**
     * The view that shows the layout of the pilot's document. scrolling is 0 for auto, 1 for yes
     * and 2 for no scroll bars.
     */
    public Component createDocView(ThePilot pilot, CSSLayout layout, int scrolling);

    /** A control for an input, textarea or select element, or null if it is not supported. */
    public ObjectPainter createFormControl(DElement e);

    /** A nested viewport named name that shows the content of an iframe, object or applet. */
    public ObjectPainter createEmbeddedObject(DElement e, ThePilot pilot, String name);

    /** The CSS media type the components show, such as "screen". */
    public String getMedia();
}
