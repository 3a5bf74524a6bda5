/*
 * Callback that Viewport.iterate passes viewports to through visit.
 */
package ice.storm;

/**
 * @see Viewport#iterate(ViewportVisitor)
 */
public interface ViewportVisitor {

    void visit(Viewport vp);
}
