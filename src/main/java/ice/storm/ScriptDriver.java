package ice.storm;

/**
 * Binds a scripter's window object to the content of a pilot.
 *
 * @see Pilot#createScriptDriver(String, Scripter, String)
 */
public interface ScriptDriver {

    void init(Pilot pilot);

    /**
     * windowObject is whatever the scripter passes. The Rhino scripter passes the wrapped
     * WindowObj.
     */
    void connect(Object windowObject);

    void dispose();
}
