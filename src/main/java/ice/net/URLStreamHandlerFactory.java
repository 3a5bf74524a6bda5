/*
 * Maps protocol names to handler classes in one static table shared by every factory instance, and
 * builds a new handler object on each request. The static block registers the built-in protocols
 * when the class loads. Later calls to addStreamHandler or removeStreamHandler change what
 * createURLStreamHandler returns from then on. closeAllConnections walks the same table and calls
 * a static closeAll on each registered class that has one.
 */
package ice.net;

import java.lang.reflect.Method;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Factory for instances of URLStreamHandler.
 *  Register supported protocol handlers by calling addStreamHandler (protocol, class-name)
 *
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    /**
     * Keys are protocol strings and values are Class objects; Hashtable synchronizes each single
     * call.
     */
    static private Hashtable handlerStorage = new Hashtable();

    static {
        addStreamHandler("http", "ice.net.HttpURLStreamHandler");
        addStreamHandler("https", "ice.net.HttpsURLStreamHandler");
        addStreamHandler("mailto", "ice.net.mailto.Handler");
        addStreamHandler("news", "ice.net.mailto.Handler");
        addStreamHandler("dom", "ice.pilots.domviewer.Handler");
        addStreamHandler("sitemap", "ice.pilots.sitemap.Handler");
        addStreamHandler("about", "ice.net.about.Handler");
        addStreamHandler("doc", "ice.net.about.Handler");
        // This replaces the "doc" entry from the line above whenever the class loads, so the
        // earlier class is kept only if this one is not found.
        addStreamHandler("doc", "ice.net.doc.Handler");
    }

    public URLStreamHandlerFactory() { }

    public URLStreamHandler createURLStreamHandler (String protocol) {
        URLStreamHandler handler = null;
        Class cl = (Class) handlerStorage.get(protocol);
        if (cl != null) {
            try {
                // If the class cannot be instantiated, the exception is swallowed and null is
                // returned, the same result as for an unregistered protocol.
                handler = (URLStreamHandler) cl.newInstance();
            } catch (IllegalAccessException e) { }
              catch (InstantiationException e) { }
        }
        return handler;
    }

    static public void addStreamHandler(String protocol, String name) {
        Class cl = null;
        try {
            cl = Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded is skipped silently, leaving any earlier entry for the
            // protocol in place.
            return;
        }
        handlerStorage.put(protocol, cl);
    }

    static public void addStreamHandler(String protocol, Class cl) {
        handlerStorage.put(protocol, cl);
    }

    static public void removeStreamHandler(String protocol) {
        handlerStorage.remove(protocol);
    }

    static public Class get(String protocol) {
        return (Class) handlerStorage.get(protocol);
    }

    /**
     * Close all protocol connections that have an open state by calling the static
     * closeAll method of each registered handler class.
     */
    static public void closeAllConnections () {
        for (Enumeration e = handlerStorage.elements(); e.hasMoreElements(); ) {
            try {
                Class cl = (Class) e.nextElement();
                Method method = cl.getMethod("closeAll", null);
                // Classes without a static no-argument closeAll throw here; the catch below skips
                // them and the loop moves on to the next class.
                method.invoke(null, null);
            }
            catch (Exception e2) {
            }
        }
    }
}
