package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.TextField;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of an ice.pilots.html4.ComponentFactory
 * that builds AWT components for the document view,
 * form controls and embedded objects.
 * This implementation handles a limited number of HTML
 * input elements.
 *
 * @see ice.pilots.html4.ComponentFactory
 * @see ice.pilots.html4.DElement
 * @see ice.pilots.html4.ObjectPainter
 */
public class TheFactory
    implements ComponentFactory
{

    DocView docView;
    CSSLayout cssLayout;
    DDocument theDocument;

    /**
     * Maps a form (outside forms, the document's root element) and a name, as a two element
     * Vector, to the CheckboxGroup objects that are used
     * to construct DElement objects represented by FormInputCheckbox objects.
     * Both tables are emptied when the document has a new root element.
     * @see FormInputCheckbox
     */
    private Hashtable cgs = new Hashtable();
    private Object cgsRoot;

    /**
     * Used to maintain the initial "none-selected" state
     * of a radio button group that requires a CheckboxGroup
     * as an argument to the FormInputCheckbox constructor.
     * @see CheckboxGroup
     * @see FormInputCheckbox
     */
    private Hashtable cgs_none = new Hashtable();

    private DomEventAdapter domadapter;
    
    DomEventAdapter getDomEventAdapter() {
	if (domadapter == null)
	    domadapter = new DomEventAdapter(this);
	return domadapter;
    }

    /**
     * Creates the DocView component for the pilot's document
     * and starts listening to its panel for DOM events.
     */
    public java.awt.Component createDocView(ThePilot pilot, CSSLayout cssl, int scrolling) {
	cssLayout = cssl;
	theDocument = (DDocument) pilot.getDocument();
	docView = new DocView(pilot, cssl, scrolling);
	// The document panel is watched for DOM events before any form control exists.
	getDomEventAdapter().listenTo(docView.docPanel);
	return docView;
    }

    /**
     * Returns an ObjectPainter that represents e in an
     * awt pane, or null if there is no document view yet or
     * e is not a supported form control.
     */
    public ObjectPainter createFormControl(DElement e) {
	// Without a document view there is no panel to add controls to.
	if (docView == null) {
	    return null;
	}
	Component c = null;
	String name = e.getLocalName();
	if (name.equalsIgnoreCase("input")) {
	    String type = e.getAttribute("type");
	    // A missing type attribute makes a plain text field.
	    if (type == null || type.equalsIgnoreCase("text")) {
		c = new FormInputText(e);
	    } else if (type.equalsIgnoreCase("password")) {
		c = new FormInputText(e);
		((TextField) c).setEchoChar('*');
	    } else if (type.equalsIgnoreCase("button")) {
		c = new FormInputButton(e, "button");
	    } else if (type.equalsIgnoreCase("submit")) {
		c = new FormInputButton(e, "submit");
	    } else if (type.equalsIgnoreCase("reset")) {
		c = new FormInputButton(e, "reset");
	    } else if (type.equalsIgnoreCase("checkbox")) {
		c = new FormInputCheckbox(e, null);
	    } else if (type.equalsIgnoreCase("radio")) {
		// Radio buttons with the same name in the same form, or outside forms in the same page,
		// share one CheckboxGroup, kept in cgs.
		CheckboxGroup cg = null;
		Checkbox noneBox = null;
		String groupName = e.getAttribute("name");
		if (groupName != null) {
		    if (cgsRoot != theDocument.getDocumentElement()) {
			cgsRoot = theDocument.getDocumentElement();
			cgs.clear();
			cgs_none.clear();
		    }
		    Object form = ((DInputElement) e).getForm();
		    Vector key = new Vector();
		    key.addElement(form != null ? form : cgsRoot);
		    key.addElement(groupName);
		    noneBox = (Checkbox) cgs_none.get(key);
		    cg = (CheckboxGroup) cgs.get(key);
		    if (cg == null) {
			cg = new CheckboxGroup();
			// An unattached hidden Checkbox in each group is handed to FormInputCheckbox for the
			// state where no radio is on.
			noneBox = new Checkbox();
			noneBox.setCheckboxGroup(cg);
			cgs.put(key, cg);
			cgs_none.put(key, noneBox);
		    }
		}
		// A nameless radio gets neither a group nor a hidden checkbox, so it works alone like a
		// checkbox.
		c = new FormInputCheckbox(e, noneBox);
		if (cg != null) {
		    ((Checkbox) c).setCheckboxGroup(cg);
		}
	    }
        } else if (name.equalsIgnoreCase("textarea")) {
	    c = new FormTextArea(e);
	} else if (name.equalsIgnoreCase("select")) {
	    // size 1 or less, including a missing or unparsable size, gives a drop-down; larger values
	    // give a list of that many rows.
	    int size = e.getAttributeAsInt("size");
	    if (size <= 1)
		c = new FormSelectChoice(e);
	    else
		c = new FormSelectList(e, size);
	}

	if (c != null && docView != null) {
	    docView.docPanel.add(c);
	}

	// c can be null here for unsupported elements; it is still passed to listenTo.
	getDomEventAdapter().listenTo(c);
	
	// Each component built above implements ObjectPainter; null means the element is not a
	// supported control.
	return (ObjectPainter) c;
    }

    /**
     * Makes an EmbeddedObject on the document panel that displays
     * the object element's content of the given type.
     */
    public ObjectPainter createEmbeddedObject(DElement e, ThePilot pilot, String name) {
	// docView must exist before this call.
	return new EmbeddedObject(e, pilot, name, docView.docPanel);
    }

    /**
     * Returns "screen".
     */
    public String getMedia() {
	return "screen";
    }

}
