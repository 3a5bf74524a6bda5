/*
 * Builds the box for one table cell and keeps its content's vertical shift in step with its rows.
 * The constructor reads and clamps the span attributes. setCellColBox fills unset background,
 * vertical alignment, text alignment and width from the row, row group, column and column group.
 * layout gives the content height, calcRowHeights grows the spanned rows to hold it, and
 * calcCellHeight reads the row heights back to set the cell height and vadd. findAbsolutePosition,
 * recordBoundingBoxForInline, propagateEvent and paint all apply vadd, so positions, hit tests and
 * drawing agree.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableCellBox extends BlockBox {
    /**
     * Column box for the cell's first column, set in setCellColBox; it may be null.
     */
    TableColBox cellColBox;
    private FloatPainter floatPainter = new FloatPainter();
    /**
     * Index of the first column the cell occupies, assigned by the row's findNextFreeCol.
     */
    int col;
    /**
     * After parsing, 0 is kept and later resolved by findNextFreeCol to all remaining free
     * columns; other values stay within 1 to 1000.
     */
    int colspan = 1;
    int rowspan = 1;
    /**
     * Downward shift of the content inside the cell, computed by calcCellHeight from the vertical
     * alignment.
     */
    int vadd;
    /**
     * When positive and smaller than the span height, calcCellHeight aligns with this height if
     * the cell's own height is not the smaller one.
     */
    int tbc_height;
    
    TableCellBox(DElement element, CSSAttribs css,
                 CSSLayout cssLayout) {
        super(element, css, cssLayout, (byte) 0);
        // Anonymous cells created by a row have no element and keep spans of 1.
        if (element == null)
            return;
        // Attribute 29 is colspan, attribute 93 is rowspan.
        String s = element.getAttribute(29);
        if (s != null) {
            try {
                colspan = Integer.parseInt(s);
            }
            catch (Exception e) {
                colspan = 1;
            }
            // A non-numeric value gives 1, a negative one gives 1, zero is kept and the cap is
            // 1000, e.g. "-3" gives 1 and "5000" gives 1000.
            if (colspan < 0)
                colspan = 1;
            else if (colspan > 1000)
                colspan = 1000;
        }
        s = element.getAttribute(93);
        if (s != null) {
            try {
                rowspan = Integer.parseInt(s);
            }
            catch (Exception e) {
                rowspan = 1;
            }
            // Unlike colspan, a zero rowspan becomes 1, and the cap is 65534.
            if (rowspan <= 0)
                rowspan = 1;
            else if (rowspan > 65534)
                rowspan = 65534;
        }
    }
    void dispose() {
        cellColBox = null;
        super.dispose();
        if (floatPainter != null) {
            floatPainter.clear();
            floatPainter = null;
        }
    }
    /**
     * Must run after the cell is linked to its row, since it reads parentBox and the row's own
     * parentBox.
     */
    void setCellColBox(TableColBox col) {
        cellColBox = col;
        CSSBox rowBox = parentBox;
        CSSBox rgBox = rowBox.parentBox;
        // Inherit background color.
        if (css.background_color == null) {
            if (rowBox.css.background_color != null)
                css.background_color = rowBox.css.background_color;
            else if (rgBox.css.background_color != null)
                css.background_color = rgBox.css.background_color;
            else if (cellColBox != null) {
                if (cellColBox.css.background_color != null)
                    css.background_color = cellColBox.css.background_color;
                else if (cellColBox.parentBox != null &&
                         cellColBox.parentBox.css.background_color != null)
                    css.background_color = cellColBox.parentBox.css.background_color;
            }
        }
        // Inherit vertical alignment.
        if (css.vertical_align_type == 140){
            if (rowBox.css.vertical_align_type != 140)
                css.vertical_align_type = rowBox.css.vertical_align_type;
            else if (rgBox.css.vertical_align_type != 140)
                css.vertical_align_type = rgBox.css.vertical_align_type;
            else if (cellColBox != null) {
                if (cellColBox.css.vertical_align_type != 140)
                    css.vertical_align_type = cellColBox.css.vertical_align_type;
                else if (cellColBox.parentBox != null &&
                         cellColBox.parentBox.css.vertical_align_type != 140)
                    css.vertical_align_type = cellColBox.parentBox.css.vertical_align_type;
                
            }
            // If nothing up the chain set it, 140 is replaced by 144, so the cell leaves this
            // branch with a value other than 140.
            if (css.vertical_align_type == 140)
                css.vertical_align_type = 144;
        }
        // Inherit text alignment.
        if (css.text_align == 15) {
            if (rowBox.css.text_align != 15)
                css.text_align = rowBox.css.text_align;
            else if (rgBox.css.text_align != 15)
                css.text_align = rgBox.css.text_align;
            else if (cellColBox != null) {
                if (cellColBox.css.text_align != 15)
                    css.text_align = cellColBox.css.text_align;
                else if (cellColBox.parentBox != null &&
                                 cellColBox.parentBox.css.text_align != 15)
                    css.text_align = cellColBox.parentBox.css.text_align;
            }
        }
        
        // Inherit width
        if (css.width == CSSAttribs.AUTO && cellColBox != null) {
            // Width comes only from the column or column group, never from the row, and the
            // percentage bit is copied along so a percent column width stays a percent.
            if (cellColBox.css.width != CSSAttribs.AUTO) {
                css.width = cellColBox.css.width;
                css.percentage_flag |= (cellColBox.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH);
            }
            else if (cellColBox.parentBox != null &&
                         cellColBox.parentBox.css.width != CSSAttribs.AUTO) {
                css.width = cellColBox.parentBox.css.width;
                css.percentage_flag |= (cellColBox.parentBox.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH);
            }
        }
    }
    /**
     * Adds vadd so absolute positions of content match where paint draws it.
     */
    void findAbsolutePosition(Point p) {
        p.y += vadd;
        super.findAbsolutePosition(p);
    }
    void recordBoundingBoxForInline(Rectangle b, int ofs, int len) {
        super.recordBoundingBoxForInline(b, ofs, len);
        // Only boxes with positive width are shifted; an empty rectangle stays as the superclass
        // left it.
        if (b.width > 0)
            b.y += vadd;
    }
    void layout(int width, int availHeight) {
        floatPainter.clear();
        // A fresh float manager spanning 0 to width is used for each layout, so floats from an
        // earlier pass do not carry over.
        FloatManager fm = FloatManager.newFloatManager(0, width);
        super.layout(width, availHeight, fm);
        // The height returned by skipTill is added, and the first floater is handed to
        // floatPainter, before the float manager is disposed.
        height += fm.skipTill(width);
        CSSBox f = fm.getFirstFloater();
        if (f != null)
            floatPainter.add(f);
        fm.dispose();
        // The cell never ends narrower than the width the row gave it.
        if (width > this.width)
            this.width = width;
        if (first == null) {
            // Try setting the height to be nonzero.
            int h = css.height;
            // An auto height becomes 1; a set CSS height is used as it stands.
            if (h == CSSAttribs.AUTO)
                h = 1;
            height = h;
        }
    }

    /**
     * Makes the rows the cell spans tall enough to hold its content height, spacing between rows
     * included.
     */
    void calcRowHeights(int table_spacing) {
        // A single-row cell without a percent height just raises its row to the cell height.
        if (rowspan == 1 && (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0) {
            if (height > parentBox.height)
                parentBox.height = height;
            return;
        }
        CSSBox box;
        int h = 0;
        int i;
        // First find out the height occupied by the rows.
        for (i = 0, box = parentBox; i < rowspan && box != null;
            i++, box = box.next)
            h += box.height;
        // rows_used is less than rowspan when the chain of rows ends early.
        int rows_used = i;
        int h2 = h;
        // h becomes the height the rows themselves must supply, e.g. cell height 100, spacing 2
        // and three rows give 96.
        h = height - table_spacing * (rows_used - 1);
        // Nothing changes when the rows already add up to at least that height.
        if (h2 < h) {
            if (h2 > 0) {
                // Some rows were already occupied.
                // Distribute the remaining height among those
                // rows in proportion of their occupied height.
                for (i = 0, box = parentBox; i < rowspan && box != null;
                        i++, box = box.next) {
                    // Stops once the remaining occupied height is used up, which also keeps h2
                    // from being a zero divisor.
                    if (h2 <= 0)
                        return;
                    int h1 = box.height;
                    // Each row grows by its share of the shortfall, and h and h2 then drop by the
                    // row's new and old height, so the last row absorbs rounding; e.g. rows 10 and
                    // 30 with h 80 become 20 and 60.
                    box.height += (h - h2) * box.height / h2;
                    h -= box.height;
                    h2 -= h1;
                }
            }
            else {
                // No rows were occupied.
                // Equally distribute the height among the spanned rows.
                if (rows_used > 0) {
                    // The division remainder is dropped, e.g. 100 over 3 rows adds 33 to each.
                    int add = h / rows_used;
                    for (i = 0, box = parentBox; i < rowspan && box != null;
                            i++, box = box.next)
                        box.height += add;
                }
            }
        }
    }

    /**
     * Sets the cell height to the spanned rows' heights plus the spacing between them, e.g. rows
     * 20 and 30 with spacing 2 give 52.
     */
    void calcCellHeight(int table_spacing) {
        CSSBox box;
        int h;
        h = 0;
        int i;
        for (i = 0, box = parentBox;
                i < rowspan && box != null; i++, box = box.next)
            h += box.height + table_spacing;
        // Removes the spacing added after the last row, and only when some row was counted.
        if (h > 0)
            h -= table_spacing;

        // Reset on each call, so a cell that now fills its rows is drawn at the top.
        vadd = 0;
        if (height < h) {
            // Type 144 moves the content down half the spare height and type 17 moves it down all
            // of it; other types keep 0. E.g. a span of 52 and content of 40 give 6 or 12.
            if (css.vertical_align_type == 144)
                vadd = (h - height) / 2;
            else if (css.vertical_align_type == 17)
                vadd = h - height;
        }
        else if (tbc_height > 0 && tbc_height < h) {
            if (css.vertical_align_type == 144)
                vadd = (h - tbc_height) / 2;
            else if (css.vertical_align_type == 17)
                vadd = h - tbc_height;
        }
        // The content height is replaced by the span height only after vadd has been computed from
        // it.
        height = h;
    }

    
    void propagateEvent(DOMUIEvent ev,
                        int x, int y, int rx, int ry) {
        // Subtracts vadd from y so events hit content where it was painted; floats get the event
        // before the block content.
        floatPainter.propagateEvent(ev, x, y - vadd, rx, ry);
        super.propagateEvent(ev, x, y - vadd, rx, ry);
    }
    
    

    
    Rectangle bb = new Rectangle();
    Point sp = new Point();

    /**
     * Paints background and borders over the whole cell, then the content and floats shifted down
     * by vadd.
     */
    public void paint(Graphics g) {
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
            return;    // Do not paint invisible cells.
        Rectangle clip = g.getClipBounds();
        paintBackground(g, clip, 0, 0, width, height, vadd);
        // A side's border is drawn only when its width is positive and its style is not 8.
        paintBorders(g, clip, 0, 0, width, height, 
                css.border_top_width > 0 && css.border_top_style != 8,
                css.border_bottom_width > 0 && css.border_bottom_style != 8,
                css.border_left_width > 0 && css.border_left_style != 8, 
                css.border_right_width > 0 && css.border_right_style != 8);
        // The Graphics, the outline painter and the clip shift together so the clip tests below
        // use content coordinates; the Graphics and outline shifts are undone at the end.
        if (vadd > 0) {
            g.translate(0, vadd);
            outlinePainter.translate(0, vadd);
            clip.y -= vadd;
        }
        if (isPureBlock) {
            for (CSSBox box = first; box != null; box = box.next) {
                // Boxes above the clip are skipped and the loop stops at the first box starting
                // below it, which relies on children following each other downward.
                if (box.oy + box.height < clip.y)
                        continue;
                if (box.oy > clip.y + clip.height)
                        break;
                g.translate(box.ox, box.oy);
                outlinePainter.translate(box.ox, box.oy);
                box.paint(g);
                g.translate(-box.ox, -box.oy);
                outlinePainter.translate(-box.ox, -box.oy);
            }
        }
        else {
            // Inline lines start inside the left and top border and padding.
            int ox = css.border_left_width + css.padding_left;
            int oy = css.border_top_width + css.padding_top;
            // lines stores triples: start position, x offset, and descent<<16 | ascent. lines[i
            // + 3] is the next line's start, so one entry past the last triple must exist.
            for (int i = 0; i < sizeLines; i += 3) {
                int start = lines[i];

                int l = lines[i + 2];
                int descent = l >> 16;
                int ascent = l & 0xffff;
                // A line wholly above the clip only advances oy.
                if (oy + descent + ascent < clip.y) {
                    oy += ascent + descent;
                    continue;
                }
                if (oy > clip.y + clip.height)
                    break;
                if (lines[i + 3] == start) { // Skip empty lines.
                    oy += ascent + descent;
                    continue;
                }
                g.translate(ox - start + lines[i + 1], oy);
                outlinePainter.translate(ox - start + lines[i + 1], oy);
                paintChildren(g, start, lines[i + 3] - start,
                        descent, ascent);
                // Undoes the line's offsets so the next line's translation starts again from the
                // cell origin.
                g.translate(-ox + start - lines[i + 1], -oy);
                outlinePainter.translate(-ox + start - lines[i + 1], -oy);
                oy += ascent + descent;
            }
        }
        // Floats are painted after the content and still inside the vadd shift, negative z-index
        // ones first.
        floatPainter.paintNegativeZ_Indices(g);
        floatPainter.paintPositiveZ_Indices(g);
        if (vadd > 0) {
            g.translate(0, -vadd);
            outlinePainter.translate(0, -vadd);
        }
    }

    public String toString() {
        return "tablecell " + super.toString();
    }
}
