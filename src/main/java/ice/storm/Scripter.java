package ice.storm;

/**
 * A scripting engine. Implementations are created by class name
 * through the ScripterFactory and need a public no-arg constructor.
 *
 * @see StormBase#getScripter(String)
 */
public interface Scripter {

    void init(StormBase base);

    void dispose();

    void suspend();

    void resume();

    /**
     * Adding a viewport that is already known keeps its existing window.
     */
    void addViewport(Viewport vp);

    void removeViewport(Viewport vp);

    /**
     * Drops the viewport's page globals, so the next content starts with a new scope.
     */
    void clearViewport(Viewport vp);

    /**
     * A pilot that offers no driver gets none.
     */
    void addScriptDriver(Pilot pilot);

    void removeScriptDriver(Pilot pilot);

    /**
     * Evaluates code in the scope of target (null for the pilot's window).
     */
    Object eval(Object target, String code, String sourceName, int lineNo, Pilot pilot);

    /**
     * Calls an event handler; script is the handler source or a function.
     */
    Object evalAsFunction(Object target, String eventName, Object script, Object[] args,
                          String sourceName, int lineNo, Pilot pilot);
}
