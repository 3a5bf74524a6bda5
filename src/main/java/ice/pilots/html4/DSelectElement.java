/*
 * Implements a select element that also serves as its own live options collection. item and
 * getLength count only DOptionElement children and skip any other node. Selection lives in each
 * option's selected field. setSelectedIndex and reset report changes with a VIEW_CHANGE event
 * through doc.processEvent, and add a CHANGE event only on request. recordData sends each selected
 * option to the form. Every item call walks the children again, so loops over item(i) take time
 * quadratic in the number of children.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLSelectElement;

public class DSelectElement extends DElement implements HTMLSelectElement, HTMLCollection {

    /**
     * When set, this form takes precedence over the ancestor search in getForm.
     */
    private DFormElement hackForm;

    protected DSelectElement(DDocument doc, int n) {
        super(doc, n);
    }

    void setAttributes(int[] sAtts, String[] vals, int count) {
        super.setAttributes(sAtts, vals, count);
        // An explicit value already present is kept.
        if (getMultiple() && getAttribute(100) == null) {     // default size for multiple selects
            setAttribute(100, "3");
        }
    }

    void setHackForm(DFormElement formElem) {
        hackForm = formElem;
    }

    /**
     * Only the first option's flag is set; other flags are left alone and no event is fired.
     */
    public void selectFirstOption() {
        DOptionElement e = (DOptionElement) item(0);
        if (e != null) e.selected = true;
    }

    public String getType() {
        return "select";
    }

    /**
     * Returns the first selected option in child order, or -1 if none is selected or there are no
     * options.
     */
    public int getSelectedIndex() {
        int index = 0;
        DOptionElement o = (DOptionElement) item(index);
        while (o != null) {
            if (o.selected) return index;
            index++;
            o = (DOptionElement) item(index);
        }
        return -1;
    }

    public void setSelectedIndex(int selectedIndex) {
        setSelectedIndex(selectedIndex, false);
    }

    public void setSelectedIndex(int selectedIndex, boolean fullEvents) {
        boolean multiple = getMultiple();
        if (multiple == false) {
            int index = 0;
            DOptionElement o = (DOptionElement) item(index);
            while (o != null) {
                // In single mode, every option before the target has its flag cleared. If the
                // target is already selected, the method returns without firing any event; for
                // example, a selected option at index 2 leaves options 0 and 1 cleared.
                if (index == selectedIndex && o.selected) return;
                o.selected = false;
                index++;
                o = (DOptionElement) item(index);
            }
        }
        // An out-of-range index in single mode leaves every option unselected, but VIEW_CHANGE is
        // still fired.
        DOptionElement o = (DOptionElement) item(selectedIndex);
        if (o != null) {
            if (multiple) {
                // In multiple mode the option's flag is toggled and the others are left as they
                // were.
                o.selected = !o.selected;
            } else {
                o.selected = true;
            }
        }
        doc.processEvent(new DOMEvent(DOMEvent.VIEW_CHANGE, this));
        if (fullEvents == true) {
            // CHANGE is sent only when fullEvents is true; the one-argument overload never sends
            // it.
            doc.processEvent(new DOMEvent(DOMEvent.CHANGE, this));
        }
    }

    public String getValue() {
        // return data for form encoding etc
        int selectedIndex = getSelectedIndex();
        if (selectedIndex < 0) return null;
        DOptionElement option = (DOptionElement) item(selectedIndex);
        String value = option.getValue();
        // When the option has no value, the trimmed option text is used instead; the result is
        // null if neither exists.
        if (value == null) {
            value = option.getText();
            if (value != null) {
                value = value.trim();
            }
        }
        return value;
    }

    public void setValue(String arg) {
    }

    public int getLength() {
        int length = 0;
        DNode n = first;
        while (n != null) {
            if (n instanceof DOptionElement) length++;
            n = n.next;
        }
        return length;
    }

    public Node item(int index) {
        DNode n = first;
        // Counts down only on options and then moves to the next option. For example, with
        // children [text, A, text, B], item(1) returns B. A negative index returns the first
        // option.
        while (n != null && index > 0) {
            if (n instanceof DOptionElement) index--;
            n = n.next;
        }
        while (n != null && (n instanceof DOptionElement) == false) {
            n = n.next;
        }
        return n;
    }

    public Object getDynamicValue(String name, Object paramNames) {
        // A child id match takes priority over the superclass lookup.
        Object value = namedItem(name);
        if (value == null) value = super.getDynamicValue(name, paramNames);
        return value;
    }

    public Node namedItem(String name) {
        // Only direct children are checked, and any element matches by id, not just options.
        DNode n = first;
        while (n != null) {
            if (n instanceof DElement) {
                String id = ((DElement) n).getId();
                if (id != null && id.equals(name)) return n;
            }
            n = n.next;
        }
        return null;
    }

    public HTMLFormElement getForm() {
        if (hackForm != null) return hackForm;
        DNode p = parent;
        while (p != null && p.getNameId() != 32) {      // walk up to the enclosing form
            p = p.parent;
        }
        if (p != null && p instanceof DFormElement) {
            return (DFormElement) p;
        }
        return null;
    }

    /**
     * The element itself is returned, so the collection always reflects the current children.
     */
    public HTMLCollection getOptions() {
        return this;
    }

    public boolean getDisabled() {
        return getAttribute(38) == null ? false : true;
    }

    public void setDisabled(boolean disabled) {
        setAttribute(38, disabled ? "disabled" : null);
    }

    public boolean getMultiple() {
        return getAttribute(62) == null ? false : true;
    }

    public void setMultiple(boolean multiple) {
        setAttribute(62, multiple ? "multiple" : null);
    }

    public String getName() {
        String name = getAttribute(63);
        // The name falls back to the id when that attribute is absent.
        if (name == null) name = getId();
        return name;
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    public int getSize() {
        return 0;
    }

    public void setSize(int size) {
    }

    public int getTabIndex() {
        return -1;
    }

    public void setTabIndex(int tabIndex) {
    }

    public void add(HTMLElement element, HTMLElement before) {
    }

    public void remove(int index) {
    }

    public void blur() {
        // give focus back to the view
        TheView view = (TheView) doc.getDefaultView();
        // Passing null hands focus back to the view, whereas focus passes this element.
        if (view != null) view.giveFocus(null);
    }

    public void focus() {
        // grab focus from view
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) view.giveFocus(this);
    }

    void recordData(DFormElement form) {
        int i = 0;
        DOptionElement o = (DOptionElement) item(i);
        while (o != null) {
            if (o.getSelected()) {
                String value = o.getValue();
                if (value == null) {
                    value = o.getText();
                    if (value != null) {
                        value = value.trim();
                    }
                }
                // Each selected option adds its own pair under the same name, so a multiple select
                // can add several. The value may be null.
                form.appendData(getName(), value);
            }
            i++;
            o = (DOptionElement) item(i);
        }
    }

    /**
     * Restores each option's default selection, then fires VIEW_CHANGE so the control shows it.
     */
    void reset() {
        int i = 0;
        DOptionElement o = (DOptionElement) item(i);
        while (o != null) {
            o.selected = o.getDefaultSelected();
            i++;
            o = (DOptionElement) item(i);
        }
        // Unlike setSelectedIndex with fullEvents set, reset never sends a CHANGE event.
        doc.processEvent(new DOMEvent(DOMEvent.VIEW_CHANGE, this));
    }

}
