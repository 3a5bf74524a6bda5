/*
 * Tracks the horizontal room left free by left and right floats while content is laid out from top
 * to bottom. Floaters queued by addFloater are placed at the current y on the next advance, which
 * also drops floats whose bottom lies above the new y and narrows the free band ax1..ax2 to the
 * remaining float edges. The clear methods jump y below active floats. Instances are kept in a
 * static free list: newFloatManager reuses or creates one and calls init, and dispose returns it
 * to the list, so a manager must not be used after dispose.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

class FloatManager {

  /**
   * Head of the free list, linked through next.
   */
  static private FloatManager firstFree = null;

  /**
   * x1 and x2 are the left and right edges of the content band.
   */
  static FloatManager newFloatManager(int x1, int x2) {
    FloatManager fm;
    if (firstFree != null) {
      fm = firstFree;
      firstFree = firstFree.next;
    }
    else
      fm = new FloatManager();
    fm.init(x1, x2);
    return fm;
  }

  static void clearPool() {
    firstFree = null;
  }

  int breaks[] = new int[1000];

  private CSSBox firstFloater;
  private CSSBox lastFloater;
  private CSSBox firstJustAdded;    //first floater not yet positioned by advance()

  /**
   * Stacks in placement order; the top entry is the most recently placed float on that side.
   */
  private Rectangle activeLeftFloaters[];
  private Rectangle activeRightFloaters[];
  private int numLeft;
  private int numRight;

  /**
   * Band edges; y is the current vertical position and ax1/ax2 the currently free part of the
   * band.
   */
  private int x1;
  private int x2;
  private int y;

  private int ax1;
  private int ax2;

  protected FloatManager next;

  protected void init(int l, int r) {
    y = 0;
    x1 = l;
    ax1 = l;
    x2 = r;
    ax2 = r;
    // Room for 20 floats per side; advance grows the arrays when more are active at once.
    activeLeftFloaters = new Rectangle[20];
    activeRightFloaters = new Rectangle[20];
    numLeft = numRight = 0;
  }

  /**
   * The arrays are nulled here, so init must recreate them on reuse, which it does.
   */
  void dispose() {
    lastFloater = null;
    firstFloater = null;
    firstJustAdded = null;
    activeLeftFloaters = null;
    activeRightFloaters = null;
    next = firstFree;
    firstFree = this;
  }

  /**
   * Offset of the free band from the left edge, e.g. x1 0 and one left float 120 wide give 120.
   */
  int getAvailableX() {
    return ax1 - x1;
  }

  int getAvailableWidth() {
    return ax2 - ax1;
  }

  /**
   * Appends through the floater's next field, overwriting it; firstJustAdded keeps the first
   * floater queued since the last advance.
   */
  void addFloater(CSSBox floater) {
    if (firstJustAdded == null)
      firstJustAdded = floater;
    if (firstFloater != null) {
      lastFloater.next = floater;
      floater.next = null;
      lastFloater = floater;
    }
    else {
      lastFloater = floater;
      firstFloater = floater;
      floater.next = null;
    }
  }

  /**
   * y moves down to the lowest bottom among left floats, or stays if none is lower; all left
   * floats are dropped. Example: y 40 with bottoms 100 and 70 returns 60 and sets y to 100.
   */
  int clearLeft() {
    int oldy = y;
    int dy = y;
    while (numLeft > 0) {
      Rectangle r = activeLeftFloaters[numLeft - 1];
      if (r != null && r.y + r.height > dy)
        dy = r.y + r.height;
      activeLeftFloaters[numLeft-- - 1] = null;
    }
    dy -= oldy;
    y += dy;
    ax1 = x1;
    return dy;
  }

  int clearRight() {
    int oldy = y;
    int dy = y;
    while (numRight > 0) {
      Rectangle r = activeRightFloaters[numRight - 1];
      if (r != null && r.y + r.height > dy)
        dy = r.y + r.height;
      activeRightFloaters[numRight-- - 1] = null;
    }
    dy -= oldy;
    y += dy;
    ax2 = x2;
    return dy;
  }

  /**
   * Same as clearing both sides at once: y moves below the lowest float on either side.
   */
  int skipTill(int tdy) {
    int oldy = y;
    int dy = y;
    while (numLeft > 0) {
      Rectangle r = activeLeftFloaters[numLeft - 1];
      if (r != null && r.y + r.height > dy)
        dy = r.y + r.height;
      activeLeftFloaters[numLeft-- - 1] = null;
    }
    while (numRight > 0) {
      Rectangle r = activeRightFloaters[numRight - 1];
      if (r != null && r.y + r.height > dy)
        dy = r.y + r.height;
      activeRightFloaters[numRight-- - 1] = null;
    }
    dy -= oldy;
    y += dy;
    ax1 = x1;
    ax2 = x2;
    return dy;
  }

  /**
   * Each stack is popped from the top while its float ends at or above the new y; the first
   * still-active float sets that side's free edge. Only the top is tested, so an older float stays
   * until the ones above it expire.
   */
  void advance(int dy) {
    y += dy;
    ax1 = x1;
    ax2 = x2;
    while (numLeft > 0) {
      Rectangle r = activeLeftFloaters[numLeft - 1];
      if (r != null && r.y + r.height > y) {
        ax1 = r.x + r.width;
        break;
      }
      activeLeftFloaters[numLeft-- - 1] = null;
    }
    while (numRight > 0) {
      Rectangle r = activeRightFloaters[numRight - 1];
      if (r != null && r.y + r.height > y) {
        ax2 = r.x;
        break;
      }
      activeRightFloaters[numRight-- - 1] = null;
    }

    // Queued floaters are placed in order at the current y against the current free edge,
    // narrowing the band as they go. ox/oy start as offsets, counted twice in the rectangle size,
    // and become absolute: ax1 0, width 100, ox 5 gives a 110 wide rectangle at 0, ox 5 and ax1
    // 110.
    if (firstJustAdded != null) {
      CSSBox x;
      for (x = firstJustAdded; x != null; x = x.next) {
        Rectangle rr = new Rectangle(0, 0, x.width + x.ox * 2, x.height + x.oy * 2);
        if ((x.css.do_floats & CSSAttribs.FLOATS_LEFT) != 0) {
          if (numLeft == activeLeftFloaters.length)
            activeLeftFloaters = grow(activeLeftFloaters);
          rr.x = ax1;
          x.ox += rr.x;
          ax1 = rr.x + rr.width;
          rr.y = y;
          x.oy += y;
          activeLeftFloaters[numLeft++] = rr;
        }
        else if ((x.css.do_floats & CSSAttribs.FLOATS_RIGHT) != 0) {
          if (numRight == activeRightFloaters.length)
            activeRightFloaters = grow(activeRightFloaters);
          rr.x = ax2 - rr.width;
          x.ox += rr.x;
          ax2 = rr.x;
          rr.y = y;
          x.oy += y;
          activeRightFloaters[numRight++] = rr;
        }
        else
          System.out.println(new StringBuffer("Weird floater: ").append(x.css.do_floats).toString());
      }
      // The loop ends with x null, so the queue is empty until the next addFloater.
      firstJustAdded = x;
    }
  }

  /**
   * Doubles the capacity, keeping existing entries at the same indexes.
   */
  private static Rectangle[] grow(Rectangle[] floaters) {
    Rectangle[] a = new Rectangle[floaters.length * 2];
    System.arraycopy(floaters, 0, a, 0, floaters.length);
    return a;
  }

  /**
   * Only the band edges move; ax1 and ax2 follow on the next advance or clear.
   */
  void translate(int atx1, int atx2) {
    x1 += atx1;
    x2 += atx2;
  }

  boolean hasActiveFloaters() {
    if (numLeft > 0 || numRight > 0)
      return true;
    else
      return false;
  }

  CSSBox getFirstFloater() {
    return firstFloater;
  }

}
