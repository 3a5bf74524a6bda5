/*
 * Exposes an image element's DOM properties as thin wrappers over attributes stored by numeric id.
 * Low-src is not supported, and the is-map flag is derived from whether its attribute is present.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLImageElement;

public class DImageElement extends DElement implements HTMLImageElement {

  protected DImageElement(DDocument doc, int id) {
    super(doc, id);
  }

  /**
   * Always null, and setLowSrc discards its argument, so a low-src value never round-trips.
   */
  public String getLowSrc() {
    return null;
  }

  public void setLowSrc(String lowSrc) {
  }

  /**
   * Falls back to the id when no name attribute is set; the result is null when neither exists.
   */
  public String getName() {
    String s = getAttribute(63);
    if (s == null)
      s = getId();
    return s;
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  public String getAlt() {
    return getAttribute(8);
  }

  public void setAlt(String alt) {
    setAttribute(8, alt);
  }

  public String getHeight() {
    return getAttribute(45);
  }

  public void setHeight(String height) {
    setAttribute(45, height);
  }

  /**
   * Presence alone decides: any value, even an empty string, reads as true.
   */
  public boolean getIsMap() {
    String ismap = getAttribute(51);
    if (ismap == null)
      return false;
    else
      return true;
  }

  /**
   * Writes the fixed token for true and null for false, so getIsMap reflects the flag whatever
   * value the document originally carried.
   */
  public void setIsMap(boolean isMap) {
    setAttribute(51, isMap ? "ismap" : null);
  }

  public String getLongDesc() {
    return getAttribute(56);
  }

  public void setLongDesc(String longDesc) {
    setAttribute(56, longDesc);
  }

  public String getSrc() {
    return getAttribute(102);
  }

  public void setSrc(String src) {
    setAttribute(102, src);
  }

  public String getUseMap() {
    return getAttribute(112);
  }

  public void setUseMap(String useMap) {
    setAttribute(112, useMap);
  }

  public String getWidth() {
    return getAttribute(119);
  }

  public void setWidth(String width) {
    setAttribute(119, width);
  }

  public String getAlign() {
    return getAttribute(6);
  }

  public void setAlign(String align) {
    setAttribute(6, align);
  }

  public String getBorder() {
    return getAttribute(13);
  }

  public void setBorder(String border) {
    setAttribute(13, border);
  }

  public String getHspace() {
    return getAttribute(48);
  }

  public void setHspace(String hspace) {
    setAttribute(48, hspace);
  }

  public String getVspace() {
    return getAttribute(118);
  }

  public void setVspace(String vspace) {
    setAttribute(118, vspace);
  }
}
