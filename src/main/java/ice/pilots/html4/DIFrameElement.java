/*
 * Exposes an inline frame's DOM properties; each getter and setter reads or writes a single
 * attribute by id, and the content document is handed in by package code.
 */
package ice.pilots.html4;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

public class DIFrameElement extends DElement implements HTMLIFrameElement {
  /**
   * Null until setContentDocument is called from within the package; getContentDocument only
   * returns what was stored.
   */
  protected Document contentDocument;

  protected DIFrameElement(DDocument doc, int id) {
    super(doc, id);
  }

  /**
   * Answers with the element's id, unlike DImageElement.getName, which tries the name attribute
   * first.
   */
  public String getName() {
    return getId();
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  public String getFrameBorder() {
    return getAttribute(43);
  }

  public void setFrameBorder(String frameBorder) {
    setAttribute(43, frameBorder);
  }

  public String getHeight() {
    return getAttribute(45);
  }

  public void setHeight(String height) {
    setAttribute(45, height);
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

  public String getScrolling() {
    return getAttribute(97);
  }

  public void setScrolling(String scrolling) {
    setAttribute(97, scrolling);
  }

  public String getWidth() {
    return getAttribute(119);
  }

  public void setWidth(String width) {
    setAttribute(119, width);
  }

  public String getBorder() {
    return getAttribute(13);
  }

  public void setBorder(String border) {
    setAttribute(13, border);
  }

  public String getMarginHeight() {
    return getAttribute(57);
  }

  public void setMarginHeight(String marginHeight) {
    setAttribute(57, marginHeight);
  }

  public String getMarginWidth() {
    return getAttribute(58);
  }

  public void setMarginWidth(String marginWidth) {
    setAttribute(58, marginWidth);
  }

  public Document getContentDocument() {
    return contentDocument;
  }

  void setContentDocument(Document contentDocument) {
    this.contentDocument = contentDocument;
  }

  public String getAlign() {
    return getAttribute(6);
  }

  public void setAlign(String align) {
    setAttribute(6, align);
  }
}
