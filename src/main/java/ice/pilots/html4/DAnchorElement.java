package ice.pilots.html4;

import java.net.URL;

import org.w3c.dom.html.HTMLAnchorElement;

/**
 * HTML anchor element whose accessors read and write numbered attributes through DElement. The
 * href getter resolves the stored value against the document, name is kept as the element id,
 * focus and blur go through the document's default view, and click hands a synthetic click event
 * to the document.
 */
public class DAnchorElement extends DElement implements HTMLAnchorElement {

   /**
    * Kept only in this object, not as an attribute, so it changes only through setVisited.
    */
   private boolean isVisited = false;

   protected DAnchorElement(DDocument doc, int tagNameId)
      {
      super(doc, tagNameId);
      }

   public boolean getVisited()
      {
      return isVisited;
      }
   public void setVisited(boolean visited)
      {
      isVisited = visited;
      }

   public String getAccessKey()
      {
      return getAttribute(4);
      }
   public void setAccessKey(String accessKey)
      {
      setAttribute(4, accessKey);
      }
   public String getCharset()
      {
      // Not implemented
      return null;
      }
   public void setCharset(String charset)
      {
      }
   public String getCoords()
      {
      // Not implemented
      return null;
      }
   public void setCoords(String coords)
      {
      }
   public String getHref()
      {
      // return resolved url...
      String href = getAttribute(46);
      // When resolveURL returns null the raw attribute text is returned unchanged.
      if (href != null)
         {
         URL hrefURL = doc.resolveURL(href);
         if (hrefURL != null)
            href = hrefURL.toString();
         }
      return href;
      }
   public void setHref(String href)
      {
      setAttribute(46, href);
      }
   public String getHreflang()
      {
      // Not implemented
      return null;
      }
   public void setHreflang(String hreflang)
      {
      }
   public String getName()
      {
      // Name and id share one value, so setName also changes what getId returns.
      return getId();
      }
   public void setName(String name)
      {
      setId(name);
      }
   public String getRel()
      {
      // Not implemented
      return null;
      }
   public void setRel(String rel)
      {
      }
   public String getRev()
      {
      // Not implemented
      return null;
      }
   public void setRev(String rev)
      {
      }
   public String getShape()
      {
      // Not implemented
      return null;
      }
   public void setShape(String shape)
      {
      }
   public int getTabIndex()
      {
      // Not implemented
      return 0;
      }
   public void setTabIndex(int tabIndex)
      {
      }
   public String getTarget()
      {
      return getAttribute(108);
      }
   public void setTarget(String target)
      {
      setAttribute(108, target);
      }
   public String getType()
      {
      // Not implemented
      return null;
      }
   public void setType(String type)
      {
      }
   public void blur()
      {
      // The default view is cast to TheView; blur passes null to giveFocus where focus passes
      // this, and nothing happens without a view.
      TheView view = (TheView)doc.getDefaultView();
      if (view != null)
	      view.giveFocus(null);
      }
   public void focus()
      {
      TheView view = (TheView)doc.getDefaultView();
      if (view != null)
         view.giveFocus(this);
      }
   /**
    * The click event is handed to the document with this anchor as target.
    */
   public void click()
      {
      // Simulate a click and throw an event to handle
      DOMEvent de = new DOMUIEvent(DOMEvent.CLICK);
      // The target is set before processEvent so handlers see this anchor as the event's target.
      de.target = this;
      doc.processEvent(de);
      }
   public String toString()
      {
      // Resolves the already resolved getHref result again; gives an empty string when resolution
      // yields null.
      URL anchor = doc.resolveURL(getHref());
      if (anchor != null)
         return anchor.toString();
      return "";
      }   
   }
