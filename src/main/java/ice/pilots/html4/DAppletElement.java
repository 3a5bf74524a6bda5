package ice.pilots.html4;

import ice.storm.Trampoline;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;

/**
 * Applet element that keeps an AppletStub handed in through setActualObject and looks up the
 * Applet through the stub's context on demand, caching it once found.
 */
public class DAppletElement extends DElement implements Trampoline {

   private boolean completelyLoaded = true;
   private AppletStub appletStub;
   private Applet theApplet;


   protected DAppletElement(DDocument doc, int tagNameId)
      {
      super(doc, tagNameId);
      }

   public void setActualObject(Object object)
      {
      if (object instanceof AppletStub)
         appletStub = (AppletStub)object;
      }

   public Object getActualObject()
      {
      if (theApplet != null)
         return theApplet;

      if (appletStub != null) {
         AppletContext ac = appletStub.getAppletContext();
         // Only a non-null result stays cached; a null one makes the next call ask the context
         // again.
         if (ac != null)
            return theApplet = ac.getApplet(null);
         }

      return null;
      }

   void setLoaded()
      {
      completelyLoaded = true;
      }

   boolean isLoaded()
      {
      return completelyLoaded;
      }

   }
