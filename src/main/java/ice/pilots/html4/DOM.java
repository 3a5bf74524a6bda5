/*
 * Holds one shared DOM implementation and acts as the factory for documents, style sheets and
 * style declarations. getInstance creates a default instance when none is set. setInstance can
 * install a different one, such as a subclass that overrides the create methods, but only before
 * any instance exists. Nodes reach the instance through supports.
 */
package ice.pilots.html4;

public class DOM implements org.w3c.dom.DOMImplementation {

   static DOM theDOM;

   /**
    * Ignored once an instance exists, including one made lazily by getInstance.
    */
   public static void setInstance(DOM dom) {
      if (theDOM == null)
         theDOM = dom;
   }

   public static DOM getInstance() {
      if (theDOM == null)
         theDOM = new DOM();
      return theDOM;
   }

   protected DOM() {
   }

   public boolean hasFeature(String feature, String version) {
      // Only the exact strings "xml" and "1.0" succeed; the match is case-sensitive.
      if (feature.equals("xml") && version.equals("1.0"))
         return true;
      return false;
   }

   public org.w3c.dom.DocumentType createDocumentType(String name, String publicid, String systemid, String internalSubset) {
      return null;
   }

   /**
    * The namespace URI is turned into the document's default namespace, which DNodeList later uses
    * to look up tag ids; a null name gives a document with no root element.
    */
   public org.w3c.dom.Document createDocument(String namespaceURI, String name, org.w3c.dom.DocumentType doctype) {
      DDocument doc = createDDocument(false);
      doc.defaultNamespace = Names.instance.getNamespace(namespaceURI);
      if (name != null) {
         // the root element takes the local part of the qualified name and keeps the whole one
         DElement root = (DElement) doc.createElementWithNameSpace(name.substring(name.indexOf(':') + 1), namespaceURI);
         if (root != null) {
            if (name.indexOf(':') >= 0) root.qname = name;
            doc.appendChild(root);
         }
      }
      return doc;
   }

   /**
    * The tree built is html with children head and body, and head holding titleElem, which holds
    * one text node.
    */
   public org.w3c.dom.html.HTMLDocument createHTMLDocument(String title) {
      DDocument doc = createDDocument(true);
      DNode html = doc.createElement(43);
      DNode titleElem = doc.createElement(86);
      DNode head = doc.createElement(41);
      DElement body = doc.createElement(13);

      // A null title still gets a text node, with empty data.
      if (title == null) title = "";

      titleElem.appendChild(doc.createTextNode(title));
      head.appendChild(titleElem);
      html.appendChild(head);
      html.appendChild(body);
      doc.appendChild(html);
      return doc;
   }

   public org.w3c.dom.css.CSSStyleSheet createCSSStyleSheet(String title, String media) {
      // The sheet is created with no owner node, parent sheet or rule, and keeps no title when
      // none is given.
      DStyleSheet sheet = createDStyleSheet(2, null, null, null);
      if (title != null) sheet.setTitle(title);
      return sheet;
   }

   public DStyleSheet createDStyleSheet(int type, DNode owner, DStyleSheet parent, DCSSRule rule) {
      return new DStyleSheet(type, owner, parent, rule);
   }

   public DDocument createDDocument(boolean html) {
      return new DDocument(html);
   }

   public DStyleDeclaration createDStyleDeclaration(DCSSRule parent, DElement elem) {
      return new DStyleDeclaration(parent, elem);
   }

   public org.w3c.dom.DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
      return null;
   }


   // DOM Level 3 member
   public Object getFeature(String feature, String version) {
      return null;
   }
}
