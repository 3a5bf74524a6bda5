/*
 * Connects one viewport to the StormBase: pilots call it to render content, run scripts, resolve
 * target names and fire events, and each call is forwarded to the base. queueRenderContent keeps
 * only the newest loader and starts at most one worker thread at a time. run() takes the pending
 * loader under load_lock and renders it until none is left or a stop is requested. stopLoading
 * detaches the worker and records it in threadsToStop, which isStopRequested checks. state goes
 * from "empty" to "busy" and back to "ready".
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Hashtable;

class DefaultPilotContext implements PilotContext, Runnable {

    private StormBase	base;
    private Viewport 	view;
    private Thread	thread;
    private ContentLoader cl;
    private Object	load_lock = new Object();
    String 	  	state = "empty";
    private boolean	disposed = false;
    /**
     * Keyed by Thread, so stopping an old worker does not affect a newer one started later.
     */
    private Hashtable	threadsToStop = new Hashtable();

    DefaultPilotContext(StormBase base, Viewport view) {
	this.base = base;
	this.view = view;
    }

    void removePilot() {
	Pilot pilot = view.getPilot();
	if (pilot == null)
	    return;
	// The pilot is unregistered from the base before it is disposed.
	base.unregisterPilot(pilot);
	pilot.dispose();
	pilot = null;
    }

    void dispose() {
	disposed = true;
	threadsToStop.clear();
	base.unregisterViewport(view);
    }

    void queueRenderContent(ContentLoader cl) {
	synchronized (load_lock) {
	    // A loader queued while another is still pending replaces it, so only the newest is
	    // rendered. A running worker takes it up once its current render ends.
	    this.cl = cl;
	    if (thread == null) {
		thread = new Thread(this, "loader-cl-" + view.getName());
		thread.start();
	    }
	}
    }

    void stopLoading() {
	synchronized (load_lock) {
	    Thread thread = this.thread;
	    // Clearing the field lets the next queueRenderContent start a fresh thread while the old
	    // one keeps rendering until it next checks isStopRequested. A loader that is still pending
	    // stays in cl until a new one is queued.
	    this.thread = null;
	    if (thread != null && thread.isAlive())
		threadsToStop.put(thread, thread);
	}
    }

    /**
     * True for every thread after dispose, and for a thread that stopLoading has detached.
     */
    public boolean isStopRequested() {
  	if (disposed)
  	    return true;
  	Thread thread = Thread.currentThread();
  	if (threadsToStop.get(thread) != null)
  	    return true;
  	return false;
    }
  
    public void run() {
    	while (isStopRequested() == false) {
            ContentLoader cl = null;
            
            synchronized (load_lock) {	
		// The empty check and the clearing of thread happen under the same lock as
		// queueRenderContent, so a loader queued at this moment either is taken here or starts a
		// new thread.
		if (this.cl == null) {
	      	    threadsToStop.remove(Thread.currentThread());
	      	    thread = null;
	      	    state = "ready";
	      	    return;
		}
		cl = this.cl;
		this.cl = null;	
            }
	    state = "busy";
            base.do_render_content(cl, view);
        }
  	threadsToStop.remove(Thread.currentThread());
	synchronized (load_lock) {
	    // a stopped loader leaves the viewport idle, unless a new one has started
	    if (thread == null)
		state = "ready";
	}
    }

    public String getViewportId() {
	return view.getId();
    }

    public Object getViewportProperty(String name) {
	return view.getProperty(name);
    }

    public void addViewportChild(Viewport viewport) {
	view.addChild(viewport);
	viewport.setPilotContext(new DefaultPilotContext(base, viewport));
	base.registerViewport(viewport);
    }

    public Container getContainer() {
	return view.getContainer();
    }

    public void refresh() {
	Component cont = view.getContainer();
	if (cont != null) {
	    cont.repaint();
	}
    }

    public void becameActive() {
	base.setActiveViewport(view);
    }

    public Scripter getScripter(String lang) {
	return base.getScripter(lang);
    }

    public void renderContent(String url, String hint, String name) {
		
	name = mapViewportName(name);
	try {
	    // The "javascript:" prefix (11 characters) is matched in any letter case, but "jpython:"
	    // (8 characters) is case-sensitive. The script runs against the current pilot and nothing
	    // is loaded; a missing scripter or an exception just returns.
	    if (url.toLowerCase().startsWith("javascript:")) {
		String str = url.substring(11);
		Scripter script = getScripter("ECMAScript");
		if (script != null)
		    script.eval(null, str, "aa", 0, view.getPilot());
		return;
	    } else if (url.startsWith("jpython:")) {
		String str = url.substring(8);
		Scripter script = getScripter("JPython");
		if (script != null)
		    script.eval(null, str, "aa", 0, view.getPilot());
		return;
	    }
	} catch (Exception e) {
	    return;
	}
	base.renderContent(url, hint, name);
    }

    /**
     * With extract set, the base's renderContentFully is used instead of renderContent.
     */
    public void renderContent(ContentLoader cl, 
			      String name, boolean extract) 
    {
	name = mapViewportName(name);
	if (extract)
	    base.renderContentFully(cl, name);
	else
	    base.renderContent(cl, name);
    }
    
    public void clearContent(String hint, String name) {
	base.clearContent(hint, mapViewportName(name));
    }

    public boolean configureViewport(Viewport viewport) {
	return base.configureViewport(viewport, view.getId());
    }

    public Viewport findViewportByName(String name) {
	return base.findViewportByName(name);
    }

    public void firePropertyChange(String name, Object old, Object value) {
	base.firePropertyChangeEvent(new PropertyChangeEvent(view, name, old, value));
    }

    public boolean isMimeTypeEnabled(String mimeType) {
	return base.isMimeTypeEnabled(mimeType);
    }

    public ClassLoader createURLClassLoader(URL[] codebaseURLs) {
	return base.getURLClassLoaderFactory().createURLClassLoader(codebaseURLs);
    }

    /**
     * "_self" maps to this viewport's id, "_parent" to the parent's id (or this one's when there
     * is no parent), and "_top" to the root's id; other names pass through unchanged. A null name
     * throws NullPointerException.
     */
    private final String mapViewportName(String name) {
	Viewport vp;
	if (name.equals("_self")) {
	    name = view.getId();
	} else if (name.equals("_parent")) {
	    vp = view.getParent();
	    if (vp == null)
		vp = view;
	    name = vp.getId();
	} else if (name.equals("_top")) {
	    vp = view;
	    while (vp.getParent() != null) {
		vp = vp.getParent();
	    }
	    name = vp.getId();
	}
	return name;
    }
}
