package ice.pilots.html4;

import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLAreaElement;

/**
 * Image-map area element that hit-tests a point against its shape. checkCoords tokenizes the
 * coords attribute into the coords array, storing percentages as negative numbers, and isInside
 * converts those against the object's size before testing a rectangle, circle or polygon. An
 * unknown shape or unparsable coords never reports a hit.
 */
public class DAreaElement extends DElement implements HTMLAreaElement {

   private String curCoords = "";
   /**
    * Parsed coordinate values; a percentage is stored negated, so "25%" becomes -25.
    */
   int[] coords;

   protected DAreaElement(DDocument doc, int tagNameId)
      {
      super(doc, tagNameId);
      }

   public String getAccessKey()
      {
      return getAttribute(4);
      }
   public void setAccessKey(String accessKey)
      {
      setAttribute(4, accessKey);
      }
   public String getAlt()
      {
      return getAttribute(8);
      }
   public void setAlt(String alt)
      {
      setAttribute(8, alt);
      }
   public String getCoords()
      {
      return getAttribute(32);
      }
   public void setCoords(String coords)
      {
      setAttribute(32, coords);
      }
   public String getHref()
      {
      return getAttribute(46);
      }
   public void setHref(String href)
      {
      setAttribute(46, href);
      }
   public boolean getNoHref()
      {
      // Not implemented
      return false;
      }
   public void setNoHref(boolean noHref)
      {
      }
   public String getShape()
      {
      return getAttribute(99);
      }
   public void setShape(String shape)
      {
      setAttribute(99, shape);
      }
   public int getTabIndex()
      {
      // not implemented
      return -1;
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


   boolean isInside(int mxo, int myo, int objWidth, int objHeight)
      {
      // A missing coords attribute or a failed parse makes every point count as outside.
      if (!checkCoords()) return false;

      // offset from top of object rect to the point we're concerned with
      int mx = mxo;
      int my = myo;

      String shape = getShape();
      // A missing shape is treated as a rectangle; the test is half-open, so with x1 0 and x2 10 a
      // point at x 10 is outside.
      if ((shape == null) || (shape.equalsIgnoreCase("rect")))
         {
         // rect
         // actual coords of rect
         int x1 = coords[0]; if (x1 < 0) x1 = -x1 * objWidth / 100;
         int y1 = coords[1]; if (y1 < 0) y1 = -y1 * objHeight / 100;
         int x2 = coords[2]; if (x2 < 0) x2 = -x2 * objWidth / 100;
         int y2 = coords[3]; if (y2 < 0) y2 = -y2 * objHeight / 100;

         if ((mx >= x1) && (mx < x2) && (my >= y1) && (my < y2))
            return true;

         }

      else if (shape.equalsIgnoreCase("circle"))
         {
         // circle
         int x1 = coords[0]; if (x1 < 0) x1 = -x1 * objWidth / 100;
         int y1 = coords[1]; if (y1 < 0) y1 = -y1 * objHeight / 100;
         // A percentage radius uses the smaller dimension: width 100, height 50 and "10%" give 5.
         int r2 = coords[2]; if (r2 < 0) {
	 	if (objWidth < objHeight)
		 	r2 = -r2 * objWidth / 100;
		 else
		 	r2 = -r2 * objHeight / 100;
			}
            
         // translate mouse point...
         mx -= x1; my -= y1;

         // Strict comparison, so a point exactly on the circle's edge is outside.
         if (mx * mx + my * my < r2 * r2)
            return true;

         }
      else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon") )
         {
         // poly: count edge crossings of a ray from the mouse point
         int pxCross = 0;
         int i = 0;

         int x1 = coords[i++]; if (x1 < 0) x1 = -x1 * objWidth / 100;
         int y1 = coords[i++]; if (y1 < 0) y1 = -y1 * objHeight / 100;

         // translate vertices so the mouse point is the origin
         x1 -= mx; y1 -= my;

         // The first vertex is kept in x1, y1 so the closing edge back to it can be tested after
         // the loop.
         int prex = x1;
         int prey = y1;

         while (i < coords.length)
            {
            int x2 = coords[i++]; if (x2 < 0) x2 = -x2 * objWidth / 100;
            int y2 = coords[i++]; if (y2 < 0) y2 = -y2 * objHeight / 100;

            x2 -= mx; y2 -= my;

            if (checkEdge(prex, prey, x2, y2))
               pxCross++;

            prex = x2;
            prey = y2;
            }

       	// the edge from the last point to the first
       	if (checkEdge(prex, prey, x1, y1))
       		pxCross++;

	     // An odd number of crossings means inside; for square (0,0),(10,0),(10,10),(0,10) and
	     // point (5,5) only the right edge crosses, count 1, so inside.
	     if ((pxCross & 1) > 0)
	        return true;
         }

      return false;
      }

   /**
    * Vertices are relative to the test point, so this tells whether the edge crosses the ray along
    * positive x: the endpoints must lie on opposite sides of y 0, with y 0 grouped below.
    */
   private final boolean checkEdge(int x1, int y1, int x2, int y2)
      {
	   if (	(y1 <= 0 && y2 > 0) || (y1 > 0 && y2 <= 0) )	{
		   if (x1 >= 0 && x2 >= 0)
		      return true;
		   if ((x1 > 0) || (x2 > 0)) {
			   // Integer x where the edge meets y 0; from (-5,-5) to (5,5) it is -5 + 10*5/10 = 0,
			   // not counted since not greater than 0.
			   if ((x1 + (x2-x1) * -y1/(y2-y1)) > 0)
			   return true;
			   }
		  }
		return false;
      }

   boolean checkCoords()
      {
      String s = getCoords();
      if (s == null) return false;

      // Parsing is redone only when the attribute text differs from curCoords.
      if (!s.equals(curCoords))
         {
         // tokenize it...
         String shape = getShape();
         // Commas become spaces, so "0,0, 10,10" yields four tokens.
         String st = s.replace(',', ' ');
         StringTokenizer stt = new StringTokenizer(st);

         int expTokens = stt.countTokens();
         if ((shape == null) || (shape.equalsIgnoreCase("rect")))
            {
            // rect
            if (expTokens < 4)
               return false;
            expTokens = 4;
            }

         else if (shape.equalsIgnoreCase("circle"))
            {
            // circle
            if (expTokens < 3)
               return false;
            expTokens = 3;
            }

         else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon") )
            {
            // poly - must be even number...
            if ((expTokens & 1) > 0) expTokens ^= 1;
            if (expTokens < 6)
               return false;
            }

         coords = new int[expTokens];

         int c = 0;
         // Tokens past the count the shape needs are ignored.
         while (stt.hasMoreTokens() && (c < expTokens))
            {
            // Any token that fails to parse, with or without a trailing %, makes the whole check
            // return false.
            try
               {
               String e = stt.nextToken();
               if (e.endsWith("%"))
                  coords[c] = -Integer.parseInt(e.substring(0, e.length() - 1));
               else
                  coords[c] = Integer.parseInt(e);
               c++;
               }
            catch (Exception ex)
               { return false; }
            }

         }

      return true;
      }

   }
