/*
 * Tests that the shared image cache keeps an image until every hold on it is released and a flush
 * runs. It also tests that the older-style class loader can read a jar entry both as a byte array
 * and as a URL stream.
 */
package ice.storm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ResourceCacheTest {

    @Test
    public void imageIsSharedUntilReleasedAndFlushed() throws Exception {
        // The time-based name keeps this URL out of anything the process-wide cache already holds.
        URL url = new URL("file:/tmp/shared" + System.nanoTime() + ".gif");
        ImageCache cache = ImageCache.getInstance();
        Image a = cache.getImage(url);
        assertSame(a, cache.getImage(url));
        cache.release(a);
        // Two gets and one release leave one hold, so the flush keeps the image. The get below
        // makes two holds, which need two releases before the flush drops it and a new image is
        // returned.
        cache.flushImages(false);
        assertSame(a, cache.getImage(url));
        cache.release(a);
        cache.release(a);
        cache.flushImages(false);
        assertNotSame(a, cache.getImage(url));
    }

    @Test
    public void jdk11LoaderReadsJarEntries() throws Exception {
        File jar = File.createTempFile("cache", ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("a/b.txt"));
        out.write(new byte[] {1, 2, 3});
        out.close();
        URL dir = jar.getParentFile().toURI().toURL();
        // The entry exists only in the jar listed after the directory, so the lookup must move
        // past the first URL.
        URLClassLoader_jdk11 loader = new URLClassLoader_jdk11(new URL[] {dir, jar.toURI().toURL()});
        assertArrayEquals(new byte[] {1, 2, 3}, loader.getResourceAsByteArray("a/b.txt"));
        InputStream in = loader.getResource("a/b.txt").openStream();
        assertEquals(1, in.read());
        in.close();
        jar.delete();
    }
}
