package ice.storm;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

/**
 * A <code>Pilot</code> renders one kind of content in a viewport.
 * Pilots are created by the PilotFactory from their class name and
 * get their PilotContext through init.
 *
 * @see PilotFactory
 */
public abstract class Pilot {

    /** the context of the viewport this pilot renders in */
    protected PilotContext context;

    /**
     * Initializes the pilot.
     * @param context the viewport's pilot context
     * @param name the component toolkit name ("awt")
     */
    public void init(PilotContext context, String name) {
        // Most methods need the context, so init must run before getViewportId or any script use.
        this.context = context;
    }

    /**
     * Releases the pilot. The context is kept, so threads that outlive
     * the pilot still see the stop request of a disposed viewport.
     */
    public void dispose() {
    }

    public PilotContext getPilotContext() {
        return context;
    }

    /**
     * Fires a property change event whose source is the pilot's viewport.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Before init, no event is fired.
        if (context != null)
            context.firePropertyChange(name, oldValue, newValue);
    }

    public String getViewportId() {
        // Throws if init has not run.
        return context.getViewportId();
    }

    /** Creates the component that shows the content. */
    public abstract Component createComponent();

    public abstract String getCurrentLocation();

    public abstract URL getBaseLocation();

    /** Scrolls to the named anchor of the current content. */
    public abstract void gotoRef(String ref);

    /** Clears the content before new content of the given type. */
    public abstract void clear(String contentType);

    public abstract void parse(ContentLoader loader) throws IOException;

    /**
     * The defaults do nothing. Subclasses override them to pause and continue their work.
     */
    public void suspend() {
    }

    public void resume() {
    }

    /**
     * Returns the driver binding the named scripter to this pilot,
     * or null if scripts are not supported.
     */
    public ScriptDriver createScriptDriver(String scripterName, Scripter scripter, String id) {
        // With the default null, the scripter binds nothing to this pilot.
        return null;
    }

    /**
     * Returns a printer for the content, or null if it cannot be printed.
     */
    public StormPrinter createPrinter() {
        // The default means this pilot cannot be printed.
        return null;
    }

    /**
     * Called by a scripter after running script on this pilot.
     */
    public void modifiedByScript() {
    }
}
