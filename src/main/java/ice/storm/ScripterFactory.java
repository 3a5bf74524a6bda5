package ice.storm;

/**
 * Creates Scripter objects on demand.
 *
 * @see StormBase#getScripterFactory()
 */
public interface ScripterFactory {

    /**
     * language is matched against the lower-case aliases in ScripterInfo.
     */
    ScripterInfo getScripterInfo(String language);

    Scripter createScripter(String language);
}
