package ice.scripters;

import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.ScriptDriver;
import ice.storm.StormBase;
import ice.storm.Trampoline;
import ice.storm.Viewport;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * The ECMAScript scripter, on Rhino. Each viewport has a WindowObj and a scope: the scope holds
 * the standard objects, "window" (the scope itself) and the page's own globals, and reads any
 * other name from the WindowObj (document, location, event). Java objects reach scripts as
 * JavaObject wrappers.
 */
public class Scripter implements ice.storm.Scripter {

    /**
     * Shared by every Context this scripter enters, so all values cross between Java and scripts
     * by the same rules.
     */
    private static final WrapFactory wrapFactory = new Wraps();

    private StormBase base;

    /** Viewport id -> WindowObj */
    private Hashtable windows = new Hashtable();

    /** Pilot -> ScriptDriver */
    private Hashtable drivers = new Hashtable();

    public void init(StormBase base) {
        this.base = base;
    }

    public void dispose() {
        Enumeration e = drivers.elements();
        while (e.hasMoreElements())
            ((ScriptDriver)e.nextElement()).dispose();
        drivers.clear();
        windows.clear();
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void addViewport(Viewport vp) {
        // A repeated add keeps the existing WindowObj, so its scope and bindings survive.
        if (windows.get(vp.getId()) == null)
            windows.put(vp.getId(), new WindowObj(vp));
    }

    public void removeViewport(Viewport vp) {
        windows.remove(vp.getId());
    }

    /** The page's globals go with the scope; the next script gets a new one. */
    public void clearViewport(Viewport vp) {
        WindowObj wo = (WindowObj)windows.get(vp.getId());
        // The next scope() call builds a new scope for this viewport.
        if (wo != null)
            wo.scope = null;
    }

    public void addScriptDriver(Pilot pilot) {
        ScriptDriver driver = pilot.createScriptDriver("ECMAScript", this, pilot.getViewportId());
        if (driver == null)
            return;
        // The scope can only be built inside an entered Context, and every enter is paired with
        // the exit in finally.
        Context cx = enter();
        try {
            // the scope's prototype is the wrapped WindowObj
            driver.connect(scope(pilot, cx).getPrototype());
        } finally {
            Context.exit();
        }
        // Registered only after connect returns. A pilot that offers no driver is never
        // registered.
        drivers.put(pilot, driver);
    }

    public void removeScriptDriver(Pilot pilot) {
        ScriptDriver driver = (ScriptDriver)drivers.remove(pilot);
        if (driver != null)
            driver.dispose();
    }

    public Object eval(Object target, String code, String sourceName, int lineNo, Pilot pilot) {
        Object result = null;
        Context cx = enter();
        try {
            // A script error is printed and the result stays null. modifiedByScript is still
            // called below.
            result = toJava(cx.evaluateString(scope(pilot, cx), code, sourceName, lineNo, null));
        } catch (Exception e) {
            System.err.println(e);
        } finally {
            Context.exit();
        }
        if (pilot != null)
            pilot.modifiedByScript();
        return result;
    }

    /**
     * script is a handler attribute (the body of a function of "event") or a function a script
     * stored; it runs with this = target. A boolean result comes back as a Boolean.
     */
    public Object evalAsFunction(Object target, String eventName, Object script, Object[] args,
                                 String sourceName, int lineNo, Pilot pilot) {
        Object result = null;
        Context cx = enter();
        try {
            Scriptable scope = scope(pilot, cx);
            Function f;
            if (script instanceof Function)
                f = (Function)script;
            else
                f = cx.compileFunction(scope, "function " + eventName + "(event) {\n" + script + "\n}",
                                       sourceName, lineNo, null);
            // args must not be null. Use an empty array when there are no arguments.
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                jsArgs[i] = wrapFactory.wrap(cx, scope, args[i], null);
            result = toJava(f.call(cx, scope, wrapFactory.wrapAsJavaObject(cx, scope, target, null), jsArgs));
        } catch (Exception e) {
            System.err.println(e);
        } finally {
            Context.exit();
        }
        if (pilot != null)
            pilot.modifiedByScript();
        return result;
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Set on every enter, since Rhino can hand back a fresh Context for a new thread.
        cx.setWrapFactory(wrapFactory);
        // Level -1 runs scripts in Rhino's interpreter, so no classes are generated for them.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /**
     * The scope of pilot's viewport (a viewport the scripter was not told about is looked up by
     * the pilot's viewport id); a bare one without a pilot.
     */
    private Scriptable scope(Pilot pilot, Context cx) {
        // Without a pilot, each call gets a new scope, so no globals carry over between calls.
        if (pilot == null)
            return cx.initStandardObjects();
        String id = pilot.getViewportId();
        WindowObj wo = (WindowObj)windows.get(id);
        if (wo == null) {
            addViewport(base.findViewportByName(id));
            wo = (WindowObj)windows.get(id);
        }
        // Locking the WindowObj stops two threads from each building a first scope.
        synchronized (wo) {
            if (wo.scope == null) {
                ScriptableObject scope = cx.initStandardObjects();
                // Names the scope does not hold are read from the WindowObj's public members. This
                // is a plain NativeJavaObject, so dynamic values do not apply to it.
                scope.setPrototype(new NativeJavaObject(scope, wo, WindowObj.class));
                // Read-only, so a script cannot rebind "window".
                scope.defineProperty("window", scope, ScriptableObject.READONLY);
                wo.scope = scope;
            }
            return wo.scope;
        }
    }

    /** A script value as Java: wrapped objects unwrapped, strings as String, undefined as null. */
    static Object toJava(Object value) {
        // Checked first, so a wrapped Java string comes back as that object. The next test turns
        // other string forms into a String.
        if (value instanceof Wrapper)
            return ((Wrapper)value).unwrap();
        if (value instanceof CharSequence)
            return value.toString();
        if (Undefined.isUndefined(value))
            return null;
        return value;
    }

    /** Strings, numbers and booleans as script primitives, other objects as JavaObject. */
    static class Wraps extends WrapFactory {

        Wraps() {
            // Java String, Number and Boolean values reach scripts as primitives, not as
            // JavaObject wrappers.
            setJavaPrimitiveWrap(false);
        }

        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object obj, Class type) {
            // Each call makes a new wrapper, so two wraps of the same object are distinct script
            // objects.
            Scriptable s = new JavaObject(scope, obj, type);
            // an applet element also answers with the members of the running applet
            if (obj instanceof Trampoline && ((Trampoline)obj).getActualObject() != null)
                s.setPrototype(wrapAsJavaObject(cx, scope, ((Trampoline)obj).getActualObject(), null));
            return s;
        }
    }

    /**
     * A Java object whose names that are no Java member are the DynamicObject's values, and whose
     * numeric indexes are the items of a NodeList or HTMLCollection.
     */
    static class JavaObject extends NativeJavaObject {

        JavaObject(Scriptable scope, Object obj, Class type) {
            super(scope, obj, type);
        }

        public boolean has(String name, Scriptable start) {
            // A dynamic value of null counts as absent.
            return super.has(name, start) || dynamic(name) != null;
        }

        public Object get(String name, Scriptable start) {
            // A Java member hides a dynamic value with the same name.
            if (super.has(name, start))
                return super.get(name, start);
            return wrap(dynamic(name));
        }

        public void put(String name, Scriptable start, Object value) {
            // Java members, and every name on an object that is not a DynamicObject, are written
            // through Rhino. Any other name is stored as a dynamic value, unwrapped by toJava.
            if (super.has(name, start) || !(javaObject instanceof DynamicObject))
                super.put(name, start, value);
            else
                ((DynamicObject)javaObject).setDynamicValue(name, null, toJava(value));
        }

        public boolean has(int index, Scriptable start) {
            // Every index is treated as present exactly when item returns non-null. DOM item
            // returns null past the end, so those indexes read as absent.
            return item(index) != null;
        }

        public Object get(int index, Scriptable start) {
            return wrap(item(index));
        }

        private Object dynamic(String name) {
            if (javaObject instanceof DynamicObject)
                return ((DynamicObject)javaObject).getDynamicValue(name, null);
            return null;
        }

        private Object item(int index) {
            if (javaObject instanceof NodeList)
                return ((NodeList)javaObject).item(index);
            if (javaObject instanceof HTMLCollection)
                return ((HTMLCollection)javaObject).item(index);
            return null;
        }

        private Object wrap(Object value) {
            // NOT_FOUND makes the script see undefined.
            if (value == null)
                return NOT_FOUND;
            Context cx = Context.getCurrentContext();
            // This needs a current Context, so it runs only inside an entered call. Values are
            // wrapped in this object's top-level scope.
            return cx.getWrapFactory().wrap(cx, ScriptableObject.getTopLevelScope(this), value, null);
        }
    }
}
