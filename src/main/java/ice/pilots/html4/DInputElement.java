/*
 * Models a form input whose behaviour depends on a type index, parsed from the type attribute when
 * attributes are set. A click on a submit or image input raises a click flag and submits the
 * owning form; during that submission the form calls back recordData, which adds only the clicked
 * button's pair. A click on a reset input resets the form. The owning form is the one set through
 * setHackForm, otherwise the nearest matching ancestor. Checked state lives in a field that is
 * mirrored into an attribute, and checking a radio input unchecks same-named radios in its form.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

public class DInputElement extends DElement implements HTMLInputElement, EventListener {

  // types
  private final int TYPE_TEXT = 0;
  private final int TYPE_PASSWORD = 1;
  private final int TYPE_CHECKBOX = 2;
  private final int TYPE_RADIO = 3;
  private final int TYPE_SUBMIT = 4;
  private final int TYPE_RESET = 5;
  private final int TYPE_FILE = 6;
  private final int TYPE_HIDDEN = 7;
  private final int TYPE_IMAGE = 8;
  private final int TYPE_BUTTON = 9;
  /**
   * Indexed by the TYPE_ constants, so the order of the entries must match them; getType and
   * setAttributes map between the two.
   */
  private final String types[] = {"text", "password", "checkbox", "radio", "submit", "reset", "file", "hidden", "image",
                                  "button"};

  /**
   * Holds an index into types; setAttributes replaces this starting value.
   */
  private int type = TYPE_BUTTON;

  /**
   * True only while a click on this submit or image input is running the form's submit, which is
   * the only case in which recordData sends the input.
   */
  private boolean in_click = false;
  /**
   * Click position, sent as the x and y pairs of an image input.
   */
  private int in_click_x, in_click_y;
  private boolean checked = false;
  /**
   * These defaults are snapshots taken in setAttributes, and reset restores them.
   */
  private boolean defaultChecked = false;
  private String defaultValue;
  /**
   * Set by DFormElement.addHackElement; when present, it overrides the ancestor search in getForm.
   */
  private DFormElement hackForm;

  protected DInputElement(DDocument doc, int id) {
    super(doc, id);
  }

  /**
   * Derives state after the superclass has stored the attributes: checked comes from the presence
   * of the attribute setChecked writes, then the defaults are captured, then the type is parsed.
   * The type is matched case-insensitively, so CheckBox selects index 2, and an unknown or missing
   * type becomes text.
   */
  void setAttributes(int aids[], String avalues[], int len) {
    super.setAttributes(aids, avalues, len);
    String s = getAttribute(19);
    if (s != null)
      checked = true;
    defaultChecked = checked;
    setDefaultValue(getValue());
    s = getAttribute(111);
    if (s != null) {
      int j;
      for (j = 0; j < types.length && !s.equalsIgnoreCase(types[j]); j++);
      if (j < types.length)
        type = j;
      else
        type = TYPE_TEXT; // invalid type defaults to "text"
    } else
      type = TYPE_TEXT;
    // Rewrites the type attribute in canonical lower case, then clears the attributes
    // DImageElement reads as width and height on every type but image.
    setAttribute(111, types[type]);
    if (type != TYPE_IMAGE) {
      setAttribute(119, null);
      setAttribute(45, null);
    }
  }

  public void dispatchChange() {
    DOMEvent evt = doc.createDOMEvent(DOMEvent.CHANGE);
    evt.target = this;
    doc.processEvent(evt);
  }

  /**
   * Handles only click events, and ignores them when the input is disabled. The raised flag
   * brackets submit(true), so the submit event can still cancel the submission and only this
   * button is recorded.
   */
  public void handleEvent(Event e) {
    DOMEvent dom = (DOMEvent) e;
    if (dom.getType().equals("click")) {
      if (getDisabled())
        return;
      in_click_x = dom.posX;
      in_click_y = dom.posY;
      DFormElement f = (DFormElement) getForm();
      if (f != null) {
        if (type == TYPE_SUBMIT || type == TYPE_IMAGE) {
          in_click = true;
          f.submit(true);
          in_click = false;
        } else if (type == TYPE_RESET)
          f.reset();
      }
    }
  }

  void setHackForm(DFormElement form) {
    hackForm = form;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String def) {
    defaultValue = def;
  }

  public boolean getDefaultChecked() {
    return defaultChecked;
  }

  public void setDefaultChecked(boolean def) {
    defaultChecked = def;
  }

  /**
   * Walks up to the first ancestor with name id 32 and returns it only if it is a DFormElement; if
   * there is no such ancestor, the result is null.
   */
  public HTMLFormElement getForm() {
    if (hackForm != null)
      return hackForm;
    DNode p = parent;
    while (p != null && p.getNameId() != 32)
      p = p.parent;
    if (p != null && p instanceof DFormElement)
      return (DFormElement) p;
    return null;
  }

  public String getAccept() {
    return null;
  }

  public void setAccept(String accept) {
  }

  public String getAccessKey() {
    return getAttribute(4);
  }

  public void setAccessKey(String accessKey) {
    setAttribute(4, accessKey);
  }

  public String getAlt() {
    return getAttribute(8);
  }

  public void setAlt(String alt) {
    setAttribute(8, alt);
  }

  public boolean getChecked() {
    return checked;
  }

  /**
   * Setting the current state again does nothing. Only checkbox and radio inputs change state;
   * other types keep their state and just rewrite the attribute from it.
   */
  public void setChecked(boolean chk) {
    if (chk == checked)
      return;
    if (type == TYPE_CHECKBOX) {
      checked = chk;
    } else if (type == TYPE_RADIO) {
      // Checking a radio unchecks every other radio input in the same form with an equal name;
      // choosing one of three inputs named size leaves the other two unchecked. The recursive
      // calls pass false, so they never cascade. Without a form or a name, only this input
      // changes.
      if (chk) {
        String s = getName();
        HTMLFormElement f = getForm();
        if (f != null && s != null) {
          HTMLCollection fe = f.getElements();
          int i = 0;
          // Walks the collection until item returns null past its end.
          Node n = fe.item(i++);
          while (n != null) {
            if (n instanceof DInputElement && n != this) {
              DInputElement e = (DInputElement) n;
              if (e.getType().equalsIgnoreCase("radio")) {
                String sn = e.getName();
                if (sn != null) {
                  if (sn.equals(s))
                    e.setChecked(false);
                }
              }
            }
            n = fe.item(i++);
          }
        }
      }
      checked = chk;
    }
    setAttribute(19, checked ? "checked" : null);
  }

  public boolean getDisabled() {
    String dis = getAttribute(38);
    if (dis == null)
      return false;
    else
      return true;
  }

  public void setDisabled(boolean disabled) {
    setAttribute(38, disabled ? "disabled" : null);
  }

  /**
   * Fixed at 20; setMaxLength ignores its argument.
   */
  public int getMaxLength() {
    return 20;
  }

  public void setMaxLength(int maxLength) {
  }

  public String getName() {
    String s = getAttribute(63);
    if (s == null)
      s = getId();
    return s;
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  public boolean getReadOnly() {
    String ro = getAttribute(89);
    if (ro == null)
      return false;
    else
      return true;
  }

  public void setReadOnly(boolean readOnly) {
    setAttribute(89, readOnly ? "readonly" : null);
  }

  /**
   * Size, source, tab index, use-map and align are not stored: the getters return constants and
   * the setters discard their arguments.
   */
  public String getSize() {
    return null;
  }

  public void setSize(String size) {
  }

  public String getSrc() {
    return null;
  }

  public void setSrc(String src) {
  }

  public int getTabIndex() {
    return -1;
  }

  public void setTabIndex(int tabIndex) {
  }

  public String getType() {
    return types[type];
  }

  public String getUseMap() {
    return null;
  }

  public void setUseMap(String useMap) {
  }

  /**
   * Text and password inputs read a missing value as the empty string; other types give null.
   */
  public String getValue() {
    String s = getAttribute(114);
    if (s == null && (type == TYPE_TEXT || type == TYPE_PASSWORD))
      s = "";
    return s;
  }

  public void setValue(String value) {
    setAttribute(114, value);
  }

  /**
   * Moves focus in the default view to nothing, whether or not this input held it.
   */
  public void blur() {
    TheView v = (TheView) doc.getDefaultView();
    if (v != null)
      v.giveFocus(null);
  }

  public void focus() {
    TheView v = (TheView) doc.getDefaultView();
    if (v != null)
      v.giveFocus(this);
  }

  public void select() {
  }

  /**
   * Builds a click event aimed at this input and hands it to the document's event processing. A
   * disabled input produces no event.
   */
  public void click() {
    if (getDisabled())
      return;
    DOMEvent evt = new DOMUIEvent(DOMEvent.CLICK);
    evt.target = this;
    doc.processEvent(evt);
  }

  public String getAlign() {
    return null;
  }

  public void setAlign(String align) {
  }

  /**
   * A submit input is sent only when it was clicked. An image input sends prefixed x and y: one
   * named go and clicked at 12,7 gives go.x=12 and go.y=7, or plain x and y when unnamed. Checkbox
   * and radio inputs are sent only when checked, with on as the default value. Reset inputs are
   * never sent. Every other type sends its name and value, and appendData drops the pair if either
   * is null.
   */
  void recordData(DFormElement form) {
    if (type == TYPE_SUBMIT) {
      if (in_click)
        form.appendData(getName(), getValue());
    } else if (type == TYPE_IMAGE) {
      if (in_click) {
        String name = getName();
        String prefix;
        if (name == null || name.length() == 0)
          prefix = "";
        else
          prefix = name + '.';
        form.appendData(prefix + "x", "" + in_click_x);
        form.appendData(prefix + "y", "" + in_click_y);
      }
    } else if (type == TYPE_CHECKBOX || type == TYPE_RADIO) {
      if (checked) {
        String value = getValue();
        if (value == null)
          value = "on";
        form.appendData(getName(), value);
      }
    } else if (type != TYPE_RESET)
      form.appendData(getName(), getValue());
  }

  /**
   * Checkbox and radio inputs restore their checked state through setChecked, so resetting a radio
   * can uncheck its peers. Other types restore the default value.
   */
  void reset() {
    if (type == TYPE_CHECKBOX || type == TYPE_RADIO)
      setChecked(getDefaultChecked());
    else
      setValue(getDefaultValue());
  }
}
