/*
 * Builds and keeps the painters that draw embedded elements (images, form controls, iframes,
 * objects and applets), and loads their images through the shared ImageCache. A layout pass calls
 * beginCreating, then createEmbeddedObjectPainter per element, then endCreating; painters from the
 * previous pass are reused per element and the rest are disposed. Image loads are counted in
 * imagesToLoad until imageUpdate reports them finished, and each count change is published as the
 * "outstandingImages" property. Elements with image or iframe painters get an "attrModified"
 * listener, so handleEvent reloads them when their attributes change.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.Viewport;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class ObjectPool implements EventListener, ImageObserver {
  private DDocument doc;
  private ComponentFactory componentFactory;
  private ThePilot pilot;
  /**
   * Resolved URL to the Image got from ImageCache; each entry is released back to the cache in
   * clear.
   */
  private Hashtable imageHash = new Hashtable();
  /**
   * Element to its painter for the current pass; handleEvent looks painters up here by event
   * target.
   */
  private Hashtable painterHash = new Hashtable();

  /** The images still loading, each held once, so that each is taken off the count once. */
  private Hashtable imagesToLoad = new Hashtable();

  ObjectPool(DDocument doc, ComponentFactory componentFactory, ThePilot pilot) {
    this.doc = doc;
    this.componentFactory = componentFactory;
    this.pilot = pilot;
  }

  public void finalize() {
    clear();
  }

  /**
   * Releases every cached image, disposes every current painter, empties both tables, then asks
   * the cache to flush.
   */
  void clear() {
    //dispose of images
    for (Enumeration e=imageHash.elements(); e.hasMoreElements(); ) {
      Image image = (Image) e.nextElement();
      ImageCache.getInstance().release(image);
    }
    imageHash.clear();

    //dispose of painters
    for (Enumeration e=painterHash.elements(); e.hasMoreElements(); ) {
      ObjectPainter painter = (ObjectPainter) e.nextElement();
      painter.dispose();
    }
    painterHash.clear();
    ImageCache.getInstance().flushImages(false);
  }

  /** Synchronized with the count, so the last event fired tells the current count. */
  synchronized void fireOutstandingImagesEvent() {
    pilot.getPilotContext().firePropertyChange("outstandingImages",
      null, String.valueOf(imagesToLoad.size()));
  }

  /**
   * The previous pass's painters, set only between beginCreating and endCreating; painters not
   * claimed by then are disposed.
   */
  private Hashtable oldPainterHash;
  /**
   * Must run before createEmbeddedObjectPainter, which reads oldPainterHash and would fail while
   * it is null.
   */
  void beginCreating() {
    oldPainterHash = painterHash;
    painterHash = new Hashtable();
  }
  /**
   * Whatever createEmbeddedObjectPainter did not move back into painterHash is now unused, so it
   * is disposed here.
   */
  void endCreating() {
    //dispose of unused painters and discard table
    for (Enumeration e=oldPainterHash.elements(); e.hasMoreElements(); ) {
      ObjectPainter painter = (ObjectPainter) e.nextElement();
      painter.dispose();
    }
    oldPainterHash = null;
  }

  ObjectPainter createEmbeddedObjectPainter(final DElement element) {
    // A painter from the previous pass is moved, not copied, to the new table, so endCreating will
    // not dispose it.
    ObjectPainter painter = (ObjectPainter) oldPainterHash.get(element);
    if (painter != null) {
      oldPainterHash.remove(element);
      painterHash.put(element, painter);
      return painter;
    }
    if (element.isFormControl()) {
      // 47: input, 102: src
      if (element.tagId==47 &&
        "image".equalsIgnoreCase(element.getAttribute("type"))) {
        Image image = loadImage(element.getAttribute(102));
        painter = new ImageObjectPainter(image);
        painterHash.put(element, painter);
        // Listening for attribute changes lets handleEvent load a new image when src changes.
        element.addEventListener("attrModified", this, false);
      } else {
        painter = componentFactory.createFormControl(element);
        if (painter != null) {
          painterHash.put(element, painter);
        }
      }
    } else if (element.tagId==46) { // img
      Image image = loadImage(element.getAttribute(102));
      painter = new ImageObjectPainter(image);
      painterHash.put(element, painter);
      element.addEventListener("attrModified", this, false);
    } else if (element.tagId==45) { // iframe
      String id= element.getId();
      // Without an id the iframe gets a generated name such as "embed3".
      if (id==null) {
        id = makeEmbeddedViewportName();
      }
      painter = componentFactory.createEmbeddedObject(element, pilot, id);
      if (painter!=null) {
        painterHash.put(element, painter);
      }
      // Runs even when no painter was made; loadIFrame then does nothing.
      loadIFrame(element, painter);
      element.addEventListener("attrModified", this, false);
    } else if (element.tagId==60 ||
            element.tagId==5) { // object, applet
      // No painter until the applet reports it is loaded; null is returned and nothing is stored.
      if ((element instanceof DAppletElement) && !((DAppletElement) element).isLoaded()) {
        //wait until applet is loaded
        return null;
      }
      String data=null;
      String mimeType=null;

      if (element.tagId==5) {
        data = element.getAttribute(24); // code
        if (data!=null) {
          // Example: "pkg/Demo.class" becomes "pkg.Demo.class", then the case-blind suffix check
          // strips six characters to give "pkg.Demo".
          data = data.replace('/','.');
          int length=data.length();
          if (".class".regionMatches(true, 0, data, length-6, 6)) {
            data = data.substring(0,data.length()-6);
          } else if (".java".regionMatches(true, 0, data, length-5, 5)) {
            data = data.substring(0,data.length()-5);
          }
        }
        mimeType="application/java";
      } else {
        data = element.getAttribute(33); // data
        mimeType= element.getAttribute(111); // type

        String classid = element.getAttribute(22);
        String codetype = element.getAttribute(26);

        if (classid!=null) {
          if (classid.startsWith("clsid:")) {
            //REMOVE "clsid:"
            classid=classid.substring(6);
          }
          if (classid.equals("D27CDB6E-AE6D-11cf-96B8-444553540000")) {
            //Flash object classid: render the single nested <embed> instead.
            NodeList embedList = element.getElementsByTagName("embed");
            if (embedList.getLength()!=1) {
              //play it safe
              return null;
            }
            // The painter is made for, and stored under, the nested embed element rather than this
            // object element.
            return createEmbeddedObjectPainter((DElement) embedList.item(0));
          } else if (classid.startsWith("java:")) {
            data = classid.substring(5);
            mimeType="application/java";
          } else if (codetype!=null && codetype.equals("application/java")) {
            data = classid;
            mimeType=codetype;
          }
        }
      }
      URL url = element.doc.resolveURL(data);
      // An address that cannot be resolved yields no painter.
      if (url==null) {
        return null;
      }
      if (mimeType!=null && mimeType.startsWith("image/")) {
        Image image = loadImage(data);
        if (image!=null) {
          painter = new ImageObjectPainter(image);
          painterHash.put(element, painter);
          element.addEventListener("attrModified", this, false);
        }
      } else {
        try {
          ContentLoader loader = new ContentLoader(url, mimeType);
          // Param children are merged over the element's attributes; names are lower-cased, so a
          // param named "Scrolling" replaces the "scrolling" attribute.
          Hashtable hash= element.getAttributesAsHashtable();
          //
          //now take on the params
          for (DNode child=element.getFirstChildImpl(); child!=null; child=child.next) {
            if (child.getNameId() == 65) { // param
              DElement p_ele= (DElement) child;
              String pname = p_ele.getAttribute(63);
              String pvalue = p_ele.getAttribute(114);
              if (pname!=null && pvalue!=null) {
                hash.put(pname.toLowerCase(), pvalue);
              }
            }
          }
          URL baseURL = element.doc.baseURL;
          if (baseURL!=null) {
            // The document base is passed as "docbase" so the loaded content can resolve relative
            // addresses.
            hash.put("docbase",baseURL.toExternalForm());
          }
          loader.setParams(hash);
          // Unlike an iframe, each object always gets a fresh generated name, never its id.
          String id= makeEmbeddedViewportName();
          painter = componentFactory.createEmbeddedObject(element, pilot, id);
          if (painter!=null) {
            if (painter instanceof Viewport) {
              Viewport vp = (Viewport) painter;
              //scrolling
              String scrolling = (String) hash.get("scrolling");
              if (scrolling!=null) vp.setProperty("scrolling", scrolling);
              //marginwidth
              String marginwidth = (String) hash.get("marginwidth");
              if (marginwidth!=null) vp.setProperty("marginwidth", marginwidth);
              //marginheight
              String marginheight = (String) hash.get("marginheight");
              if (marginheight!=null) vp.setProperty("marginheight", marginheight);
              //encoding
              String encoding = pilot.getEncoding();
              if (encoding!=null) vp.setProperty("encoding", encoding);
              String name = (String) hash.get("name");
              if (name!=null) vp.setProperty("name", name);
              vp.setProperty("_element", element);
            }
            painterHash.put(element, painter);
            // The content is loaded into the viewport by the name it was created with.
            pilot.getPilotContext().renderContent(loader, id, false);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          return null;
        }
      }
    }
    return painter;
  }

  private void loadIFrame(DElement element, ObjectPainter painter) {
    URL url = null;
    // An empty or missing src leaves url null, which clears the viewport below instead of loading.
    String data = element.getAttribute(102);
    if (data!=null && data.length()>0) {
      url = element.doc.resolveURL(data);
    }
    if (painter!=null && painter instanceof Viewport) {
      Viewport viewport = (Viewport) painter;
      //scrolling
      String scrolling = element.getAttribute(97);
      if (scrolling!=null) viewport.setProperty("scrolling", scrolling);
      //marginwidth
      String marginwidth = element.getAttribute(58);
      if (marginwidth!=null) viewport.setProperty("marginwidth", marginwidth);
      //marginheight
      String marginheight = element.getAttribute(57);
      if (marginheight!=null) viewport.setProperty("marginheight", marginheight);
      //encoding
      String encoding = pilot.getEncoding();
      if (encoding!=null) viewport.setProperty("encoding", encoding);
      viewport.setProperty("_element", element);
      if (url!=null) {
        ContentLoader loader = new ContentLoader(url, element.getAttribute(111));
        pilot.getPilotContext().renderContent(loader, viewport.getId(), false);
      } else {
        //clear the viewport.
        String type = element.getAttribute(111);
        // Clearing with no type given uses text/html.
        if (type==null) type="text/html";
        pilot.getPilotContext().clearContent(type, viewport.getId()) ;
      }
    }
  }

  /**
   * Swaps the background address held in the box's CSS for the loaded Image, or null when it could
   * not be loaded.
   */
  void loadBackgroundImage(CSSBox box) {
    Image image = loadImage((String) box.css.background_image);
    box.css.background_image = image;
    if (image!=null) {
      // prepareImage returns true when the image is already complete, in which case no further
      // callback can be relied on, so the box is told ALLBITS directly.
      if (Toolkit.getDefaultToolkit().prepareImage(image, -1,-1,box)) {
        box.imageUpdate(image, ImageObserver.ALLBITS, 0,0, -1,-1);
      }
    }
  }

  /**
   * Returns the image for an address, loading it once per resolved URL; null when the address does
   * not resolve, its type is disabled, or a stop was requested.
   */
  Image loadImage(final String address) {
    final URL url = doc.resolveURL(address);
    if (url==null) {
      return null;
    }
    // The type is guessed from the ending only: "a.gif" gives image/gif, while "a.png" or "a.jpg"
    // gives image/jpeg.
    final String mimeType = address.toLowerCase().endsWith("gif") ?
      "image/gif" : "image/jpeg";
    if (!pilot.getPilotContext().isMimeTypeEnabled(mimeType) ||
      pilot.getPilotContext().isStopRequested()) {
      return null;
    }

    Image image = (Image) imageHash.get(url);
    if (image==null) {
      image = ImageCache.getInstance().getImage(url);
      if (image!=null) {
        imageHash.put(url, image);
        // Only a first-time, not-yet-complete image counts toward imagesToLoad. Its matching
        // decrement comes in imageUpdate, which may run on the loading thread before
        // prepareImage returns, so the image is counted first; a complete image is taken off by
        // whichever of the two comes first.
        synchronized (this) {
          imagesToLoad.put(image, image);
        }
        if (!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this)) {
          fireOutstandingImagesEvent();
        } else {
          synchronized (this) {
            imagesToLoad.remove(image);
          }
        }
      }
    } else {
      // A repeat request only re-prepares the cached image; the outstanding count is untouched.
      Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
    }
    return image;
  }

  /** Reloads images and iframes whose attributes were modified. */
  public void handleEvent(final Event evt) {
    EventTarget target = evt.getTarget();
    // Events from elements without a current painter are ignored.
    final ObjectPainter painter = (ObjectPainter) painterHash.get(target);
    if (painter==null) {
      return;
    }
    if (painter instanceof ImageObjectPainter) {
      DElement element = (DElement) target;
      ImageObjectPainter imagePainter = (ImageObjectPainter) painter;
      String src = element.getAttribute(102);
      Image image = loadImage(src);
      // If the new src cannot be loaded, the painter keeps its old image.
      if (image!=null) {
        imagePainter.setImage(image);
      }
    } else if (target instanceof DIFrameElement) {
      loadIFrame((DElement) target, painter);
    }
  }


  /**
   * Static, so generated names run on across every pool: "embed0", "embed1", and so on.
   */
  private static int embed_counter;
  private static String makeEmbeddedViewportName() {
    String id="embed"+embed_counter;
    embed_counter++;
    return id;
  }

  /**
   * Returns false to stop updates once a frame, the full image, an error or an abort is reported,
   * and true to keep receiving them.
   */
  public boolean imageUpdate(final Image image, final int infoflags, int x, int y, final int width,
    final int height) {
    if ((infoflags & (ImageObserver.FRAMEBITS|ImageObserver.ALLBITS|ImageObserver.ERROR|ImageObserver.ABORT))!=0) {
      synchronized (this) {
        // Only the call that actually removes the image fires the event, so a finished image
        // lowers the published count once.
        if (imagesToLoad.remove(image) != null) {
          fireOutstandingImagesEvent();
        }
      }
      return false;
    }
    return true;
  }

}
