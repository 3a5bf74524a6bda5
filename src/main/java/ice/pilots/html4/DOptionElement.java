/*
 * Models an option element whose selected state is a plain field. The field is initialised from
 * the default-selected attribute each time attributes are set. After that, only the owning select
 * element changes it, by writing the field directly; setSelected here does nothing.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

public class DOptionElement extends DElement implements HTMLOptionElement {

    boolean selected = false;    // keep our own copy so we can have multiple in a <select multiple=...>

    protected DOptionElement(DDocument doc, int n) {
        super(doc, n);
    }

    public HTMLFormElement getForm() {
        DNode p = parent;
        // The search stops at the first ancestor with this id. If that ancestor is not a
        // DFormElement, the result is null and no higher ancestor is tried.
        while (p != null && p.getNameId() != 32) {      // walk up to the enclosing form
            p = p.parent;
        }
        if (p != null && p instanceof DFormElement) {
            return (DFormElement) p;
        }
        return null;
    }

    void setAttributes(int[] sAtts, String[] vals, int count) {
        super.setAttributes(sAtts, vals, count);
        // Reapplying attributes resets the live selection to the default.
        selected = getDefaultSelected();
    }

    public boolean getDefaultSelected() {
        return getAttribute(98) == null ? false : true;     // "selected" attribute
    }

    public void setDefaultSelected(boolean defaultSelected) {
        setAttribute(98, defaultSelected ? "selected" : null);
    }

    /**
     * Only a text node in the first-child position counts, so any other kind of first child gives
     * null.
     */
    public String getText() {
        Node child = getFirstChild();
        if (child instanceof DTextNode) {
            return ((DTextNode) child).getData();
        }
        return null;
    }

    public int getIndex() {
        return -1;
    }

    public void setIndex(int index) {
    }

    public boolean getDisabled() {
        return false;
    }

    public void setDisabled(boolean disabled) {
    }

    public String getLabel() {
        return getAttribute(52);
    }

    public void setLabel(String label) {
        setAttribute(52, label);
    }

    public boolean getSelected() {
        return selected;
    }

    public String getValue() {
        return getAttribute(114);
    }

    public void setValue(String value) {
        setAttribute(114, value);
    }

    public void setText(String text) {
        // The new text goes to the label through setLabel. The child text that getText reads is
        // left as it was.
        setLabel(text);
    }

    public void setSelected(boolean s) {
    }
}
