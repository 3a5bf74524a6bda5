/*
 * Connects a pilot's document to a JavaScript window object. init must run before connect, because
 * connect reads the stored pilot. connect unwraps a Rhino NativeJavaObject. If the result is a
 * WindowObj, it gets the pilot, the document and the pilot's global event, and the document takes
 * the window's location. Any other object is only reported on standard error.
 */
package ice.pilots.html4;

import ice.scripters.WindowObj;
import ice.storm.Pilot;
import ice.storm.ScriptDriver;

import org.mozilla.javascript.NativeJavaObject;
import org.w3c.dom.Document;

final class ECMAScriptDriver implements ScriptDriver
{
    private ThePilot pilot;

    public void init(Pilot apilot)
    {
        // The cast throws ClassCastException for a pilot that is not a ThePilot.
        this.pilot = (ThePilot) apilot;
    }

    public void connect(Object windowObject)
    {
        Document document=pilot.getDocument();
        if (windowObject instanceof NativeJavaObject) {
            NativeJavaObject njo=(NativeJavaObject)windowObject;
            // unwrap returns the Java object that the script wrapper holds.
            Object unwrapped=njo.unwrap();
            if (unwrapped instanceof WindowObj) {
                WindowObj wo=(WindowObj)unwrapped;
                wo.actualSetPilot(pilot);
                wo.actualSetDocument(document);
                wo.actualSetEvent(pilot.globalEvent);
                ((DDocument)document).setActualLocation(wo.getLocation());
            } else {
                // An unexpected window object is reported, not thrown, so the script stays
                // unconnected.
                System.err.println("SCR_DR: Unknown window-object for script-driver..");
            }
        } else {
            System.err.println("SCR_DR: Unknown window-object for script-driver..");
        }
    }

    public void dispose()
    {
    }

}
