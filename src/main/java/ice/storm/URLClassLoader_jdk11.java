/*
 * Loads classes and resources for one plugin from a codebase URL and optional jar files, after
 * first asking the system loader. The constructor takes the first URL as codebase and registers
 * the others with the shared JarCache_jdk11. Lookups then try the jar at index 1 through that
 * cache before fetching from the codebase. loadClass turns the bytes found by
 * getResourceAsByteArray into classes, and getResource and getResourceAsStream follow the same
 * system, jar, codebase order.
 */
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class URLClassLoader_jdk11 extends ClassLoader {

        private URL [] urls;
        private URL codebase;
        
        /**
         * The array must have at least one element, since u[0] is read unconditionally.
         */
        URLClassLoader_jdk11(URL [] u) {
                this.urls = u;
                codebase = u[0];
                for (int i=1; i<u.length; i++) {
                        JarCache_jdk11.getInstance().addJarFile(u[i]);
                }
        }
        
        /**
         * Synchronized so that the findLoadedClass check and defineClass run together; defining
         * the same name twice in one loader would fail.
         */
        public synchronized Class loadClass(String name, boolean resolve)
                                                                     throws
                                                                     ClassNotFoundException {

                Class c = findLoadedClass(name);
                if (c == null) {
                        // System classes win, so a plugin cannot replace a class the system loader
                        // already finds.
                        try {
                                /* Try the system class loader first... */
                                return findSystemClass(name);
                        } catch (ClassNotFoundException e) {
                                // Class foo.Bar is read as the resource foo/Bar.class; read or
                                // define errors are printed and end as the ClassNotFoundException
                                // below.
                                try {
                                         /* Load class bytes directly. */
                                        byte[] data = getResourceAsByteArray(name.replace('.','/')+".class");
                                        if (data != null) {
                                                c = defineClass(name, data, 0, data.length);
                                        }
                                } catch (Exception f) {
                                        f.printStackTrace();
                                }
                        }
                }
                
                if (c == null) {
                        throw new ClassNotFoundException("Class <"+name+"> not found anywhere");
                }
                if (resolve)
                        resolveClass(c);
                return c;
        }
        
        public byte [] getResourceAsByteArray(String name) {
                byte [] data = null;
                if (urls.length > 1) {
                        String jarURL = "jar:"+urls[1]+"!/"+name;
                        data = JarCache_jdk11.getInstance().getResource(jarURL);
                }
                if (data == null && codebase != null) {
                         InputStream is = null;
                         try {
                              is = new URL(codebase, name).openStream();
                              // The buffer starts at 4096 bytes and doubles whenever full: if a
                              // 5000-byte resource first fills 4096, it grows to 8192 and ends
                              // with offset 5000, which sizes the returned copy.
                              byte [] result = new byte[4096];
                              int offset = 0;
                              int readsz = is.read(result, offset, result.length-offset);
                              while (readsz > 0) {
                                  offset += readsz;
                                  if (offset == result.length) {
                                      byte [] tmpresult = new byte[result.length*2];
                                      System.arraycopy(result, 0, tmpresult, 0, result.length);
                                      result = tmpresult;
                                  }
                                  readsz = is.read(result, offset, result.length-offset);
                              }
                              is.close();
                              data = new byte[offset];
                              System.arraycopy(result, 0, data, 0, offset);
                         } catch (IOException e) {
                              // An IOException leaves data null, so the caller sees the resource
                              // as missing.
                              if (is != null)
                                  try { is.close(); } catch (IOException f) {}
                         }
                }
                return data;
        }
        
        /**
         * Returns the jar entry URL without checking that the entry exists; with no jar and no
         * codebase the result is null.
         */
        public URL getResource(String name) {
                URL url = getSystemResource(name);
                if (url != null) return url;
                if (urls.length > 1) {
                        try {
                                String jarURL = "jar:"+urls[1].toString()+"!/"+name;
                                url = new URL(jarURL);
                                return url;
                        } catch (MalformedURLException e) {
                        }
                }
                if (codebase == null) return url;
                try {
                    url = new URL(codebase, name);
                } catch (Exception e) {
                }
                return url;
        }
        
        public InputStream getResourceAsStream(String name) {
                InputStream is = getSystemResourceAsStream(name);
                if (is != null) return is;
                if (urls.length > 1) {
                         byte [] data = getResourceAsByteArray(name);
                         if (data != null) {
                             is = new ByteArrayInputStream(data);
                         }
                }
                // With a jar present, getResourceAsByteArray has already tried the codebase, so
                // the connection below is opened only when no bytes came back.
                if (is != null || codebase == null) return is;
                try {
                    URLConnection connection = getResource(name).openConnection();
                    is = connection.getInputStream();
                    // An HTTP status of 400 or above discards the stream, so an error page is not
                    // returned as the resource.
                    if (connection instanceof HttpURLConnection) {
                         int rc = ((HttpURLConnection)connection).getResponseCode();
                         if (rc >= 400) {
                              is = null;
                         }
                    }
                } catch (Exception e) {
                }
                return is;
        }

        /**
         * Hands out the codebase URL as this loader's security context.
         */
        public synchronized Object getSecurityContext() {
                return codebase;
        }

}
