/*
 * Lays out each box in the inherited z-ordered list on its own, outside normal flow, then records
 * how far the laid-out boxes reach. For each box it takes the parent's bounding box as a static
 * position and picks a containing block, then solves left, width, right and top, height, bottom
 * with margins against that block, as CSS absolute positioning does. Each box is laid out with a
 * fresh pooled FloatManager, which is disposed straight after. Visibility is also checked up the
 * ancestor chain, skipping ancestors with position 124.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

class FixedPainter extends FloatPainter {

  /**
   * Reused for every box; all four fields are reset at the top of each iteration so
   * findBoundingBox starts from zero.
   */
  private Rectangle bbox = new Rectangle();
  /**
   * Right and bottom edges reached by any laid-out box in the last layout call; reset to 0 at its
   * start.
   */
  int maxWidth;
  int maxHeight;

  /**
   * aWidth and aHeight act as the containing block, with origin 0,0, when no ancestor qualifies.
   */
  void layout(int aWidth, int aHeight) {
    maxHeight = 0;
    maxWidth = 0;
    for (CSSBox box = first; box != null; box = box.next) {
      int pl = aWidth;
      int pt = aHeight;
      int cxmin = 0;
      int cymin = 0;
      bbox.x = 0;
      bbox.y = 0;
      bbox.width = 0;
      bbox.height = 0;
      // The parent's bounding box gives the static position used when left and right are both AUTO
      // and when top is AUTO.
      CSSBox co = box.parentBox;
      if (co != null)
        co.findBoundingBox(bbox);
      // the nearest ancestor that is not position 124 gives the containing block
      while (co != null) {
        if (co.css.position == 124)
          co = co.parentBox;
        else {
          cxmin = co.ox;
          cymin = co.oy;
          pl = co.width;
          pt = co.height;
          break;
        }
      }
      // Fills box.maxWidth, which caps an AUTO width further down.
      box.calcMinMaxWidths();
      int cl = box.css.left;
      int cr = box.css.right;
      int ml = box.css.margin_left;
      int mr = box.css.margin_right;
      int cw = box.css.width;
      // A percentage width is taken of the containing width, e.g. 50 with pl 800 gives 400.
      if ((box.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
        cw = (cw * pl) / 100;
      // Width left for offsets, margins and content, e.g. 800 minus borders 2+2 and padding 10+10
      // gives 776.
      int viw = pl - box.css.border_left_width
              - box.css.border_right_width - box.css.padding_left
              - box.css.padding_right;
      if (cl == CSSAttribs.AUTO && cr == CSSAttribs.AUTO)
        cl = bbox.x;
      if (cw == CSSAttribs.AUTO) {
        if (cl == CSSAttribs.AUTO)
          cl = 0;
        if (cr == CSSAttribs.AUTO)
          cr = 0;
      }
      // Auto margins only share out leftover space when both offsets and the width are all given.
      if (cl == CSSAttribs.AUTO || cr == CSSAttribs.AUTO ||
              cw == CSSAttribs.AUTO) {
        if (ml == CSSAttribs.AUTO)
          ml = 0;
        if (mr == CSSAttribs.AUTO)
          mr = 0;
      }
      // Centering: viw 776, offsets 0, width 400 gives both margins 188.
      if (ml == CSSAttribs.AUTO && mr == CSSAttribs.AUTO)
        ml = mr = (viw - cl - cr - cw) / 2;
      // After the centering step at most one unknown is solved, in this order of priority.
      if (ml == CSSAttribs.AUTO)
        ml = viw - cl - cr - cw - mr;
      else if (mr == CSSAttribs.AUTO)
        mr = viw - cl - cr - cw - ml;
      else if (cw == CSSAttribs.AUTO) {
        // Example: viw 776 and zero offsets and margins give 776; with maxWidth 300 the extra 476
        // goes to the offset declared AUTO (left if so, else right), so cw ends at 300.
        cw = viw - cl - cr - ml - mr;
        if (cw > box.maxWidth) {
          if (box.css.left == CSSAttribs.AUTO)
            cl += cw - box.maxWidth;
          else
            cr += cw - box.maxWidth;
          cw = box.maxWidth;
        }
      }
      else if (cl == CSSAttribs.AUTO)
        cl = viw - cw - cr - ml - mr;
      else if (cr == CSSAttribs.AUTO)
        cr = viw - cl - cw - ml - mr;
      else {
        // With every value given, right is recomputed from the rest.
        cr = viw - cl - cw - ml - mr;
      }
      int ct = box.css.top;
      int cb = box.css.bottom;
      int mt = box.css.margin_top;
      int mb = box.css.margin_bottom;
      int ch = box.css.height;
      if ((box.css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0)
        ch = (ch * pt) / 100;
      int vih = pt - box.css.border_top_width
              - box.css.border_bottom_width - box.css.padding_top
              - box.css.padding_bottom;
      // An AUTO top takes the static position from the parent's bounding box.
      if (ct == CSSAttribs.AUTO)
        ct = bbox.y;
      if (ch == CSSAttribs.AUTO && cb == CSSAttribs.AUTO)
        cb = 0;
      if (ch == CSSAttribs.AUTO || cb == CSSAttribs.AUTO) {
        if (mt == CSSAttribs.AUTO)
          mt = 0;
        if (mb == CSSAttribs.AUTO)
          mb = 0;
      }

      if (mt == CSSAttribs.AUTO && mb == CSSAttribs.AUTO)
          mt = mb = (vih - ct - cb - ch) / 2;

      if (mt == CSSAttribs.AUTO)
        mt = vih - ct - cb - ch - mb;
      else if (mb == CSSAttribs.AUTO)
        mb = vih - ct - cb - ch - mt;
      else {
        // -1 marks an unresolved height; the box then keeps the height its layout produces, since
        // the check after layout needs ch >= 0.
        if (ch == CSSAttribs.AUTO)
          ch = -1;
        else
          if (ct == CSSAttribs.AUTO)
          ct = vih - ch - cb - mt - mb;
        else if (cb == CSSAttribs.AUTO)
          cb = vih - ct - ch - mt - mb;
        else {
          cb = vih - ct - ch - mt - mb;
        }
      }
      // Absolute origin is the containing block origin plus offset plus margin.
      box.ox = cxmin + cl + ml;
      box.oy = cymin + ct + mt;
      // Float band spans 0..cw; the manager goes back to the pool once the box is laid out.
      FloatManager fm = FloatManager.newFloatManager(0, cw);
      box.layout(cw, ch, fm);
      // With a set height, taller content is shifted up by the overflow when top was AUTO so the
      // bottom stays put; shorter content is stretched to ch.
      if (ch >= 0)
        if (box.height > ch) {
          if (box.css.top == CSSAttribs.AUTO)
            box.oy -= (box.height - ch);
        }
        else
          box.height = ch;
      fm.dispose();
      if (box.ox + box.width > maxWidth)
        maxWidth = box.ox + box.width;
      if (box.oy + box.height > maxHeight)
        maxHeight = box.oy + box.height;
    }
  }

  boolean isEmpty() {
    if (first != null)
      return false;
    else
      return true;
  }

  /**
   * The box and every ancestor are checked; any one whose position is not 124 and whose visibility
   * bit is clear hides it. A null box counts as visible.
   */
  protected boolean isVisible(CSSBox box) {
    while (box != null) {
      if ((box.css.position != 124) &&
              (box.css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
        return false;
      box = box.getParentBox();
    }
    return true;
  }

}
