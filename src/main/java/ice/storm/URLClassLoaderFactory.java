package ice.storm;

import java.net.URL;

/**
 * Creates the class loaders of pilots and scripters with codebase URLs.
 *
 * @see StormBase#getURLClassLoaderFactory()
 */
public interface URLClassLoaderFactory {

    /**
     * Returns a class loader whose codebase is the given URLs.
     */
    ClassLoader createURLClassLoader(URL[] codebaseURLs);
}
