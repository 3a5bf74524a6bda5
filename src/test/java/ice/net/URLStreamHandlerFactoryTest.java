/*
 * Tests the static protocol registry of URLStreamHandlerFactory. A protocol maps to a handler
 * class name, and a factory instance creates handlers only for mapped protocols.
 * closeAllConnections reaches the handler class's static closeAll, and removing the protocol
 * unmaps it.
 */
package ice.net;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

public class URLStreamHandlerFactoryTest {

    /**
     * Counts closeAll calls; it is reset to 0 just before closeAllConnections, so the assertion
     * sees exactly that call.
     */
    static int closed;

    public static class Handler extends URLStreamHandler {
        protected URLConnection openConnection(URL u) {
            // The test checks only the handler's type, so no connection is ever opened.
            return null;
        }

        public static void closeAll() {
            closed++;
        }
    }

    @Test
    public void registeredHandlersAreCreatedAndClosed() {
        URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
        assertNull(factory.createURLStreamHandler("test-proto"));

        URLStreamHandlerFactory.addStreamHandler("test-proto", Handler.class.getName());
        // a class that does not load leaves the earlier mapping
        URLStreamHandlerFactory.addStreamHandler("test-proto", "no.such.Handler");
        assertTrue(factory.createURLStreamHandler("test-proto") instanceof Handler);

        closed = 0;
        URLStreamHandlerFactory.closeAllConnections();
        assertEquals(1, closed);

        URLStreamHandlerFactory.removeStreamHandler("test-proto");
        assertNull(factory.createURLStreamHandler("test-proto"));
    }
}
