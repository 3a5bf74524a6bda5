/*
 * Implements an HTML textarea whose value, name and flags are read and written as element
 * attributes addressed by numeric ids. The default value is captured lazily from the first text
 * child, the first time the value or the default is read or the value is set. getForm returns the
 * form set through setHackForm, or else the nearest matching ancestor. recordData adds the name
 * and value to a form's data, and reset restores the captured default. Focus changes go through
 * the document's TheView.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends DElement implements HTMLTextAreaElement
{
    private String defaultValue;

    /**
     * When set, getForm returns it without walking the ancestors.
     */
    private DFormElement hackForm;

    protected DTextAreaElement(DDocument doc,int id)
    {
        super(doc,id);
    }

    void setHackForm(DFormElement form)
    {
        this.hackForm=form;
    }

    // attribute	 String  defaultValue
    public String getDefaultValue()
    {
        if (defaultValue==null) recordDefaultValue();
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue=defaultValue;
    }

    // readonly attribute  HTMLFormElement  form
    public HTMLFormElement getForm()
    {
        if (hackForm!=null) return hackForm;
        // Returns null when no such ancestor exists, or when the one found is not a DFormElement.
        DNode elem=parent;
        // 32 is the FORM element id
        while (elem!=null && elem.getNameId()!=32) {
            elem=elem.parent;
        }
        if (elem!=null && elem instanceof DFormElement) return (DFormElement)elem;
        return null;
    }

    // attribute  String  accessKey
    public String getAccessKey()
    {
        return getAttribute(4);
    }

    public void setAccessKey(String accessKey)
    {
        setAttribute(4,accessKey);
    }

    // attribute  boolean  disabled
    public boolean getDisabled()
    {
        // Only the presence of the attribute counts; any value reads as true.
        return (getAttribute(38)==null) ? false : true;
    }

    public void setDisabled(boolean disabled)
    {
        setAttribute(38,disabled ? "disabled" : null);
    }

    // attribute  String  name
    public String getName()
    {
        // Falls back to the element id when the name attribute is absent.
        String name=getAttribute(63);
        if (name==null) name=getId();
        return name;
    }

    public void setName(String name)
    {
        setAttribute(63,name);
    }

    // attribute  boolean  readOnly
    public boolean getReadOnly()
    {
        return (getAttribute(89)==null) ? false : true;
    }

    public void setReadOnly(boolean readOnly)
    {
        setAttribute(89,readOnly ? "readonly" : null);
    }

    // attribute  int  tabIndex
    public int getTabIndex()
    {
        // The tab index is fixed at -1, and the setter below ignores its argument.
        return -1;
    }

    public void setTabIndex(int tabIndex)
    {
    }

    // readonly attribute  String  type
    public String getType()
    {
        return "textarea";
    }

    // attribute  String  value
    public String getValue()
    {
        // The default is captured first, so the first read copies the child text into the value
        // attribute.
        if (defaultValue==null) recordDefaultValue();
        return getAttribute(114);
    }

    public void setValue(String value)
    {
        // The default is captured first, so a later lazy capture cannot overwrite this value.
        if (defaultValue==null) recordDefaultValue();
        setAttribute(114,value);
    }

    // attribute  int  cols
    public int getCols()
    {
        // A missing or non-numeric attribute gives 20 columns, as the form control shows; getRows
        // gives 2 rows.
        int cols=getAttributeAsInt("cols");
        return (cols<0) ? 20 : cols;
    }

    public void setCols(int cols)
    {
        setAttribute(28,Integer.toString(cols));
    }

    // attribute  int  rows
    public int getRows()
    {
        int rows=getAttributeAsInt("rows");
        return (rows<0) ? 2 : rows;
    }

    public void setRows(int rows)
    {
        setAttribute(92,Integer.toString(rows));
    }

    // methods

    public void blur()
    {
        // Passing null takes focus away from any element; without a view this does nothing.
        TheView theView=(TheView)doc.getDefaultView();
        if (theView!=null) theView.giveFocus(null);
    }

    public void focus()
    {
        TheView theView=(TheView)doc.getDefaultView();
        if (theView!=null) theView.giveFocus(this);
    }

    public void select()
    {
    }

    void recordData(DFormElement form)
    {
        // The name may come from the id fallback in getName.
        form.appendData(getName(),getValue());
    }

    void reset()
    {
        // If no text child was ever captured, getDefaultValue returns null and that becomes the
        // value.
        setValue(getDefaultValue());
    }

    /**
     * Only a first child that is Text is captured, trimmed, so "  hi\n" gives "hi".
     * setDefaultValue has to run before setValue, because setValue calls back here while the
     * default is still null. With no text child, the default stays null and capture is tried again
     * on each call.
     */
    private void recordDefaultValue()
    {
        // the TEXTAREA content has become a child text element!
        Node child=getFirstChild();
        if (child!=null && child instanceof Text) {
            Text textChild=(Text)child;
            String textString=textChild.getData().trim();
            setDefaultValue(textString);
            setValue(textString);
        }
    }

    public void dispatchChange()
    {
        // A change event aimed at this element is handed to the document for processing.
        DOMEvent evt=doc.createDOMEvent(DOMEvent.CHANGE);
        evt.target=this;
        doc.processEvent(evt);
    }

}
