/*
 * Hosts a Java applet in a panel and serves as that applet's stub and context. parse reads the
 * element's params from the loader, works out the class name and the document and code bases,
 * loads the class through a URL class loader over the codebase, then adds, inits and starts the
 * applet. It adds to the panel, so createComponent must run before it. suspend and resume switch
 * the applet with stop and start, guarded by the suspended flag, while clear and dispose tear it
 * down through stop.
 */
package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Trampoline;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runs the applet of an &lt;applet&gt; or java object. ObjectPool hands in the element's
 * attributes and params (code, codebase, docbase ...) with the loader, and the element itself
 * as the viewport property "_element".
 */
public class ThePilot extends Pilot implements AppletStub, AppletContext {

    private Panel panel;
    private Applet applet;
    private Hashtable params = new Hashtable();
    private URL docBase;
    private URL codeBase;
    private String location;
    /**
     * Set only between suspend and resume; isActive reports false while it is set, and stop clears
     * it so a later applet starts unsuspended.
     */
    private boolean suspended;

    public Component createComponent() {
        panel = new Panel(new BorderLayout());
        return panel;
    }

    public String getCurrentLocation() {
        return location;
    }

    public URL getBaseLocation() {
        return docBase;
    }

    public void gotoRef(String ref) {
    }

    public void clear(String contentType) {
        stop();
    }

    public void dispose() {
        stop();
        super.dispose();
    }

    /** Stops the running applet until resume starts it again. */
    public void suspend() {
        if (applet != null && !suspended) {
            suspended = true;
            applet.stop();
        }
    }

    public void resume() {
        if (applet != null && suspended) {
            suspended = false;
            applet.start();
        }
    }

    /**
     * The applet is stopped before it is destroyed, then removed and dropped, so a second call
     * does nothing and suspend, resume and getApplets see no applet.
     */
    private void stop() {
        if (applet != null) {
            applet.stop();
            applet.destroy();
            panel.remove(applet);
            applet = null;
            suspended = false;
        }
    }

    /** Loads the code class from the codebase (default: the document's folder) and starts it. */
    public void parse(ContentLoader loader) throws java.io.IOException {
        location = loader.getLocation();
        if (loader.getParams() != null)
            params = loader.getParams();
        String code = (String)params.get("code");
        String classid = (String)params.get("classid");
        // An object without code names its class in classid, after "java:".
        if (code == null && classid != null && classid.startsWith("java:"))
            code = classid.substring(5);
        if (code == null)
            throw new java.io.IOException("no code");
        // For example "com/x/Demo.class" becomes "com.x.Demo".
        code = code.replace('/', '.');
        if (code.endsWith(".class"))
            code = code.substring(0, code.length() - 6);
        String s = (String)params.get("docbase");
        // A docbase param overrides the loader's URL as the base for resolving the codebase.
        docBase = s != null ? new URL(s) : loader.getURL();
        s = (String)params.get("codebase");
        if (s != null && !s.endsWith("/"))
            s = s + "/";
        codeBase = new URL(docBase, s != null ? s : ".");
        try {
            ClassLoader cl = getPilotContext().createURLClassLoader(new URL[] { codeBase });
            applet = (Applet)cl.loadClass(code).newInstance();
        } catch (Exception e) {
            // Failures to load, instantiate or cast the class all surface as an IOException
            // carrying the cause's text.
            throw new java.io.IOException(e.toString());
        }
        // The stub is set before init so the applet can read its parameters and bases from within
        // init.
        applet.setStub(this);
        Object element = getPilotContext().getViewportProperty("_element");
        if (element instanceof Trampoline)
            ((Trampoline)element).setActualObject(this);
        panel.add(applet, BorderLayout.CENTER);
        panel.validate();
        applet.init();
        applet.start();
    }

    // AppletStub

    public boolean isActive() {
        return applet != null && !suspended;
    }

    public URL getDocumentBase() {
        return docBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        // The name is lowercased, so lookups succeed only for params stored under lowercase keys.
        return (String)params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext: this pilot's own applet is the only one it knows.

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // The name is ignored; the one hosted applet, or null, is returned.
        return applet;
    }

    public Enumeration getApplets() {
        Vector v = new Vector();
        if (applet != null)
            v.addElement(applet);
        return v.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_top");
    }

    public void showDocument(URL url, String target) {
        // Documents open through the pilot context; the no-target overload sends "_top".
        getPilotContext().renderContent(url.toExternalForm(), null, target);
    }

    public void showStatus(String status) {
        // Status text is published as a "statusLine" property change with a null old value.
        firePropertyChange("statusLine", null, status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return new Vector().iterator();
    }
}
