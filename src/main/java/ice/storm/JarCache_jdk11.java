package ice.storm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the entries of the jar files of URLClassLoader_jdk11,
 * keyed "jar:" + jarURL + "!/" + entryName.
 */
class JarCache_jdk11 {

    private static JarCache_jdk11 instance;

    private Hashtable jars = new Hashtable();
    private Hashtable entries = new Hashtable();

    static synchronized JarCache_jdk11 getInstance() {
        if (instance == null)
            instance = new JarCache_jdk11();
        return instance;
    }

    /**
     * Reads every entry of the jar once; a jar that cannot be read
     * adds nothing.
     */
    synchronized void addJarFile(URL jarURL) {
        String jar = jarURL.toString();
        // The jar is marked before it is read, so a jar that fails is never read again.
        if (jars.get(jar) != null)
            return;
        jars.put(jar, jar);
        try {
            ZipInputStream in = new ZipInputStream(jarURL.openStream());
            try {
                byte[] buf = new byte[4096];
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    if (e.isDirectory())
                        continue;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // read returns -1 at the end of each entry, which ends this loop.
                    for (int n = in.read(buf); n > 0; n = in.read(buf))
                        out.write(buf, 0, n);
                    // For example, entry p/C.class is stored under "jar:" + jar + "!/p/C.class". A
                    // repeated entry name replaces the earlier bytes.
                    entries.put("jar:" + jar + "!/" + e.getName(), out.toByteArray());
                }
            } finally {
                // Entries read before an IOException stay in the cache.
                in.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * @return the bytes of the entry, or null.
     */
    synchronized byte[] getResource(String jarEntryURL) {
        // Only an exact key string matches.
        return (byte[])entries.get(jarEntryURL);
    }
}
