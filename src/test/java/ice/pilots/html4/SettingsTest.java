/*
 * Checks that a page with no declared charset is decoded with the encoding named by a system
 * property, by writing UTF-8 bytes to a file and reading the parsed text back.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Settings the pilot reads from system properties. */
public class SettingsTest {

    @Test
    public void defaultEncodingDecodesPagesWithoutCharset() throws Exception {
        System.setProperty("ice.pilots.html4.defaultEncoding", "UTF-8");
        RenderTest.View v = null;
        try {
            v = new RenderTest.View(300, 200);
            File f = new File(v.dir, "utf8.html");
            FileOutputStream out = new FileOutputStream(f);
            out.write("<p id=t>caf\u00e9</p>".getBytes("UTF-8"));
            out.close();
            v.load(f.toURI().toURL().toString());
            assertEquals("caf\u00e9", v.byId("t").getInnerText().trim());
        } finally {
            // The property is global to the JVM, so it is cleared even when the test fails, which
            // keeps later tests on the default decoding.
            System.clearProperty("ice.pilots.html4.defaultEncoding");
            if (v != null)
                v.close();
        }
    }
}
