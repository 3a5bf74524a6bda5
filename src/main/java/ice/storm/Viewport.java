/*
 * Models a tree of display areas. Each area either shows one pilot's AWT component in the
 * container shared down the tree, or divides its area among child viewports through a FramesetInfo
 * layout. beginFrameset, endFrameset and addChild must be called in document order, since addChild
 * places each child into the frameset currently open. setContainer, iterate, dispose and the
 * search methods recurse over the children. viewportLayout hands the given rectangle either to the
 * pilot component or to the frameset. A per-viewport property map and listener set hold extra
 * state.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Viewport {
        /**
         * Counts constructions across all instances to number default ids.
         */
        private static int viewportCounter = 0;
        
        private String id;
        private String name;
        
        protected Viewport parent;
        protected Vector children = new Vector();
        protected DefaultPilotContext pilotContext;
        protected Container container;
        protected Pilot pilot;
        protected Component pilotComponent;
        protected FramesetInfo frameset;
        protected FramesetInfo curFrameset;
        /**
         * Created on the first setProperty and dropped again when the last key is removed.
         */
        protected Hashtable params;
        protected final PropertyListenerSet propertyListeners = new PropertyListenerSet();
        
        /**
         * The id joins the initial name and the counter: an unnamed viewport made as the third
         * instance gets __view3, and renaming later leaves the id unchanged.
         */
        private static String makeDefaultId(String tag) {
                viewportCounter++;
                return "__" + tag + viewportCounter;
        }

        public Viewport() {
                this(null);
        }
        
        public Viewport(String name) {
                if (name != null) {
                        this.name = name;
                } else {
                        this.name = "view";
                }
                this.id = makeDefaultId(this.name);
        }
        
        public String getId() {
                return id;
        }
        
        public String getName() {
                return name;
        }
        
        /**
         * Null or empty names are ignored, keeping the old name.
         */
        public void setName(String newName) { 
                if (newName == null || newName.length() == 0) return;
                name = newName;
        }
        
        public void addPropertyChangeListener(PropertyChangeListener l) {
                propertyListeners.addPropertyChangeListener(l);
        }
        
        public void removePropertyChangeListener(PropertyChangeListener l) {
                propertyListeners.removePropertyChangeListener(l);
        }
        
        public void removeAllPropertyChangeListeners() {
                propertyListeners.removeAllPropertyChangeListeners();
        }
        
        public Container getContainer() {
                return container;
        }
        
        /**
         * Climbs the AWT parent chain from this viewport's container to its root container.
         */
        public Container getTopLevelContainer() {
                if (container == null) {
                        return null;
                }
                Container container = this.container;
                for (;;) {
                        final Container nextContainer = container.getParent();
                        if (nextContainer == null) {
                                break;
                        }
                        container = nextContainer;
                }
                return container;
        }

        /*package*/ void setContainer(Container container) { 
                this.container = container;

                // Children share their parent's container, so the new one is pushed down the whole
                // subtree.
                if (children.size() == 0) { return; }
                for (int i=0; i<children.size(); i++) {
                        ((Viewport)children.elementAt(i)).setContainer(container);
                }
        }
        
        /**
         * Hashtable rejects null keys and values with a NullPointerException.
         */
        public void setProperty(Object key, Object value) {
                if (params == null) params = new Hashtable();
                params.put(key, value);
        }

        public void removeProperty(Object key) {
                if (params == null) return;
                params.remove(key);
                if (params.size() == 0) params = null;
        }

        public Object getProperty(Object key) {
                if (params == null) return null;
                return params.get(key);
        }
        
        /*package*/ void setPilotContext(DefaultPilotContext pilotContext) {
                this.pilotContext = pilotContext;
        }
        
        /*package*/ PilotContext getPilotContext() {
                return pilotContext;
        }

        /**
         * Returns true when no pilot context is attached, treating a detached viewport as stopped.
         */
        public boolean isStopRequested() {
                if (pilotContext != null) {
                        return pilotContext.isStopRequested();
                }
                return true;
        }
        
        /**
         * The first call creates the root frameset; later calls nest a new frameset in the open
         * one and make it current, so each must be matched by endFrameset.
         */
        public void beginFrameset(int [] sizes, int[] positions, int[] cellsz, int[] celloff) {
                FramesetInfo newFrameset = new FramesetInfo(sizes, positions, cellsz, celloff);
                if (frameset == null) {
                        frameset = newFrameset;
                        curFrameset = frameset;
                        return;
                }
                curFrameset.addChild(newFrameset);
                curFrameset = newFrameset;
        }
        
        public void endFrameset() {
                if (curFrameset != null) {
                        curFrameset = curFrameset.getParent();
                }
        }
        
        public void addChild(Viewport v) {
                // A child offered after the frameset was opened and curFrameset became null is
                // dropped without being recorded.
                if (frameset != null && curFrameset == null) return;
                v.setParent(this);
                children.addElement(v);
                if (curFrameset == null) return;

                // climb to the nearest frameset that still has a free cell
                FramesetInfo fi = curFrameset;
                // If the open frameset is full, the child goes to the nearest ancestor with room;
                // the search stops at the root, which is given the child regardless.
                while (fi.getParent() != null && !fi.canAddChild()) {
                        fi = fi.getParent();
                }
                fi.addChild(v);
        }
        
        /**
         * Returns null, not an empty enumeration, when there are no children.
         */
        public Enumeration getChildren() {
                if (children.size() == 0) return null;
                return children.elements();
        }
        
        public Viewport getParent() {
                return parent;
        }
        
        /*package*/ void setParent(Viewport parent) { 
                // The first parent set stays; later calls are ignored.
                if (this.parent != null) return;
                this.parent = parent;
        }
        
        public boolean isTopLevel() {
                if (parent != null) return false;
                return true;
        }
        
        /**
         * Visits this viewport before its children, depth first in insertion order.
         */
        public void iterate(ViewportVisitor visitor) {
                if (visitor == null) return;
                visitor.visit(this);
                for (int i=0; i<children.size(); i++) {
                        ((Viewport)children.elementAt(i)).iterate(visitor);
                }
        }

        public void getViewAndAllChildren(Vector v) {
                v.addElement(this);
                Vector c = this.children;
                for (int i = 0, n = c.size(); i != n; i++) {
                        ((Viewport)c.elementAt(i)).getViewAndAllChildren(v);
                }
        }
        
        /**
         * Matches either the generated id or the name and returns the first hit in pre-order; s
         * must not be null.
         */
        public Viewport findViewportByName(String s) {
                if (s.equals(id) || s.equals(name)) {
                        return this;
                }
                Vector c = this.children;
                for (int i = 0, n = c.size(); i != n; i++) {
                        Viewport v = ((Viewport) c.elementAt(i)).findViewportByName(s);
                        if (v != null) return v;
                }
                return null;
        }
        
        public Component getPilotComponent() {
                return pilotComponent;
        }
        
        public Pilot getPilot() {
                return pilot;
        }

        /**
         * A component is created only for a leaf viewport; one with children lays them out through
         * its frameset instead, and disposeChildren creates the component later.
         */
        public void setPilot(Pilot p) {
                if (pilot != null) {
                        removePilot();
                }
                pilot = p;
                if (children.size() == 0) {
                        pilotComponent = pilot.createComponent();
                        if (pilotComponent != null && container != null) {
                                container.add(pilotComponent);
                                container.validate();
                        }
                }
        }

        /**
         * Tells the pilot context first, then takes the component out of the container; the pilot
         * object itself is only released.
         */
        public void removePilot() {
                if (pilot == null) return;
                if (pilotContext != null) {
                        pilotContext.removePilot();
                }
                if (pilotComponent != null) {
                        if (container != null) {
                                container.remove(pilotComponent);
                        }
                        pilotComponent = null;
                }
                pilot = null;
        }
        
        /**
         * removePilot runs first because it still needs pilotContext to detach the pilot;
         * references are cleared last.
         */
        public void dispose() {
                removePilot();
                disposeChildren();
                if (pilotContext != null) pilotContext.dispose();
                container = null;
                parent = null;
                pilotContext = null;
        }
        
        /*package*/ final void disposeChildren() {
                for (int i=0; i<children.size(); i++) {
                        ((Viewport)children.elementAt(i)).dispose();
                }
                children.removeAllElements();
                // Once childless, a viewport that kept a pilot without a component shows that
                // pilot's component in the container.
                if (pilot != null && pilotComponent == null) {
                        pilotComponent = pilot.createComponent();
                        if (pilotComponent != null && container != null) {
                                container.add(pilotComponent);
                                container.validate();
                        }
                }
                if (frameset != null) {
                        frameset.dispose();
                }
                frameset = null;
                curFrameset = null;
        }
        
        /*package*/ void copyFramesetAndChildrenFrom(Viewport old) {
                // Moves the frameset and children of old into this viewport and leaves old with
                // null children; this viewport's own pilot component is taken out of the container
                // first.
                if (pilotComponent != null) {
                        if (container != null) {
                                container.remove(pilotComponent);
                        }
                        pilotComponent = null;
                }
                this.frameset = old.frameset;
                this.children = old.children;
                old.frameset = null;
                old.children = null;
                for (int i=0; i<children.size(); i++) {
                        Viewport p = (Viewport)children.elementAt(i);
                        // The parent is assigned directly because setParent would keep the old
                        // viewport as parent.
                        p.parent = this;
                        p.setContainer(container);
                }
        }
        
        /**
         * A pilot component fills the whole rectangle; otherwise the frameset divides it among the
         * children.
         */
        public void viewportLayout(int x, int y, int width, int height) {
                if (pilotComponent != null) {
                        pilotComponent.setBounds(x, y, width, height);
                        return;
                }
                if (frameset != null) {
                        frameset.layout(x, y, width, height);
                }
        }
        
        /**
         * Asks the pilot for its current location; null without a pilot.
         */
        public String getLocation() {
                String loc = null;
                Pilot p = getPilot();
                if (p != null) {
                        loc = p.getCurrentLocation();
                }
                return loc;
        }
        
}
