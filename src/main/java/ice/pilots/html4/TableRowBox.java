/*
 * Builds the box for a table row: it links its cells, places each new cell at free columns of its
 * row group's usedCols map, and wraps other children in one anonymous cell until the next real
 * cell arrives. The widths of single-column cells go into the TableBox column arrays first in
 * calcMinMaxWidthsUnspanned. calcMinMaxWidthsSpanned then spreads wider cells over those stored
 * values. layout later sizes each cell from colCoord and colWidth. The row reaches the table as
 * its parent's parent, so it must sit in a row group inside a table before cells are added.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowBox extends CSSBox {
    private DElement element;
    CSSBox firstCell;
    CSSBox lastCell;
    // Anonymous cell wrapping children that are not table cells.
    private TableCellBox anonCell;    
    /**
     * Largest rowspan among the row's cells, at least 1.
     */
    int numCellRows = 1;
    TableRowBox(DElement element, CSSAttribs css, CSSLayout cssLayout) {
        super(css, cssLayout);
        this.element = element;
    }
    void dispose() {
        CSSBox box = firstCell;
        while (box != null) {
            CSSBox next = box.next;
            box.dispose();
            box = next;
        }
        lastCell = null;
        firstCell = null;
        anonCell = null;
        super.dispose();
        element = null;
    }
    CSSBox getFirstChild() {
        return firstCell;
    }
    
    void findAbsolutePosition(Point p) {
        // Adds only the row's oy before asking the row group for the rest of the position.
        p.y += oy;
        parentBox.findAbsolutePosition(p);        
    }
    
    void propagateEvent(DOMUIEvent ev,
                        int x, int y, int rx, int ry) {
        // Propagate the event. Determine the view among the children
        // which contains the event location and propagate the event to
        // that view.
        boolean is_mouse_over = true;
        // The first cell containing (x, y) gets the event with x made relative to the cell, and
        // the search stops there.
        for (CSSBox box = firstCell; box != null; box = box.next) {
            if (x >= box.ox && x < box.ox + box.width &&
                    y >= box.oy && y < box.oy + box.height) {
                // A mouse move whose previous point (x + rx, y + ry) is outside the cell
                // gets a mouse-out; otherwise the cell gets the event.
                if (ev.typeId == DOMEvent.MOUSEMOVE) {
                    if (x + rx < box.ox || x + rx >= box.ox + box.width ||
                            y + ry < box.oy || y + ry >= box.oy + box.height) {
                        box.propagateMouseOut(x - box.ox, y, ev);
                        is_mouse_over = true;
                    }
                    else {
                        box.propagateEvent(ev, x - box.ox, y, rx, ry);
                        is_mouse_over = false;
                    }
                }
                else {
                    box.propagateEvent(ev, x - box.ox, y, rx, ry);
                    is_mouse_over = false;
                }
                break;
            }
        }
        // Stays true when no cell contains (x, y) or the mouse-out branch ran; then the first cell
        // containing (x + rx, y + ry) gets a mouse-over.
        if (is_mouse_over) {
            // Test if we are now within the children.
            final int x1 = x + rx;
            final int y1 = y + ry;
            for (CSSBox box = firstCell; box != null; box = box.next) {
                if (x1 >= box.ox && x1 < box.ox + box.width &&
                    y1 >= box.oy && y1 < box.oy + box.height) {
                    box.propagateMouseOver(x1 - box.ox, y1, ev);
                    break;
                }        
            }
            x = x1 - rx;
            y = y1 - ry;
        }
        // The row itself then sees the event at (x + rx, y + ry), which only affects the cursor.
        processEvent(ev, x + rx, y + ry, false);
    }
    
    void processEvent(DOMUIEvent ev, int x, int y, boolean was_here) {
        // A row with a cursor of 0 or more sets that cursor on mouse-over and sets cursor 0 on
        // mouse-out; other events are ignored.
        if (ev.typeId == DOMEvent.MOUSEOVER) {
            if (css.cursor >= 0) {
                cssLayout.listener.setCursor(css.cursor);
            }
        }
        else if (ev.typeId == DOMEvent.MOUSEOUT) {
            if (css.cursor >= 0) {
                cssLayout.listener.setCursor(0);
            }
        }
    }
        
    // A row spans its group's width.
    void findBoundingBox(Rectangle b) {
        parentBox.findBoundingBox(b);
        b.y += oy;
        b.height = height;
    }

    DNode getDomNode() {    
        return element;
    }
    /**
     * For cells with colspan of at most 1, raises the min and max width of the cell's column to
     * the cell's; e.g. cells of max 80 and 120 in one column leave 120.
     */
    void calcMinMaxWidthsUnspanned() {
        TableBox tableBox = (TableBox) (parentBox.parentBox);
        final int[] cmin = tableBox.colMinWidth;
        final int[] cmax = tableBox.colMaxWidth;
        final boolean[] cpreset = tableBox.colPreset;
        final int[] cpercent = tableBox.colPercent;
        TableCellBox cell = (TableCellBox) firstCell;
        while (cell != null) {
            if (cell.colspan <= 1) {
                cell.calcMinMaxWidths();
                final int col = cell.col;
                if (cell.maxWidth > cmax[col]) 
                    cmax[col] = cell.maxWidth;
                if (cell.minWidth > cmin[col])
                    cmin[col] = cell.minWidth;
                // A positive fixed width marks the column as preset; a percent width is stored as
                // the column percent, and a later cell in the same column overwrites it.
                if (cell.css.width != CSSAttribs.AUTO) { 
                    if ((cell.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0) { 
                        if (cell.css.width > 0)
                            cpreset[col] = true;
                    }
                    else 
                        cpercent[col] = cell.css.width;
                }
                else {
                    // An auto cell takes a percent width from its column box when that box has
                    // one.
                    final TableColBox col_box = cell.cellColBox;
                    if (col_box != null && 
                            col_box.css.width != CSSAttribs.AUTO &&
                            (col_box.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
                        cpercent[col] = col_box.css.width;                       
                }
            }
            cell = (TableCellBox) cell.next;
        }
    }

    /**
     * For each multi-column cell, widens the min and max of its columns so that together they fit
     * the cell.
     */
    void calcMinMaxWidthsSpanned() {
        TableBox tableBox = (TableBox) (parentBox.parentBox);
        final int[] cmin = tableBox.colMinWidth;
        final int[] cmax = tableBox.colMaxWidth;
        TableCellBox cell = (TableCellBox) firstCell;
        while (cell != null) {
            if (cell.colspan != 1) {
                cell.calcMinMaxWidths();
                // The spacing between spanned columns is subtracted because the columns do not
                // supply it, e.g. colspan 3 with spacing 2 removes 4.
                final int spacing = tableBox.css.border_spacing_x * 
                        (cell.colspan - 1);
                int minw = cell.minWidth - spacing;
                int maxw = cell.maxWidth - spacing;
                // Total used widths.
                int umin = 0;
                int umax = 0;
                int i;
                for (i = 0; i < cell.colspan; i++) {
                    umin += cmin[cell.col + i];
                    umax += cmax[cell.col + i];
                }
                if (umin < minw) { 
                    // Redistribute the cumulative min width 
                    // of the spanned columns. 
                    if (umin > 0) {
                        // When the maxes can cover the need, each min grows in proportion to its
                        // room up to its max; e.g. mins 10 and 20, maxes 30 and 40 and minw 50
                        // give mins 20 and 30.
                        if (umax >= minw) {
                            int rest_min = minw - umin;
                            int rest_max = umax - umin;
                            for (i = 0; i < cell.colspan; i++) {
                                final int col_min = cmin[cell.col + i];
                                final int col_max = cmax[cell.col + i];
                                if (rest_max > 0)
                                   cmin[cell.col + i] += (col_max - col_min) * rest_min / rest_max;
                                rest_max -= col_max - col_min;
                                rest_min -= cmin[cell.col + i] - col_min;
                            }
                        }
                        else {
                            // Otherwise each min becomes minw scaled by the column's share of
                            // umax, e.g. minw 90 with maxes 20 and 40 gives mins 30 and 60.
                            for (i = 0; i < cell.colspan; i++) 
                                cmin[cell.col + i] = minw * cmax[cell.col + i] / umax;
                        }
                    }
                    else { 
                        // All the columns are empty.
                        final int w = minw / cell.colspan;
                        for (i = 0; i < cell.colspan; i++)
                            cmin[cell.col + i] = w;
                    }
                }
                if (umax < maxw) { 
                    // Redistribute the cumulative max width 
                    // of the spanned columns. 
                    if (umax > 0) {
                        // The shares shrink as each column takes its own, so the last column
                        // takes what rounding left and the columns add up to maxw.
                        int rest = maxw - umax;
                        for (i = 0; i < cell.colspan; i++) {
                            final int col_max = cmax[cell.col + i];
                            // E.g. maxes 20 and 40 with maxw 90 become 30 and 60.
                            cmax[cell.col + i] += rest * col_max / umax;
                            rest -= cmax[cell.col + i] - col_max;
                            umax -= col_max;
                        }
                    }
                    else { // All the columns are empty.
                        final int w = maxw / cell.colspan;
                        for (i = 0; i < cell.colspan; i++)
                            cmax[cell.col + i] = w;
                    }
                }
            }
            cell = (TableCellBox) cell.next;
        }        
    }

    /**
     * Places each cell at its first column's x and gives it the widths of all its columns plus the
     * spacing between them; e.g. colspan 2 over widths 50 and 70 with spacing 4 gives 124.
     */
    void layout(int availHeight) {
        TableBox tableBox = (TableBox) (parentBox.parentBox);
        final int[] colCoord = tableBox.colCoord;
        final int[] colWidth = tableBox.colWidth;
        final int table_spacing = tableBox.css.border_spacing_x;
        TableCellBox cell = (TableCellBox) firstCell;
        while (cell!= null) {
            cell.ox = colCoord[cell.col];
            int w = (cell.colspan - 1) * table_spacing;
            int i;
            for (i = 0; i < cell.colspan; i++)
                    w += colWidth[cell.col + i];
            cell.width = w;
            cell.layout(w, availHeight);
            cell = (TableCellBox) cell.next;
        }    
    }
    void paint(Graphics g) {
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
            return;    // Do not paint invisible rows.
        // The row takes its group's x and width; cells entirely left or right of the clip are
        // skipped, and each cell is shifted only in x.
        ox = parentBox.ox;
        width = parentBox.width;
        TableCellBox cell = (TableCellBox) firstCell;
        Rectangle clip = g.getClipBounds();
        while (cell != null) {
            if (cell.ox + cell.width > clip.x &&
                    cell.ox < clip.x + clip.width) {
                g.translate(cell.ox, 0);
                outlinePainter.translate(cell.ox, 0);
                cell.paint(g);
                g.translate(-cell.ox, 0);
                outlinePainter.translate(-cell.ox, 0);
            }
            cell = (TableCellBox) cell.next;
        }    
    }
    CSSBox addChild(CSSBox child) {
        TableCellBox cellChild;
        // Cells are linked in arrival order, and the column search starts just past the previous
        // cell's span; e.g. a previous cell at column 1 with colspan 2 starts it at 3.
        if (child instanceof TableCellBox) {
            cellChild = (TableCellBox) child;
            if (cellChild.rowspan > numCellRows)
                numCellRows = cellChild.rowspan;
            if (firstCell == null) {
                lastCell = cellChild;
                firstCell = cellChild;
                cellChild.next = null;
                cellChild.col = findNextFreeCol(cellChild, 0);
            }
            else {
                TableCellBox lastLayout = (TableCellBox) lastCell;
                cellChild.col = findNextFreeCol(cellChild, 
                                    lastLayout.col + lastLayout.colspan);
                lastCell.next = cellChild;
                cellChild.next = null;
                lastCell = cellChild;
            }
            // The parent must be set before setCellColBox, which reads the cell's row and row
            // group, and the column box is looked up by the col just assigned.
            child.setParentBox(this);
            TableBox table = (TableBox) parentBox.parentBox;
            cellChild.setCellColBox(table.getCellColBox(cellChild.col));
            // A real cell closes the current anonymous cell, so later loose content starts a new
            // one.
            anonCell = null;
        }
        else if (!(child instanceof TextBox && ((TextBox) child).isEmpty())) {
            // Non-cell children other than empty text go into the open anonymous cell, created
            // when first needed with a copy of the row's CSS and display 54.
            cellChild = anonCell;
            if (cellChild == null) {
                CSSAttribs new_css = new CSSAttribs(css);
                new_css.display = 54; 
                cellChild = new TableCellBox(null, new_css, cssLayout);
                addChild(cellChild); // Recursive: addChild(TableCellBox)
                anonCell = cellChild;
            }
            cellChild.addChild(child);
        }
        return this;
    }
    private int findNextFreeCol(TableCellBox cell, int startCol) {
        // Splits the sequence of used columns into runs of used (!=0)
        // and free ones and takes the first free run of cell.colspan
        // columns. If there is none, the last free run found is used,
        // and the array grows when not enough columns are left.
        TableRowGroupBox rowGroup = (TableRowGroupBox) parentBox;
        // With no usedCols map yet, the start column is returned and nothing is marked.
        if (rowGroup.usedCols == null)
            return startCol;    // This is the first row, insert in it.
        int i, j;
        int mindist = -1;
        int minpos = -1;
        for (i = startCol; i < rowGroup.numUsedCols;) {
            // Skip used (!=0) fields and find a sequence of free ones.
            for (; i < rowGroup.numUsedCols && rowGroup.usedCols[i] != 0; i++)
                ;
            // Find free up to the limit of cell.colspan elements, if set.
            for (j = 0; i + j < rowGroup.numUsedCols && 
                 (cell.colspan == 0 || j < cell.colspan) &&
                 rowGroup.usedCols[i + j] <= 0; j++)
                ;
            // A free run exactly colspan long is taken at once; a shorter one is remembered, the
            // latest replacing any earlier.
            if (j > 0 && j == cell.colspan)
                break;
            if (j > 0) {
                minpos = i;
                mindist = j;
                if (cell.colspan == 0)
                    break;
            }
            if (i + j == rowGroup.numUsedCols) {
                break;
            }
            i += j;
        }
        // Past the end of the map, the remembered shorter run is used and colspan shrinks to its
        // length; with none, the cell goes at i, at or past numUsedCols.
        if (i >= rowGroup.numUsedCols) {
            if (minpos < 0) {
                if (cell.colspan == 0)
                    cell.colspan = 1;
            }
            else {
                i = minpos;
                cell.colspan = mindist;
            }
        }
        else {
            // Free column(s) found.
            if (cell.colspan == 0)
                cell.colspan = rowGroup.numUsedCols - i;
        }
        // The array length doubles until the cell's columns fit, and the old marks are copied
        // over.
        if (i + cell.colspan > rowGroup.usedCols.length) {
            // Allocate new array for usedCol.
            int new_length = rowGroup.usedCols.length << 1;
            while (i + cell.colspan > new_length)
                new_length = new_length << 1;
            final int[] new_array = new int[new_length]; 
            System.arraycopy(rowGroup.usedCols, 0, new_array, 0, 
                    rowGroup.usedCols.length);
            rowGroup.usedCols = new_array;
        }                    
        if (i + cell.colspan > rowGroup.numUsedCols) {
            rowGroup.numUsedCols = i + cell.colspan;
        }
        // Mark the column(s) used.
        for (j = 0; j < cell.colspan; j++)
            rowGroup.usedCols[i + j] = cell.rowspan;
        return i;
    }

    public String toString() {
        return "tablerow " + super.toString();
    }
}
