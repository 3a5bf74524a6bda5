/*
 * Keeps boxes in a singly linked list through their next fields, ordered by ascending z_index,
 * paints the negative and the non-negative part on request, and routes a pointer event to the
 * topmost box under it. Paint and event handling consult isVisible, which subclasses override;
 * here it accepts every box.
 */
package ice.pilots.html4;

import java.awt.Graphics;

class FloatPainter {

  /**
   * last is the tail of the chain, kept so appends need no walk.
   */
  protected CSSBox first;
  protected CSSBox last;

  /**Clears the list, but does not dispose boxes (they're managed elswhere).
   */
  void clear() {
    first = null;
    last = null;
  }

  CSSBox getFirst() {
    return first;
  }

  /**
   * The first box or an appended one brings any boxes already chained after it. A box goes before
   * the first entry with a larger z_index, so equal values keep insertion order: with z 0 and 2,
   * adding 1 lands between them.
   */
  void add(CSSBox box) {
    if (first == null) {
      first = box;
      while (box.next != null)
        box = box.next;
      last = box;
    }
    else if (box.css.z_index < first.css.z_index) {
      CSSBox b = first;
      first = box;
      first.next = b;
    }
    else {
      CSSBox b = first;
      CSSBox c = first.next;
      boolean wentin = false;
      while (c != null) {
        if (box.css.z_index < c.css.z_index) {
          b.next = box;
          box.next = c;
          wentin = true;
          break;
        }
        b = b.next;
        c = c.next;
      }
      if (!wentin) {
        last.next = box;
        while (box.next != null)
          box = box.next;
        last = box;
      }
    }
  }

  /**
   * The outline painter is shifted to the box origin only while the box paints, and drawing is
   * clipped to the box rectangle.
   */
  private void do_paint(Graphics g, CSSBox box) {
    if (isVisible(box)) {
      int x = box.ox;
      int y = box.oy;
      box.cssLayout.outlinePainter.translate(x, y);
      Graphics clip = g.create(x, y, box.width, box.height);
      box.paint(clip);
      clip.dispose();
      box.cssLayout.outlinePainter.translate(-x, -y);
    }
  }

  /**
   * Stops at the first non-negative z_index, relying on the sorted order.
   */
  void paintNegativeZ_Indices(Graphics g) {
    CSSBox box = first;
    while (box != null) {
      if (box.css.z_index >= 0)
        return;
      do_paint(g, box);
      box = box.next;
    }
  }

  void paintPositiveZ_Indices(Graphics g) {
    CSSBox box = first;
    //short cut out the negatives
    while (box != null) {
      if (box.css.z_index < 0)
        box = box.next;
      else
        break;
    }
    while (box != null) {
      do_paint(g, box);
      box = box.next;
    }
  }

  protected boolean isVisible(CSSBox box) {
    return true;
  }

  /**
   * The last matching box wins, which in ascending z order is the topmost; out_x/out_y give the
   * moved point relative to x/y.
   */
  void propagateEvent(DOMUIEvent event, int x, int y, int out_x, int out_y) {
    CSSBox box = first;
    CSSBox hitBox = null;
    CSSBox nextBox = null;
    while (box != null) {
      if (isVisible(box) && x >= box.ox && y >= box.oy &&
              x < box.ox + box.width && y < box.oy + box.height)
        hitBox = box;
      box = box.next;
    }
		// For a mouse move, the point and the moved point are tested apart; if they hit different
		// boxes, each gets a derived mouse-out or mouse-over event in its own coordinates.
		if (event.typeId == DOMEvent.MOUSEMOVE) {
      box = first;
      while (box != null) {
        if (isVisible(box) && x + out_x >= box.ox && y + out_y >= box.oy &&
                x + out_x < box.ox + box.width &&
                y + out_y < box.oy + box.height)
          nextBox = box;
        box = box.next;
      }
      if (hitBox != null && hitBox == nextBox)
        hitBox.propagateEvent(event, x - hitBox.ox, y - hitBox.oy, out_x, out_y);
      else {
        if (hitBox != null)
          hitBox.propagateEvent(
                  new DOMUIEvent(DOMEvent.MOUSEOUT, null, event), x - hitBox.ox, y - hitBox.oy, 0, 0);
        if (nextBox != null)
          nextBox.propagateEvent(
                  new DOMUIEvent(DOMEvent.MOUSEOVER, null, event), x - nextBox.ox + out_x, y - nextBox.oy + out_y, 0, 0);
      }
    }
    else if (hitBox != null) {
      // Coordinates are made relative to the hit box's origin.
      hitBox.propagateEvent(event, x - hitBox.ox, y - hitBox.oy, out_x, out_y);
    }
  }

}
