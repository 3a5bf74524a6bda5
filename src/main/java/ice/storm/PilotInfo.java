package ice.storm;

import java.net.URL;

/**
 * Describes a pilot class and the content types it renders.
 */
public class PilotInfo {
    public String name;
    public String version;
    public String author;
    public String description;
    public String className;
    /** exact types, "*" or "group/*" */
    public String[] supportedContentTypes;
    public URL[] codeBaseURLs;
    public ClassLoader cl;
    public boolean loaded;
    /**
     * Every info starts enabled, with loaded false and no class loader.
     */
    public boolean enabled = true;
}
