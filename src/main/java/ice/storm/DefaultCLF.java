/*
 * Builds class loaders for codebase URLs: it constructs java.net.URLClassLoader by reflection and,
 * if that class or constructor is missing or fails, uses URLClassLoader_jdk11 instead.
 */
package ice.storm;

import java.net.URL;

/**
  * <code>URLClassLoaderFactory</code> instances facilitate
  *  dynamic class loading for Pilots or Scripters.
  *
  * @see StormBase#getURLClassLoaderFactory()
  */

class DefaultCLF implements URLClassLoaderFactory {
  private static final String JDK12_LOADER = "java.net.URLClassLoader";
  
  static ClassLoader newURLClassLoader(URL[] codebaseURLs) {
    try {
      return ((ClassLoader)
      Class.forName(JDK12_LOADER).
      getDeclaredConstructor(new Class[]{codebaseURLs.getClass()}).
      newInstance(new Object[]{codebaseURLs}));
    } catch (Exception e) {}
    return (new URLClassLoader_jdk11(codebaseURLs));
  }
  
  public ClassLoader createURLClassLoader(URL[] codebaseURLs) {
    return newURLClassLoader(codebaseURLs);
  }
}
