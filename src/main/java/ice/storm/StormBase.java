package ice.storm;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * StormBase is the core support class for an ICE Browser implementation.
 * <p>
 * It handles the work required to create internal browser machinery:
 * scripter, pilot and viewport.
 *
 */
public class StormBase {

    /** ICE Browser version */
    public static final String VERSION = "5.04";
    /** ICE Browser release date */
    public static final String DATE = "4th September 2000";

    /** Reference counter */
    private static int refCounter;
    /** Unloading methods */
    private static Hashtable unloadMethods = new Hashtable();

    static {
        try {
            Properties p = System.getProperties();
            String verbose = p.getProperty("ice.browser.verbose");
            if (verbose == null || !verbose.equals("false")) {
                System.out.println("ICE Browser " + VERSION + " (" + DATE + ")");
                System.out.println("(c) Example Corp");
            }
            String agent = p.getProperty("ice.browser.http.agent");
            if (agent == null) {
                StringBuffer buff = new StringBuffer();
                buff.append("ICE Browser/").append(VERSION).append(" ");
                buff.append("(Java ").append(p.getProperty("java.version"));
                buff.append("; ").append(p.getProperty("os.name")).append(" ");
                buff.append(p.getProperty("os.version")).append(" ");
                buff.append(p.getProperty("os.arch")).append(")");
                agent = buff.toString();
            }
            p.put("http.agent", agent);
        } 
        catch (Exception e) { 
        }
    }

    /** Internal History Manager */
    private HistoryManager historyManager;
    /** Pilot Factory */
    private PilotFactory pilotFactory;
    /** Scripter Factory */
    private ScripterFactory scripterFactory;
    /** URL class loader factory */
    private URLClassLoaderFactory classLoaderFactory;
    /** Container toolkit name */
    private String componentToolkitName = "awt";
    /** Container for the default viewport */
    private Container container;
    /** Callback handler */
    private StormCallback callback;
    /** loaded scripters */
    private Hashtable scripters = new Hashtable();
    /** loaded root viewports */
    private Vector viewports = new Vector();
    /** Active top-level Viewport */
    private Viewport activeViewport;
    /** Global set of PropertyChangeListener */
    final private PropertyListenerSet globalListeners = new PropertyListenerSet();
    /** disabled MIME types */
    private Hashtable disabledMimeTypes = new Hashtable();

    /**
     * Constructs the Storm browser core.
     */
    public StormBase() {
        refCounter++;
    }

    /**
     * set an history manager implementation for this StormBase instance.
     * @param historyMngr the history manager implementation.
     */
    public final synchronized void setHistoryManager(HistoryManager historyMngr) {
        this.historyManager = historyMngr;
    }


    /**
     * Return a History Manager implementation for this StormBase.
     */
    public final synchronized HistoryManager getHistoryManager() {
        if ( historyManager == null )
            historyManager = new HistoryManager(this);
        return historyManager;
    }


    /**
     * set a Pilot factory for this StormBase instance
     * @param factory the Pilot factory
     */
    public final synchronized void setPilotFactory(PilotFactory factory) {
        pilotFactory = factory;
    }

    /**
     * Returns the Pilot factory, creating a DynamicFactory
     * if none has been set.
     * @return the Pilot factory
     */
    public final synchronized PilotFactory getPilotFactory() {
        if ( pilotFactory == null ) {
            DynamicFactory fact = new DynamicFactory();
            pilotFactory = fact;
            if ( scripterFactory == null )
                scripterFactory = fact;
        }
        return pilotFactory;
    }


    /**
     * set a Scripter factory for this StormBase instance
     * @param factory the Scripter factory
     */
    public final synchronized void setScripterFactory(ScripterFactory factory) {
        scripterFactory = factory;
    }

    /**
     * Returns the Scripter factory, creating a DynamicFactory
     * if none has been set.
     * @return the Scripter factory
     */
    public final synchronized ScripterFactory getScripterFactory() {
        if ( scripterFactory == null ) {
            DynamicFactory fact = new DynamicFactory();
            scripterFactory = fact;
            if ( pilotFactory == null )
                pilotFactory = fact;
        }
        return scripterFactory;
    }

    /**
     * set a URL ClassLoader factory for this StormBase instance.
     * Only the first factory set is kept.
     * @param factory the URL ClassLoader factory
     */
    public final synchronized void setURLClassLoaderFactory(URLClassLoaderFactory factory) {
        if ( classLoaderFactory == null )
            classLoaderFactory = factory;
    }

    /**
     * Returns a default URLClassLoaderFactory implementation.
     * @return the URLClassLoader facory
     */
    public final synchronized URLClassLoaderFactory getURLClassLoaderFactory() {
        if ( classLoaderFactory == null )
            classLoaderFactory = new DefaultCLF();
        return classLoaderFactory;
    }

    /**
     * Set the component library to use. Default is AWT.
     * @param toolkit the component library : awt, swing, ...
     */
    public final void setComponentToolkitName(String toolkit) {
        componentToolkitName = toolkit;
    }

    /**
     * Returns the component toolkit name.
     * @return the component toolkit name
     */
    public final String getComponentToolkitName() {
        return componentToolkitName;
    }

    /**
     * Sets the container of the default viewport.
     * This method is only valid when neither a callback nor a container has been set.
     * This container will be used as the default viewport with all
     * renderContent calls without a viewport name.
     * @param cont the container.
     * @param name the name of the default viewport.
     * @see #setCallback(StormCallback)
     */
    public final void setContainer(Container cont, String name) {
        if ( callback != null || container != null )
            return;
        container = cont;
        Viewport v = new Viewport(name);
        configureViewport(v, null);
    }


    /**
     * Returns the container of the default viewport
     * @param cont unused.
     * @return the container.
     * @see #setContainer(Container, String)
     */
    public final Container getContainer(Container cont) {
        return container;
    }



    /**
     * Sets the StormCallback interface for this browser instance.
     * This method is only valid when no container has been set.
     * @param stormCallback the StormCallback interface
     */
    public final void setCallback(StormCallback stormCallback) {
        if ( container != null  )
            return;
        callback = stormCallback;
        callback.init(this);

    }


    /**
     * Returns the StormCallback interface
     * @return the StormCallback interface
     */
    public final StormCallback getCallback() {
        return callback;
    }


    /**
     * Affect a viewport as the current active viewport.
     * @param viewport the active viewport.
     */
    public void setActiveViewport(Viewport viewport) {
        activeViewport = viewport;
    }


    /**
     * Get the current active viewport if any.
     * @return the active viewport or null if none.
     */
    public Viewport getActiveViewport() {
        return activeViewport;
    }


    /**
     * Adds a PropertyChangeListener to global listener set or
     * a specified viewport.
     * A global listener is notified for property change in all viewports.
     * A viewport specific listener is notified for property change
     * only for the specified viewport.
     * The nullable viewport name parameter supplied must an actual viewport name
     * or a viewport ID.
     * @param l the listener
     * @param viewportNameOrId the viewport name or viewport ID or null for the global listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l, String viewportNameOrId) {
        if ( viewportNameOrId == null ) {
            globalListeners.addPropertyChangeListener(l);
            return;
        }
        Viewport v = findViewportByName(viewportNameOrId);
        if ( v != null )
            v.addPropertyChangeListener(l);
    }


    /**
     * Remove a PropertyChangeListener from global listener set or
     * a specified viewport.
     * A global listener is notified for property change in all viewports.
     * A viewport specific listener is notified for property change
     * only for the specified viewport.
     * The nullable viewport name parameter supplied must an actual viewport name
     * or a viewport ID.
     * @param l the listener
     * @param viewportNameOrId the viewport name or viewport ID or null for the global listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l, String viewportNameOrId) {
        if ( viewportNameOrId == null ) {
            globalListeners.removePropertyChangeListener(l);
            return;
        }
        Viewport v = findViewportByName(viewportNameOrId);
        if ( v != null )
            v.removePropertyChangeListener(l);
    }


    /**
     * Dispatch a viewport property change event to the listeners of the
     * event source viewport and of each of its parents up to the root viewport,
     * then to the global listeners.
     * @param pce the property change event, whose source is a viewport.
     * @return true if no listener has vetoed the change.
     */
    boolean firePropertyChangeEvent(PropertyChangeEvent pce) {
        boolean ok = true;

        // The event source must be a Viewport; the walk climbs from the source through getParent()
        // to the root, so listeners on every ancestor see child changes too.
        for(Viewport v = (Viewport)pce.getSource(); v != null; v = v.getParent())
            ok &= v.propertyListeners.firePropertyChangeEvent(pce);
        // Single & so the global listeners are always notified, even when a viewport listener has
        // already vetoed.
        return ok & globalListeners.firePropertyChangeEvent(pce);
    }





    /**
     * Returns true if the given Mime-type is enabled
     * @param type the Mime-type
     * @return true if this Mime-type is enabled
     */
    public boolean isMimeTypeEnabled(String type) {
        Object o = disabledMimeTypes.get(type);
        return o == null ? true : false;
    }


    /**
     * Sets the state of a Mime-type
     * @param type the Mime-type
     * @param enabled true to enable the Mime-type
     */
    public void setMimeTypeEnabled(String type, boolean enabled) {
        Object o = disabledMimeTypes.get(type);
        if ( o != null && enabled == true )
            disabledMimeTypes.remove(type);
        else if ( o == null && enabled == false )
            disabledMimeTypes.put(type, type);
    }


    /**
     * Renders DOCO content in a specified viewport.
     * If the content location as same filename and protocol than current
     * base location and a ref, only a jump to ref is performed.
     * @param location URL/URI relative to the targeted pilot location.
     * @param params parameters passed to the content loader
     * @param name Name of the wanted Viewport
     */
    public void renderContent(String location, String params, String name) {
        DefaultPilotContext ctx = null;
        // Only viewport lookup and queueing happen under the lock; the "ready" notification below
        // is fired after releasing it, so listeners can call back into this object without holding
        // its monitor.
        synchronized (this) {
            Viewport vp = prepare_viewport(name);
            if ( vp == null )
                return;

            URL base = null;
            ContentLoader cl = null;
            try {
                Pilot pilot = vp.getPilot();
                if ( pilot != null ) {
                    base = pilot.getBaseLocation();
                    try {
                        URL url = new URL(base, location);
                        String ref = url.getRef();
                        // A location that only adds a fragment to the current document just
                        // scrolls the existing pilot; no ContentLoader is built and nothing is
                        // queued or fired.
                        if ( ref != null && url.sameFile(base) ) {
                            getHistoryManager().goingSomewhere(url.toExternalForm(),vp.getId());
                            pilot.gotoRef(ref);
                            // Leaves the method without queueing content and without firing the
                            // "ready" notification.
                            return;
                        }
                    } catch(Exception e) {
                    }

                }
                cl = new ContentLoader(base, location, params);
                if ( base != null )
                    cl.setReferer(base.toExternalForm());
            } catch(Exception e) {
                // Any failure building the loader drops the request silently, with no "ready"
                // notification.
                return;
            }
            ctx = (DefaultPilotContext)vp.getPilotContext();
            ctx.queueRenderContent(cl);
        }
        // ctx is non-null here because every early return above happens before the assignment.
        ctx.firePropertyChange("viewport", null, "ready");
    }



    /**
     * Renders DOCO content in a specified viewport.
     * The actual rendering can occur later based on the queueing policy.
     * If the viewport name is null and a default viewport has been set (setContainer() method),
     * then the content will be loaded into it.
     * Else callback.createTopLevelContainer() is invoked for a new viewport.
     * @param contentLoader the content loader for this content.
     * @param name Name of the wanted Viewport.
     */
    public void renderContent(ContentLoader contentLoader, String name) {
        DefaultPilotContext ctx = null;
        synchronized (this) {
            Viewport vp = prepare_viewport(name);
            if ( vp == null )
                return;
            ctx = (DefaultPilotContext)vp.getPilotContext();
            ctx.queueRenderContent(contentLoader);
        }
        ctx.firePropertyChange("viewport", null, "ready");
    }


    /**
     * Renders immediatly DOCO content in a specified viewport.
     * If the viewport name is null and a default viewport has been set (setContainer() method),
     * then the content will be loaded into it.
     * Else callback.createTopLevelContainer() is invoked for a new viewport.
     * @param contentLoader the content loader for this content.
     * @param name Name of the wanted Viewport.
     */
    public void renderContentFully(ContentLoader contentLoader, String name) {
        DefaultPilotContext ctx = null;
        Viewport vp;
        synchronized (this) {
            vp = prepare_viewport(name);
            if ( vp == null )
                return;
            ctx = (DefaultPilotContext)vp.getPilotContext();
        }
        // Rendered outside the monitor, like a queued load, so stopLoading is not held up.
        do_render_content(contentLoader, vp);
        ctx.firePropertyChange("viewport", null, "ready");
    }



    /**
     * Clear a Viewport and load the Pilot implementation registered
     * for the given content type.
     * @param contentType the mime-type of the wanted pilot
     * @param name Name of the wanted viewport of null.
     */
    public void clearContent(String contentType, String name) {
        DefaultPilotContext ctx = null;
        synchronized (this) {
            Viewport vp = prepare_viewport(name);
            if ( vp == null )
                return;
            do_clear_content(null, contentType, vp);
            ctx = (DefaultPilotContext)vp.getPilotContext();
        }
        ctx.firePropertyChange("viewport", null, "ready");
    }


    /**
     * Returns a Viewport reference for a name/id.
     * If the name is null and a container has been set with a single
     * top-level viewport, that viewport is used.
     * Otherwise a new viewport is created and configured.
     * @param name the name/id of the requested viewport or null
     */
    private Viewport prepare_viewport(String name) {
        Viewport vp = null;

        // A named request never falls back to the default viewport; an unknown name leads to a new
        // top-level viewport. "_blank" always asks for a new one.
        if ( name != null )
            vp = name.equals("_blank") ? null : findViewportByName(name);
        else if ( container != null && viewports.size() == 1 ) {
            vp = (Viewport)viewports.elementAt(0);
        }
        if ( vp == null ) {
            vp = new Viewport(name);
            // The new viewport's own ID is passed as name, and no viewport has that ID yet, so
            // configureViewport takes the callback or container branch. With neither set it still
            // returns true, leaving an unregistered viewport without a pilot context.
            if ( ! configureViewport(vp, vp.getId()) )
                return null;
        }
        return vp;
    }




    /**
     * Clear a Viewport and load the Pilot implementation registered
     * for the given content type.
     */
    void do_clear_content(ContentLoader cl, String contentType, Viewport vp) {
        // Only child disposal is locked; pilot checks and creation below run outside the monitor,
        // which a pilot load may need.
        synchronized(this) {
            // Dispose all (recursivly) viewport views
            vp.disposeChildren();
        }
        Pilot pilot = vp.getPilot();
        if ( pilot != null ) {
            // An existing pilot is reused when the factory says it can handle the new content;
            // otherwise it is removed, unless a stop was requested, in which case the old pilot is
            // kept.
            if ( ! getPilotFactory().isContentTypeSupported(pilot, cl, contentType) ) {
                if ( vp.isStopRequested() )
                    return;
                vp.removePilot();
                pilot = null;
            }
            else {
                if ( cl != null )
                    contentType = cl.getContentType();
                pilot.clear(contentType);
            }
        }
        synchronized(this) {
            // ask all scripters to clear any viewport binding
            reqClearViewport(vp);
        }
        // Reached when there was no pilot or it was just removed; "pilotLoading" begin is always
        // paired with either "error" or "end", except when a stop request returns early.
        if ( pilot == null ) {
            firePropertyChangeEvent( new PropertyChangeEvent(vp, "pilotLoading", null, "begin"));
            if ( cl != null ) {
                pilot = getPilotFactory().createPilot(cl);
                contentType = cl.getContentType();
            }
            else {
                pilot = getPilotFactory().createPilot(contentType);
            }
            if ( pilot == null ) {
                firePropertyChangeEvent( new PropertyChangeEvent(vp, "pilotLoading", null, "error"));
                return;
            }
            // Recorded before the stop check, so the class's static unload() runs on final dispose
            // even if the pilot is never used.
            registerUnloadable(pilot.getClass());
            if ( vp.isStopRequested() )
                return;
            // Order matters: init, attach to the viewport, register with scripters, then clear, so
            // scripters know the pilot before content arrives.
            pilot.init(vp.getPilotContext(), componentToolkitName);
            vp.setPilot(pilot);
            // register the new pilot to the list of scripter
            registerPilot(pilot);
            pilot.clear(contentType);
            firePropertyChangeEvent( new PropertyChangeEvent(vp, "pilotLoading", null, "end"));
        }
    }


    /**
     * Renders DOCO content in a specified viewport.
     * @param cl the content loader for this content.
     * @param vp the target viewport.
     */
    void do_render_content(ContentLoader cl, Viewport vp) {
        // A false result means some listener vetoed the request, and nothing else is done or
        // fired.
        if ( ! firePropertyChangeEvent( new PropertyChangeEvent(vp, "contentLoading", cl, "request") ) )
            return;
        firePropertyChangeEvent( new PropertyChangeEvent(vp, "contentLoading", null, "connect") );
        String ct = cl.getContentType();
        // Content of this type is never handed to a pilot; returning here leaves the viewport
        // untouched.
        if ( ct.equals("application/external") )
            return;
        if ( vp.isStopRequested() )
            return;

        // Clear the Viewport content and prepare Pilot
        do_clear_content(cl, cl.getContentType(), vp);
        if ( vp.isStopRequested() )
            return;
        Pilot pilot = vp.getPilot();

        // History is updated only after the pilot is ready and before parsing, so a failed parse
        // still leaves an entry.
        getHistoryManager().goingSomewhere(cl.getLocation(), vp.getId());

        if ( vp.isStopRequested() )
            return;
        // An exception the loader already recorded skips parsing and goes straight to the error
        // event.
        boolean error = cl.getException() == null  ? false : true;
        if ( ! error )
        try {
            firePropertyChangeEvent( new PropertyChangeEvent(vp, "contentLoading", null, "begin"));
            pilot.parse(cl);
            firePropertyChangeEvent( new PropertyChangeEvent(vp, "contentLoading", null, "end"));
        } catch(Exception e) {
            error = true;
            // An earlier loader exception is kept in preference to the parse exception.
            if ( cl.getException() == null )
                cl.setException(e);
        }

        if ( error ) {
            firePropertyChangeEvent( new PropertyChangeEvent(vp, "contentLoading", cl, "error") );
        }
    }


    /**
     * Reload the current content of the named viewport
     */
    public void reload(String name) {
        String location = getHistoryManager().getCurrentLocation(name);
        if ( location == null )
            return;
        // Reloading goes through the normal render path, so a location whose only difference is a
        // fragment just jumps to it.
        renderContent(location, null, name);
    }


    public void goBack(String name) {
        getHistoryManager().goBack(name);
    }

    public boolean canGoBack(String name) {
        return getHistoryManager().canGoBack(name);
    }

    public void goForward(String name) {
        getHistoryManager().goForward(name);
    }

    public boolean canGoForward(String name) {
        return getHistoryManager().canGoForward(name);
    }


    /**
     * Configure a viewport.
     * <p>If a viewport with the given name exists, its children are disposed and,
     * if the new viewport defines children, they are copied into it.
     * <p>Otherwise the viewport is added as a top-level viewport, in a container
     * created by the callback or in the default container.
     * @param vp the viewport
     * @param name the viewport name.
     * @return boolean true if the operation is successful, false otherwise.
     */
    public synchronized boolean configureViewport(Viewport vp, String name) {
        // Any reconfiguration drops the active viewport reference.
        activeViewport = null;
        Viewport existing = null;
        if ( name != null )
            existing = findViewportByName(name);
        // Existing viewport: its children are always disposed; the new children are copied in only
        // if the new configuration has any.
        if ( existing != null ) {
            // we have a known container
            existing.disposeChildren();
            Enumeration children = vp.getChildren();
            if ( children != null ) {
                // the new configuration define a new framework
                existing.copyFramesetAndChildrenFrom(vp);
                while(children.hasMoreElements()) {
                    Viewport child = (Viewport)children.nextElement();
                    process_new_viewport(child);
                    registerViewport(child);
                }
                // Existing-viewport path reports success even when the new configuration had no
                // children.
                return true;
            }
        }
        else if ( callback != null ) {
            // Added before the callback so the callback can already find the viewport; removed
            // again if no container is returned.
            viewports.addElement(vp);
            Container nc = callback.createTopLevelContainer(vp);
            if ( nc == null ) {
                viewports.removeElement(vp);
                return false;
            }
            vp.setContainer(nc);
            process_new_viewport(vp);
            // Pilot contexts must exist before the layout manager is installed and the viewport is
            // announced to scripters.
            nc.setLayout(new ViewportLayoutManager(vp));
            registerViewport(vp);
        }
        else if( container != null ) {
            // The default container accepts a single top-level viewport; later calls fail.
            if ( viewports.size() > 0 )
                return false;
            viewports.addElement(vp);
            process_new_viewport(vp);
            vp.setContainer(container);
            container.setLayout(new ViewportLayoutManager(vp));
            registerViewport(vp);
        }
        // Also reached when neither callback nor container is set, reporting success without
        // registering vp.
        return true;
    }



    /**
     * Return the Viewport with the given name or ID, searched in each
     * top-level viewport.
     * @param name the name or ID of the Viewport.
     * @return the viewport or null if not found.
     */
    public synchronized Viewport findViewportByName(String name) {
        Viewport vp = null;
        // Stops at the first top-level viewport whose tree contains the name or ID.
        for (int i = 0; i < viewports.size() && vp == null; i++) {
            vp = ((Viewport)viewports.elementAt(i)).findViewportByName(name);
        }
        return vp;
    }



    /**
     * Dispose a top-level viewport from a specifed name/id.
     * @param name the name or ID of a top-level viewport.
     */
    public synchronized void closeViewport(String name) {
        activeViewport = null;
        Viewport vp = null;
        for (int i = 0; i < viewports.size(); i++) {
            Viewport candidate = (Viewport)viewports.elementAt(i);
            // Only top-level viewports are matched, by ID first then name; children cannot be
            // closed this way.
            if ( candidate.getId().equals(name) || candidate.getName().equals(name) ) {
                vp = candidate;
                break;
            }
        }
        if ( vp == null )
            return;

        viewports.removeElement(vp);
        // Removed from the list before disposal, then the callback is told so it can release the
        // window it created.
        vp.dispose();

        if ( callback != null )
            callback.disposeTopLevelContainer(vp);
    }

    /**
     * Returns the state of a viewport as a string.
     * @param name the name or ID of a viewport.
     */
    public synchronized String getViewportState(String name) {
        Viewport vp = findViewportByName(name);
        if ( vp == null )
            return null;
        return ((DefaultPilotContext)vp.getPilotContext()).state;
    }


    /**
     * Askes the browser to stop loading the content to a specified viewport
     * and all its children.
     * @param name the name or ID of a viewport.
     */
    public synchronized void stopLoading(String name) {
        Viewport vp = findViewportByName(name);
        if ( vp != null ) {
            firePropertyChangeEvent( new PropertyChangeEvent(vp, "contentLoading", null, "stop") );
            process_stop_loading(vp);
        }
    }

    private void process_stop_loading(Viewport vp) {
        DefaultPilotContext ctx = (DefaultPilotContext)vp.getPilotContext();
        if ( ctx == null )
            return;
        ctx.stopLoading();

        Enumeration children = vp.getChildren();
        while ( children != null && children.hasMoreElements() ) {
            process_stop_loading((Viewport)children.nextElement());
        }
    }


    /**
     * Dispose this browser.
     * All scripters and top-level viewports are disposed.
     * When the last instance is disposed, registered classes are unloaded.
     * The browser will become unusable.
     */
    public synchronized void dispose() {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).dispose();
        }
        scripters.clear();
        activeViewport = null;
        elements = viewports.elements();
        while(elements.hasMoreElements()) {
            ((Viewport)elements.nextElement()).dispose();
        }
        viewports.removeAllElements();

        // reference counter
        refCounter--;
        // Static class unloading waits until every constructed instance has been disposed;
        // disposing the same instance twice decrements twice.
        if ( refCounter == 0 )
            StormBase.unload();
    }


    /**
     * Invokes the static unload method of all registered classes.
     * This method should be called only when you want to free
     * all StormBase classes in a multi-threaded/classloader environment.
     */
    public static void unload() {
        // Unload runs at most once; the null table marks the unloaded state until
        // registerUnloadable recreates it.
        if ( unloadMethods == null )
            return;
        Enumeration elements = unloadMethods.elements();
        Object[] args = null;
        while(elements.hasMoreElements()) {
            Method md = (Method)elements.nextElement();
            try {
                // A null argument array invokes the no-argument static method; failures are
                // ignored so every class gets its call.
                md.invoke(null, args);
            } catch(Exception e) {
            }
        }
        unloadMethods.clear();
        unloadMethods = null;
    }


    private static void registerUnloadable(Class cl) {
        if ( unloadMethods == null )
            unloadMethods = new Hashtable();
        String classname = cl.getName();
        if ( ! unloadMethods.containsKey(classname) ) {
            try {
                // Only classes with a public no-argument unload method are recorded, one per class
                // name.
                Method md = cl.getMethod("unload", null);
                unloadMethods.put(classname, md);
            } catch(NoSuchMethodException x) {
            }
        }
    }


    /**
     * Suspends all scripters and the pilots
     * of the top-level viewports.
     */
    public synchronized void suspend() {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).suspend();
        }
        elements = viewports.elements();
        while(elements.hasMoreElements()) {
            Viewport vp = (Viewport)elements.nextElement();
            Pilot pilot = vp.getPilot();
            if ( pilot != null )
                pilot.suspend();
        }
    }

    /**
     * Resumes all scripters and the pilots
     * of the top-level viewports.
     */
    public synchronized void resume() {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).resume();
        }

        elements = viewports.elements();
        while(elements.hasMoreElements()) {
            Viewport vp = (Viewport)elements.nextElement();
            Pilot pilot = vp.getPilot();
            if ( pilot != null )
                pilot.resume();
        }
    }

    /**
     * Return a Scripting engine for this StormBase. The scripter is created
     * using the exposed ScripterFactory.
     * @param name the scripter name
     * @return a scripter interface for this engine, or null if none is available.
     */
    public synchronized Scripter getScripter(String name) {

        ScripterInfo info = getScripterFactory().getScripterInfo(name);
        if ( info == null )
            return null;

        // Scripters are cached per ScripterInfo, so names mapping to the same info share one
        // instance.
        Scripter scripter = (Scripter)scripters.get(info);
        if ( scripter != null )
            return scripter;
        scripter = getScripterFactory().createScripter(name);
        if ( scripter == null )
            return null;
        registerUnloadable(scripter.getClass());
        // Cached before init so a scripter that asks for itself during init gets this instance.
        scripters.put(info, scripter);
        scripter.init(this);
        // add view bindings : all pilots and viewports
        Enumeration elements = viewports.elements();
        // A new scripter is told about every existing top-level viewport and recursively every
        // pilot in their trees.
        while(elements.hasMoreElements()) {
            Viewport vp = (Viewport)elements.nextElement();
            scripter.addViewport(vp);
            process_new_scripter(scripter, vp);
        }
        return scripter;
    }

    private void process_new_scripter(Scripter scripter, Viewport vp) {
        Pilot pilot = vp.getPilot();
        if ( pilot != null )
            scripter.addScriptDriver(pilot);
        Enumeration children = vp.getChildren();
        while ( children != null && children.hasMoreElements() ) {
            process_new_scripter(scripter, (Viewport)children.nextElement());
        }
    }


    private void process_new_viewport(Viewport vp) {
        // Every viewport in the tree gets a fresh pilot context, replacing any previous one.
        vp.setPilotContext(new DefaultPilotContext(this, vp));

        Enumeration children = vp.getChildren();
        while ( children != null && children.hasMoreElements() ) {
            process_new_viewport((Viewport)children.nextElement());
        }
    }


    /**
     * Add a pilot to the list of scripted object.
     */
    private void registerPilot(Pilot pilot) {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).addScriptDriver(pilot);
        }
    }


    void unregisterPilot(Pilot pilot) {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).removeScriptDriver(pilot);
        }
    }


    /**
     * Add a frame reference to the scripting engine list of
     * known global object.
     */
    void registerViewport(Viewport vp) {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).addViewport(vp);
        }
    }

    void unregisterViewport(Viewport vp) {
        // Histories and listeners are removed before scripters drop the viewport.
        getHistoryManager().killHistories(vp.getId());
        vp.removeAllPropertyChangeListeners();
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).removeViewport(vp);
        }
    }


    /**
     * Request to all scripters to clear their binding
     * of the given frame.
     */
    private void reqClearViewport(Viewport vp) {
        Enumeration elements = scripters.elements();
        while(elements.hasMoreElements()) {
            ((Scripter)elements.nextElement()).clearViewport(vp);
        }
    }

}
