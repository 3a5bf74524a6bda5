/*
 * Pilot.init stores this context, and the pilot's firePropertyChange and getViewportId forward to
 * it. A pilot keeps the context after dispose, so loader threads can still read isStopRequested.
 */
package ice.storm;

import java.awt.Container;
import java.net.URL;

/**
 * The services a viewport offers to its pilot.
 */
public interface PilotContext {

    boolean isStopRequested();

    String getViewportId();

    Object getViewportProperty(String name);

    void addViewportChild(Viewport viewport);

    Container getContainer();

    void refresh();

    void becameActive();

    Scripter getScripter(String lang);

    /**
     * WindowObj's location setter calls this with a null hint and the viewport's ID as name, which
     * reloads that same viewport.
     */
    void renderContent(String url, String hint, String name);

    void renderContent(ContentLoader cl, String name, boolean extract);

    void clearContent(String hint, String name);

    boolean configureViewport(Viewport viewport);

    Viewport findViewportByName(String name);

    void firePropertyChange(String name, Object old, Object value);

    boolean isMimeTypeEnabled(String mimeType);

    ClassLoader createURLClassLoader(URL[] codebaseURLs);
}
