package ice.storm;

import java.net.URL;

/**
 * Describes a scripter class and the lower case names it is found by.
 */
public class ScripterInfo {
    public String name;
    public String version;
    public String author;
    public String description;
    public String className;
    /**
     * The lower-case names this scripter is found by.
     */
    public String[] aliases;
    public URL[] codeBaseURLs;
    public ClassLoader cl;
    public boolean loaded;
    /**
     * Every info starts enabled, with loaded false.
     */
    public boolean enabled = true;
}
