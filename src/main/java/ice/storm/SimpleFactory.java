package ice.storm;

import java.io.InputStream;
import java.net.URL;

/**
 * A factory holding the built-in pilots and scripters, read from the
 * resource default.storm beside this class.
 */
public class SimpleFactory extends DefaultFactory {

    public SimpleFactory() {
        URL url = SimpleFactory.class.getResource("default.storm");
        // Any failure, including a missing resource, ends construction quietly and keeps only what
        // was read.
        try {
            InputStream in = url.openStream();
            try {
                cache.loadInfos(in, url);
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
    }
}
