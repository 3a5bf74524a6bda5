/*
 * Placeholder box that stands in the flow for a floated box, with zero size of its own. It owns a
 * block: the floated box itself when that is a block, otherwise a new BlockBox holding it, and
 * that block's parent is set to the placeholder. Measuring its chunk hands the block to the
 * nearest enclosing block box as a floater.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

class FloatBox extends CSSBox {

  private DElement element;
  private CSSBox block;

  FloatBox(DElement elm, CSSBox floatingBox) {
    super(new CSSAttribs(floatingBox.css), floatingBox.cssLayout);
    element = elm;
    if (floatingBox.getType() == BOX_BLOCK)
      block = floatingBox;
    else {
      block = new BlockBox(elm, floatingBox.css, floatingBox.cssLayout, (byte)0);
      // The value addChild returns becomes the owned block.
      block = block.addChild(floatingBox);
    }
    block.setParentBox(this);
    height = 0;
    width = 0;
    maxWidth = 0;
    minWidth = 0;
    numBreaks = 0;
    this.totalWidth = 1;
  }

  /**
   * Adds only the offsets of the nearest TableCellBox ancestor and then defers to that cell's
   * parent; with no such ancestor p is left unchanged.
   */
  void findAbsolutePosition(Point p) {
    CSSBox box = parentBox;
    while (box != null) {
      if (box instanceof TableCellBox) {
        p.x += box.ox;
        p.y += box.oy;
        if (box.parentBox != null)
          box.parentBox.findAbsolutePosition(p);
        break;
      }
      box = box.parentBox;
    }
  }

  void dispose() {
    super.dispose();
    element = null;
    if (block != null) {
      block.dispose();
      block = null;
    }
  }

  CSSBox getBlock() {
    return block;
  }

  /** The float's own block is where it shows. */
  void findBoundingBox(Rectangle r) {
    block.findBoundingBox(r);
  }

  DNode getDomNode() {
    return element;
  }

  int getType() {
    return BOX_FLOAT_PLACEHOLDER;
  }

  /**
   * The search climbs parents until a block box; if none is found nothing is registered. The
   * result is always 0.
   */
  int getChunkDescentAscent(int ofs, int len) {

    CSSBox b = parentBox;
    while (b != null)
      if (b.getType() == BOX_BLOCK)
        break;
      else
        b = b.parentBox;
    if (b != null)
      ((BlockBox)b).addFloater(block);
    return 0;
  }

  public String toString() {
    DNode node = getDomNode();
    String nodeName = "NoNode";
    if (node != null)
      nodeName = node.toString();
    return new StringBuffer("floatbox[").append(nodeName).append("]").toString();
  }

}
