package ice.scripters;

import ice.storm.Pilot;
import ice.storm.Viewport;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;

/**
 * The window of one viewport as scripts see it: document, location and event. The "actual"
 * setters bind it from Java (the script driver) and are no script properties.
 */
public class WindowObj {

    private Viewport viewport;
    private Pilot pilot;
    private Document document;
    private Object event;
    /**
     * One Location per window, so every read of window.location returns the same object.
     */
    private Location location = new Location();

    /** The viewport's script scope; made on first use and dropped before each new page. */
    Scriptable scope;

    WindowObj(Viewport viewport) {
        this.viewport = viewport;
    }

    public void actualSetPilot(Pilot pilot) {
        this.pilot = pilot;
    }

    public void actualSetDocument(Document document) {
        this.document = document;
    }

    public void actualSetEvent(Object event) {
        this.event = event;
    }

    public Document getDocument() {
        return document;
    }

    public Object getEvent() {
        return event;
    }

    public Location getLocation() {
        return location;
    }

    /** window.location = url navigates like location.href = url. */
    public void setLocation(Object url) {
        // toString lets both a string and a Location be assigned. A null url throws.
        location.setHref(url.toString());
    }

    /**
     * The location object: href is the viewport's page URL, and assigning it loads the URL
     * (relative to the page) in the same viewport.
     */
    public class Location {

        public String getHref() {
            return viewport.getLocation();
        }

        public void setHref(String url) {
            // actualSetPilot must have run first. The load targets this window's viewport by ID.
            pilot.getPilotContext().renderContent(url, null, viewport.getId());
        }

        public String toString() {
            String href = getHref();
            // Returns "" rather than null, so concatenating the location never yields "null".
            return href == null ? "" : href;
        }
    }
}
