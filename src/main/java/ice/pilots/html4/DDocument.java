/*
 * DOM document root for the HTML pilot, implementing the core, HTML, style, event and view
 * document interfaces over DNode. It holds a single root element, lazily built collections over
 * that root, a style sheet list, a selection range and an event dispatcher. Calls that need the
 * browser (writing generated content, firing property changes, reaching the view or pilot context)
 * go to the ThePilot set by setPilot, and most of them do nothing while no pilot is set. clear()
 * resets all per-page state so the object can be refilled, and the integer mutation counter
 * records structural and style changes.
 */
package ice.pilots.html4;

import ice.storm.PilotContext;

import java.io.StringReader;
import java.net.URL;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;

public class DDocument extends DNode implements
  Document,HTMLDocument,DocumentStyle,DocumentEvent,
  org.w3c.dom.views.DocumentView
{
  /**
   * Kept with any query part removed by setBaseURL, so getURL, getDomain and resolveURL all work
   * from the address without its query.
   */
  URL baseURL;
  private String baseTarget = "_self";

  /**
   * Namespace id used by createElement(String) and createAttribute(String) to look names up in
   * Names.instance.
   */
  int defaultNamespace = 2;

  MyDispatcher dispatcher;
  private ThePilot pilot;
  boolean isFrameset=false;

  /**
   * Root element.
   */
  private DElement rootElement;
  /**
   * Change counter: incremented when the root is appended, a style sheet is added or removed, or a
   * color setter runs, and reset to 0 by clear.
   */
  int mutation;

  /**
   * Lazily built collections over the current root; clear sets them to null so they are rebuilt
   * against the next root.
   */
  private DAllList all;
  private DNodeList images;
  private DNodeList forms;
  private DNodeList maps;
  private DRange selection;
  private String defaultCharset;

  private DStyleSheetList styleSheetList;

  EventListener scriptListener;

  private String linkColor;
  private String vlinkColor;
  private Object locationObject;

  /**
   * The document is its own owner, so doc is set to this after the parent constructor runs with
   * null.
   */
  protected DDocument(boolean html)
  {
    super(null);
    doc = this;
    this.setHtmlMode(html);

    dispatcher=new MyDispatcher(this);
    styleSheetList=new DStyleSheetList();
  }

  /**
   * clear runs first, while pilot is still set, so its listener re-registration happens before the
   * references are dropped.
   */
  public void dispose() {
    clear();
    selection = null;
    dispatcher = null;
    styleSheetList = null;
    this.pilot = null;
    this.scriptListener = null;
    this.locationObject = null;
  }

  /**
   * The pilot is both the dispatcher's default listener and the script listener; the dispatcher is
   * only non-null between construction and dispose, so this must be called before dispose.
   */
  protected void setPilot(ThePilot v) {
    pilot=v;
    dispatcher.setDefaultListener(pilot);
    scriptListener = pilot;
  }

  void setHtmlMode(boolean v) {
    // 2 is the HTML namespace, 0 none
    defaultNamespace=(v)?2:0;
  }

  /**
   * Resets the document for new content: root, children, caches, colors, base target and mutation
   * counter.
   */
  protected void clear() {
    isFrameset=false;
    styleSheetList.clear();
    dispatcher.clear();
    if(selection!=null) {
      selection.empty();
    }
    rootElement=null;
    first=last=null;
    isFrameset=false;
    linkColor = null;
    vlinkColor = null;
    baseTarget = "_self";
    mutation=0;

    all=null;
    images=null;
    forms=null;
    maps=null;
    valueCache = null;
    // This runs after dispatcher.clear, so the listeners the pilot appends are not removed by that
    // clear.
    if(pilot!=null) {
      pilot.appendPersistentListeners();
    }
  }

  public int getNameId() {
    return 0;
  }

  DRange createRange(){
    return new DRange(this);
  }

  public Event createEvent(final String eventType) {
    return new DOMUIEvent(eventType);
  }

  public DOMEvent createDOMEvent(int eventType) {
    return new DOMUIEvent(eventType);
  }

  public void createDOMEventAndProcess(final int eventType,final DNode parent) {
    processEvent(new DOMUIEvent(eventType, parent, null));
  }

  void processEvent(DOMEvent e) {
    dispatcher.processEvent(e);
  }

  /**
   * Each listed tag id gets a specialised element subclass and any other id gets a plain DElement;
   * the form element also gets the pilot context, which is null when no pilot is set.
   */
  protected DElement createElement(int tagId) {
    switch(tagId) {
      case 1:     return new DAnchorElement(this,tagId);
      case 6:     return new DAreaElement(this,tagId);
      case 32:  {
        PilotContext ctx = null;
        if(pilot!=null) {
          ctx = pilot.getPilotContext();
        }
        return new DFormElement(this,tagId,ctx);
      }
      case 15:
      case 47:
        return new DInputElement(this,tagId);
      case 82:
        return new DTextAreaElement(this,tagId);
      case 71:
        return new DSelectElement(this,tagId);
      case 63:
        return new DOptionElement(this,tagId);
      case 45:
        return new DIFrameElement(this,tagId);
      case 55:
        return new DMapElement(this,tagId);
      case 5:
        return new DAppletElement(this,tagId);
      case 46:
        return new DImageElement(this,tagId);
    }
    return new DElement(this,tagId);
  }

  protected DTextNode createTextNode(char[] data,int start,int len,boolean isCData) {
    return new DTextNode(this,data,start,len,isCData);
  }

  protected DAttr createAttribute(int id) {
    return new DAttr(this,id);
  }

  /**
   * Enforces a single root: a second child or a child that is not a DElement is reported on stderr
   * and null is returned instead of throwing.
   */
  DNode appendChildImpl(DNode child) {
    if(rootElement!=null) {
      System.err.println("Document already has root element "+rootElement);
      return null;
    }
    if(!(child instanceof DElement)) {
      System.err.println("Document cannot have root that is not an Element");
      return null;
    }
    rootElement=(DElement)child;
    // The root is the only child, so it is both first and last.
    first=last=child;
    child.setParent(this);
    mutation++;
    return child;
  }

  //------------------------------------------------------------------------

  public String	getNodeName		(){ return "#document"; }
  public short	getNodeType		(){ return Node.DOCUMENT_NODE; }
  public DocumentType	getDoctype(){ return null; }
  public DOMImplementation	getImplementation(){
    /**
     * All DOM functionality certainly not implemented.
     */
    return DOM.getInstance();
  }
  public Element getDocumentElement(){
    return rootElement;
  }
  /**
   * A name unknown in the default namespace gives null instead of a DOM exception; with HTML mode
   * off the lookup uses namespace 0.
   */
  public Element	createElement(String name) {
    int tag=Names.instance.getTagId(defaultNamespace,name);
    if(tag<0) {
      // HIERARCHY_REQUEST_ERROR - INVALID_CHARACTER_ERR
      return null;
    }
    return createElement(tag);
  }
  public DocumentFragment	createDocumentFragment(){
    return null;
  }
  /**
   * The whole string is copied into a char array and wrapped as a non-CDATA text node.
   */
  public Text createTextNode(String v){
    final char[] data = v.toCharArray();
    return new DTextNode(this, data, 0, data.length, false);
  }
  public Comment createComment(String data){
    return null;
  }
  public CDATASection createCDATASection(String data){
    return null;
  }
  public ProcessingInstruction	createProcessingInstruction(String target, String data){
    return null;
  }
  public Attr createAttribute(String name){
    int attrId=Names.instance.getAttrId(defaultNamespace,name);
    if(attrId<0) {
      // INVALID_CHARACTER_ERR
      return null;
    }
    return new DAttr(this,attrId);
  }
  public EntityReference	createEntityReference(String name){
    return null;
  }
  /**
   * Returns null, not an empty list, while there is no root element.
   */
  public NodeList getElementsByTagName(String name){
    if(rootElement == null) {
      return null;
    }
    return new DNodeList(rootElement,name);
  }

  //------------------------------------------------------------------------
  // HTMLDocument interface

  public String getTitle() {
    // Only direct children of head are searched and the first title wins; its child node values
    // are joined, so text children "A" and "B" give "AB".
    final DNode head = getHead();
    if(head==null) {
      return "";
    }
    for(DNode node=head.getFirstChildImpl(); node!=null; node=node.next) {
      // 86 is the title tag
      if(node.getNameId()==86) {
        DNode tnode = node.getFirstChildImpl();
        String title = "";
        while(tnode!=null) {
          title += tnode.getNodeValue();
          tnode = tnode.next;
        }
        return title;
      }
    }
    return "";
  }
  public void setTitle(String title) {/*ignored*/}
  public String getReferrer() {
    // Goes through the overridden getDynamicValue, so an unset key falls back to a named element
    // lookup.
    return (String)getDynamicValue("_http_referrer",null);
  }
  public String getDomain() {
    if(baseURL!=null) {
      return baseURL.getHost();
    }
    return null;
  }
  public String getURL() {
    if(baseURL!=null) {
      return baseURL.toExternalForm();
    }
    return null;
  }
  /**
   * Only direct children of the root are checked, and the first body found is returned.
   */
  public HTMLElement getBody() {
    if(rootElement==null) {
      return null;
    }
    for(DNode node=rootElement.getFirstChildImpl(); node!=null; node=node.next) {
      // 13 is the body tag
      if(node.getNameId()==13) {
        return (DElement)node;
      }
    }
    return null;
  }

  public void setBody(HTMLElement v)
  {
    // Not supported.
  }

  /**
   * Images, forms and maps are cached until clear, while applets, links and anchors get a new list
   * on each call.
   */
  public HTMLCollection getImages()
  {
    if(images == null)
      images = new DNodeList(rootElement,"img");
    return images;
  }

  public HTMLCollection getApplets()
  {
    return new DNodeList(rootElement,"applet");
  }

  public HTMLCollection getLinks(){
    // The "*" tag with the "href" attribute selects every element that has an href; anchors below
    // use "a" with "name".
    return new DNodeList(rootElement,"*","href");
  }

  public HTMLCollection getForms(){
    if(forms == null)
      forms = new DNodeList(rootElement,"form");
    return forms;
  }

  public HTMLCollection getAnchors(){
    return new DNodeList(rootElement,"a","name");
  }

  public HTMLCollection getMaps(){
    if(maps == null)
      maps = new DNodeList(rootElement,"map");
    return maps;
  }

  public String getCookie() {
    final String c=(String)getDynamicValue("_http_set-cookie",null);
    if(c==null) {
      return "";
    }
    return c;
  }
  /**
   * The duplicate checks match whole entries of the stored string, e.g. with "a=1; b=2", v "b=2"
   * matches the last entry "; b=2" and is not added again, while "b=" is added.
   */
  public void setCookie(String v) {
    // getCookie returns "" when nothing is stored, so the first cookie is stored as v alone.
    final String c=getCookie();
    String cookies;
    if(c==null || c.length()==0) {
      cookies=v;
    }else {
      // check for duplicates
      if(c.equals(v)) {
        return;
      }
      // A leading entry is matched by v plus ";", e.g. v "a=1" against "a=1; b=2" is not added
      // again.
      if(c.startsWith(v+";")) {
        return;
      }
      // indexOf must be above 0 because a middle entry is always preceded by at least one earlier
      // entry.
      if(c.endsWith("; "+v) || c.indexOf("; "+v+";")>0) {
        return;
      }
      cookies=c+"; "+v;
    }
    setDynamicValue("_http_set-cookie",null,cookies);

    // Set it also in the user agent.
    try {
      // The user agent method is looked up by reflection; any failure, including a missing class,
      // is ignored, so the cookie stays stored in the document only.
      Class[] param = new Class[]{
        URL.class,
        String.class
      };
      Class.forName("ice.net.HttpURLConnection").getMethod("hidden_addCookie",param)
      .invoke(null, new Object[]{baseURL,v});
    }catch(Exception e) {
    }
  }
  public String getLastModified() {
    final String c=(String)getDynamicValue("_http_last-modified",null);
    if(c==null) {
      // A missing value is reported as "0".
      return "0";
    }
    return c;
  }
  public String getDefaultCharset() {
    return defaultCharset;
  }
  void setDefaultCharset(String cs) {
    defaultCharset = cs;
  }
  public void open() {}
  public void open(Object[] args) {}
  public void close() {}
  public void write(String textData) {
    pilot.appendGeneratedContent(textData);
  }
  public void writeln(String textData) {
    pilot.appendGeneratedContent(textData+"\n");
  }
  /**
   * Each argument's toString is appended with no separator, so s "a" with args {1, "b"} writes
   * "a1b".
   */
  public void write(String s, Object[] args) {
    for(int i=0;i<args.length;i++) {
      s += args[i].toString();
    }
    this.write(s);
  }
  public void writeln(String s, Object[] args) {
    for(int i=0;i<args.length;i++) {
      s += args[i].toString();
    }
    this.writeln(s);
  }
  public Element getElementById(String elementId){
    if(rootElement==null) {
      return null;
    }
    // Id and name lookups go through the cached all list built from the current root.
    return getAll().getElementById(elementId);
  }
  public NodeList getElementsByName(String elementName){
    if(rootElement==null) {
      return null;
    }
    return getAll().getElementsByName(elementName);
  }

  // DocumentStyle interface
  public StyleSheetList getStyleSheets(){
    return styleSheetList;
  }

  //DocumentView interface

  public AbstractView getDefaultView(){
    if(pilot!=null) {
      return pilot.getView();
    }
    return null;
  }

  /**
   * The namespace URI is first turned into a namespace id, then the local name is resolved within
   * it; an unknown tag gives null.
   */
  public Element createElementWithNameSpace(String localName, String ns) {
    final int namespace = Names.instance.getNamespace(ns);
    final int tag=Names.instance.getTagId(namespace,localName);
    if(tag<0) {
      // HIERARCHY_REQUEST_ERROR - INVALID_CHARACTER_ERR
      return null;
    }
    return createElement(tag);
  }

  /**
   * Width and height are fixed values, not measured from any layout.
   */
  public int getWidth() { return 600; }
  public int getHeight() { return 600; }

  //------------------------------------------------------------------------

  public DAllList getAll() {
    if(all==null) {
      all = new DAllList(rootElement,true);
    }
    return all;
  }
  public DRange getSelection(){
    if(selection==null) {
      selection=createRange();
    }
    return selection;
  }

  /**
   * The inherited lookup is tried first; only a null result with a root present falls back to the
   * element named by key in the all list.
   */
  public Object getDynamicValue(String key, Object def) {
    Object value = super.getDynamicValue(key,def);
    if(value==null && rootElement!=null) {
      value = this.getAll().namedItem(key);
    }
    return value;
  }

  public void addStyleSheet(DStyleSheet ss) {
    styleSheetList.addStyleSheet(ss);
    mutation++;
  }

  public void removeStyleSheet(DStyleSheet ss) {
    styleSheetList.removeStyleSheet(ss);
    mutation++;
  }

  /**
   * Relative values resolve against the query-stripped base URL; with no base, v must be absolute,
   * and any malformed input returns null.
   */
  public URL resolveURL(String v) {
    try {
      if(baseURL!=null) {
        return new URL(baseURL,v);
      }
      return new URL(v);
    }catch(Exception e) {
    }
    return null;
  }

  void setBaseURL(URL url) {
    // Strip the query part
    if(url!=null && url.getFile().indexOf('?')>=0) {
      final String fullExtForm = url.toExternalForm();
      final String abbrExtForm = fullExtForm.substring(0, fullExtForm.indexOf('?'));
      try {
        url = new URL(abbrExtForm);
      }
      catch(Exception e) {
        // Shouldn't happen, since taking from a valid one.
      }
    }
    baseURL = url;
  }

  void setBaseTarget(String v) {
    baseTarget = v;
}
  String getBaseTarget() {
    return baseTarget;
  }

  /**
   * Like getBody, only direct children of the root are checked.
   */
  public DElement getHead() {
    if(rootElement==null) {
      return null;
    }
    for(DNode node=rootElement.getFirstChildImpl(); node!=null; node=node.next) {
      // 41 is the head tag
      if(node.getNameId()==41) {
        return (DElement)node;
      }
    }
    return null;
  }

  void firePropertyChange(String propName, Object oldObj, Object newObj) {
    if(pilot!=null) {
      pilot.firePropertyChange(propName, oldObj, newObj);
    }
  }

  void notifyLayoutBegin() {
    if(pilot!=null) {
      pilot.firePropertyChange("contentRendering", null, "begin");
    }
  }

  void notifyLayoutBuilt() {
  }

  /**
   * The "end" rendering change is fired before the body load event is sent.
   */
  void notifyLayoutEnd() {
    if(pilot!=null) {
      pilot.firePropertyChange("contentRendering", null, "end");
      pilot.sendBodyLoadEvent();
    }
  }

  /**
   * Parsed nodes are built under parent by a DOMBuilder bound to this document and pilot; any
   * exception ends parsing silently, and this method does not remove nodes already added.
   */
  void parseHtmlSubtree(DNode parent, String baseCode) {
    try {
      Lex2 parser=new Lex2();
      parser.setLexCallback(new DOMBuilder(this,parent,pilot));
      parser.setReader(new StringReader(baseCode));
      parser.parse();
    }catch(Exception e) {
    }
  }

  /**
   * The body attribute with id 109 holds the foreground color, and the body attribute with id 12
   * holds the background color; both getters return null when there is no body.
   */
  public String getFgColor() {
    DElement body = (DElement)getBody();
    if(body != null)
      return body.getAttribute(109);
    else
      return null;
  }

  public void setFgColor(String fgColor) {
    DElement body = (DElement)getBody();
    if(body != null)
      body.setAttribute(109, fgColor);
    // The counter is incremented even when there is no body and nothing was set.
    this.mutation++;
  }

  public String getBgColor() {
    DElement body = (DElement)getBody();
    if(body != null)
      return body.getAttribute(12);
    else
      return null;
  }

  public void setBgColor(String backColor) {
    DElement body = (DElement)getBody();
    if(body != null)
      body.setAttribute(12,backColor);
    this.mutation++;
  }

  public String getLinkColor() {
    return this.linkColor;
  }

  /**
   * Link and visited-link colors are stored on the document, not on the body, and clear resets
   * them to null.
   */
  public void setLinkColor(String linkColor) {
    this.linkColor = linkColor;
    this.mutation++;
  }

  public String getALinkColor() {
    return "";
  }

  public void setALinkColor(String activeLinkColor) {
  }

  public String getVLinkColor() {
    return this.vlinkColor;
  }

  public void setVLinkColor(String vlinkColor) {
    this.vlinkColor = vlinkColor;
    this.mutation++;
  }

  public Object getLocation() {
    return locationObject;
  }

  /**
   * Asks the pilot context to render loc's string in this pilot's viewport; it does not change the
   * value getLocation returns, which only setActualLocation sets.
   */
  public void setLocation(Object loc) {
    if(pilot!=null) {
      final String vpid = pilot.getViewportId();
      pilot.getPilotContext().renderContent(loc.toString(),null,vpid);
    }
  }

  void setActualLocation(Object v) {
    locationObject = v;
  }

  public Node importNode(Node importedNode, boolean deep){
    // NOT SUPPORTED_ERR (if getDocType() does)
    return null;
  }

  public Element createElementNS(String namespaceURI, String qualifiedName){
    return null;
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName){
    return null;
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, String localName){
    return null;
  }

  //----------------------------------------------------------------------

  // DOM Level 3 members
  public String getInputEncoding() {
    // Reports the charset set through setDefaultCharset, which is null until one is set.
    return getDefaultCharset();
  }
  public String getXmlEncoding() {
    return null;
  }
  public boolean getXmlStandalone() {
    return false;
  }
  public void setXmlStandalone(boolean xmlStandalone) {
  }
  public String getXmlVersion() {
    return null;
  }
  public void setXmlVersion(String xmlVersion) {
  }
  public boolean getStrictErrorChecking() {
    return false;
  }
  public void setStrictErrorChecking(boolean strictErrorChecking) {
  }
  /**
   * Same as getURL, so it is null without a base URL and has no query part.
   */
  public String getDocumentURI() {
    return getURL();
  }
  public void setDocumentURI(String documentURI) {
  }
  public Node adoptNode(Node source) {
    return null;
  }
  public org.w3c.dom.DOMConfiguration getDomConfig() {
    return null;
  }
  public void normalizeDocument() {
    // Delegates to the inherited normalize on this node.
    normalize();
  }
  public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
    return null;
  }
}
