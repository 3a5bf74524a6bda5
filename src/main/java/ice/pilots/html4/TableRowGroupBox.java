/*
 * Holds the row boxes of a table row group as a singly linked list, lays them out top to bottom,
 * paints the rows that meet the clip, and routes mouse events to the row under the pointer.
 * addChild appends rows through firstRow/lastRow and wraps non-row children in one shared
 * anonymous row until the next real row arrives. layout resets the rows, lets cells compute row
 * heights (single-row cells before spanning cells), then stacks the rows with the parent's
 * vertical border spacing. Rows receive coordinates relative to their own oy, and the group adds
 * its own oy when painting or locating itself.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowGroupBox extends CSSBox {
    private DElement element;
    CSSBox firstRow;
    CSSBox lastRow;
    private TableRowBox anonRow;

    /**
     * addChild counts down each positive entry below numUsedCols once for every row it appends.
     */
    int[] usedCols = new int[4];
    int numUsedCols;

    TableRowGroupBox(DElement node, CSSAttribs css, CSSLayout cssLayout) {
	super(css, cssLayout);
	element = node;
    }

    void dispose() {
	CSSBox box = firstRow;
	while (box != null) {
	    // next is read before dispose, so the walk does not rely on the released box's link.
	    CSSBox next = box.next;
	    box.dispose();
	    box = next;
	}
	lastRow = null;
	firstRow = null;
	anonRow = null;
	super.dispose();
	element = null;
    }

    CSSBox getFirstChild() {
	return firstRow;
    }

    void findAbsolutePosition(Point point) {
	// Only the vertical offset is added; the group's ox is not applied here.
	point.y += oy;
	parentBox.findAbsolutePosition(point);
    }

    void propagateEvent(DOMUIEvent event, int mouseX, int mouseY, int changeX, int changeY) {
	boolean normalMode = true;
	CSSBox rowBox = firstRow;
	// Rows are stacked by increasing oy, so the scan stops at the first row that starts below the
	// pointer.
	while (rowBox != null && mouseY >= rowBox.oy) {
	    TableRowBox cand = (TableRowBox) rowBox;
	    // Rows whose cells span following rows are left to the spanning scans further down, unless
	    // they are the last row; rows that end above the pointer are passed over.
	    if (((cand.numCellRows > 1) && (cand.next != null)) || mouseY >= rowBox.oy + rowBox.height) {
		rowBox = rowBox.next;
		continue;
	    }
	    // For a move that stays inside this row, the row gets the event; if the move leaves it,
	    // the row gets a mouse-out, and normalMode stays true so the next scan sends a mouse-over
	    // at the new position.
	    if (event.typeId == DOMEvent.MOUSEMOVE) {
		if ((mouseY + changeY >= rowBox.oy) && (mouseY + changeY < rowBox.oy + rowBox.height)) {
		    rowBox.propagateEvent(event, mouseX, mouseY - rowBox.oy, changeX, changeY);
		    normalMode = false;
		} else {
		    rowBox.propagateMouseOut(mouseX, mouseY - rowBox.oy, event);
		    normalMode = true;
		}
	    } else {
		rowBox.propagateEvent(event, mouseX, mouseY - rowBox.oy, changeX, changeY);
		normalMode = false;
	    }
	    break;
	}
	if (normalMode) {
	    mouseX += changeX;
	    mouseY += changeY;
	    rowBox = firstRow;
	    while (rowBox != null && mouseY >= rowBox.oy) {
		TableRowBox cand = (TableRowBox) rowBox;
		if ((cand.numCellRows > 1) && (cand.next != null)) {
		    rowBox = rowBox.next;
		    continue;
		}
		if (mouseY < rowBox.oy + rowBox.height) {
		    rowBox.propagateMouseOver(mouseX, mouseY - rowBox.oy, event);
		    break;
		}
		rowBox = rowBox.next;
	    }
	    mouseX -= changeX;
	    mouseY -= changeY;
	}
	// The same four-way routing is repeated for rows whose cells span several rows, measuring each
	// one down to its last spanned row.
	normalMode = true;
	rowBox = firstRow;
	while (rowBox != null && mouseY >= rowBox.oy) {
	    TableRowBox cand = (TableRowBox) rowBox;
	    if ((cand.numCellRows > 1) && (cand.next != null)) {
		CSSBox row = cand.next;
		int skipRows = cand.numCellRows - 1;
		// With numCellRows 3, skipRows starts at 2, so row moves at most once, from cand.next to
		// the third row of the span; it stops early once the pointer lies above row's bottom.
		while ((row.next != null) && (skipRows > 1) && (mouseY >= row.oy + row.height)) {
		    row = row.next;
		    skipRows--;
		}
		if (mouseY < row.oy + row.height) {
		    if (event.typeId == DOMEvent.MOUSEMOVE) {
			if ((mouseY + changeY >= rowBox.oy) && (mouseY + changeY < row.oy + row.height)) {
			    rowBox.propagateEvent(event, mouseX, mouseY - rowBox.oy, changeX, changeY);
			    normalMode = false;
			} else {
			    rowBox.propagateMouseOut(mouseX, mouseY - rowBox.oy, event);
			    normalMode = true;
			}
		    } else {
			rowBox.propagateEvent(event, mouseX, mouseY - rowBox.oy, changeX, changeY);
			normalMode = false;
		    }
		}
	    }
	    rowBox = rowBox.next;
	}
	if (normalMode) {
	    mouseX += changeX;
	    mouseY += changeY;
	    rowBox = firstRow;
	    while (rowBox != null && mouseY >= rowBox.oy) {
		TableRowBox cand = (TableRowBox) rowBox;
		if ((cand.numCellRows > 1) && (cand.next != null)) {
		    CSSBox row = cand.next;
		    int skipRows = cand.numCellRows - 1;
		    while ((row.next != null) && (skipRows > 1) && (mouseY >= row.oy + row.height)) {
			row = row.next;
			skipRows--;
		    }
		    if (mouseY < row.oy + row.height) {
			rowBox.propagateMouseOver(mouseX, mouseY - rowBox.oy, event);
			break;
		    }
		}
		rowBox = rowBox.next;
	    }
	    mouseX -= changeX;
	    mouseY -= changeY;
	}
	// The group handles the event itself at the position after the move.
	processEvent(event, mouseX + changeX, mouseY + changeY, false);
    }

    void processEvent(DOMUIEvent event, int ofsX, int ofsY, boolean consumable) {
	if (event.typeId == DOMEvent.MOUSEOVER) {
	    // The group's cursor is set only when one is given; mouse-out resets it to 0.
	    if (css.cursor >= 0) {
		cssLayout.listener.setCursor(css.cursor);
		return;
	    }
	} else if (event.typeId == DOMEvent.MOUSEOUT) {
	    if (css.cursor >= 0) {
		cssLayout.listener.setCursor(0);
	    }
	}
    }

    DNode getDomNode() {
	return element;
    }

    void findBoundingBox(Rectangle b) {
	parentBox.findBoundingBox(b);
	// The parent's bounds supply the origin, and this box's offsets and size replace the rest.
	b.setBounds(b.x + ox, b.y + oy, width, height);
    }

    void layout(int availHeight) {
	int spacing = parentBox.css.border_spacing_y;
	CSSBox row = firstRow;
	// Heights and offsets are cleared first, so row layout and the height passes below start from
	// zero.
	while (row != null) {
	    row.height = 0;
	    row.oy = 0;
	    row = row.next;
	}
	row = firstRow;
	while (row != null) {
	    ((TableRowBox) row).layout(availHeight);
	    row = row.next;
	}
	// Cells spanning one row, or sitting in the last row, fix row heights before the spanning
	// cells run in the next pass.
	row = firstRow;
	while (row != null) {
	    TableCellBox cell = (TableCellBox) ((TableRowBox) row).firstCell;
	    while (cell != null) {
		if (cell.rowspan == 1 || row.next == null) {
		    cell.calcRowHeights(spacing);
		}
		cell = (TableCellBox) cell.next;
	    }
	    row = row.next;
	}
	row = firstRow;
	while (row != null) {
	    TableCellBox cell = (TableCellBox) ((TableRowBox) row).firstCell;
	    while (cell != null) {
		if (cell.rowspan > 1 && row.next != null) {
		    cell.calcRowHeights(spacing);
		}
		cell = (TableCellBox) cell.next;
	    }
	    row = row.next;
	}
	row = firstRow;
	while (row != null) {
	    TableCellBox cell = (TableCellBox) ((TableRowBox) row).firstCell;
	    while (cell != null) {
		cell.calcCellHeight(spacing);
		cell = (TableCellBox) cell.next;
	    }
	    row = row.next;
	}
	// Rows 20 and 30 high with spacing 2 get oy 0 and 22; height reaches 54, and the trailing
	// spacing is removed to give 52.
	height = 0;
	row = firstRow;
	while (row != null) {
	    row.oy =  height;
	    height += row.height + spacing;
	    row = row.next;
	}
	if (height > 0) {
	    height -= spacing;
	}
    }

    void paint(Graphics g) {
	if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) {
	    return;
	}
	Rectangle clip = g.getClipBounds();
	CSSBox row;
	TableBox tab = (TableBox)parentBox;
	row = firstRow;
	// Rows starting below the clip's bottom end the loop.
	while (row != null && (clip.y + clip.height >= oy + row.oy)) {
	    if (clip.y < oy + row.oy + row.height) {
		// Both the graphics and the outline painter are shifted to the row's origin and shifted
		// back after painting.
		g.translate(0, oy + row.oy);
		outlinePainter.translate(0, oy + row.oy);
		row.paint(g);
		g.translate(0, -oy - row.oy);
		outlinePainter.translate(0, -oy - row.oy);
	    } else {
		// a row spanning further rows is painted if its last spanned row is visible
		TableRowBox tr = (TableRowBox) row;
		if ((tr.numCellRows > 1) && (tr.next != null)) {
		    CSSBox next = tr.next;
		    int skipRows = tr.numCellRows - 1;
		    // Walks to the last spanned row, or to the end of the list if that comes first.
		    while ((next.next != null) && (skipRows > 1)) {
			next = next.next;
			skipRows--;
		    }
		    if (clip.y < oy + next.oy + next.height) {
			g.translate(0, oy + row.oy);
			outlinePainter.translate(0, oy + row.oy);
			row.paint(g);
			g.translate(0, -oy - row.oy);
			outlinePainter.translate(0, -oy - row.oy);
		    }
		}
	    }
	    row = row.next;
	}
    }

    CSSBox addChild(CSSBox box) {
	if (box instanceof TableRowBox) {
	    for (int i = 0; i < numUsedCols; i++) {
		if (usedCols[i] > 0) {
		    usedCols[i]--;
		}
	    }
	    if (firstRow == null) {
		firstRow = box;
		lastRow = firstRow;
		// The appended row's next is cleared so it ends the list.
		lastRow.next = null;
	    } else {
		lastRow.next = box;
		lastRow.next.next = null;
		lastRow = lastRow.next;
	    }
	    box.setParentBox(this);
	    // Content arriving after a real row starts a new anonymous row.
	    anonRow = null;
	} else {
	    /**
	     * Create one anonymous box for non table-row stuff and
	     * add the rest to it.
	     */
	    if (box instanceof TextBox && ((TextBox)box).isEmpty()) {
		// Empty text is dropped and no anonymous row is created for it.
		return this;
	    }
	    TableRowBox trbox = anonRow;
	    if (trbox == null) {
		CSSAttribs acss = new CSSAttribs(css);
		acss.display = 51;
		trbox = new TableRowBox(null, acss, cssLayout);
		// This recursive call appends the row and clears anonRow, so anonRow must be set after it
		// returns.
		addChild(trbox);
		anonRow = trbox;
	    }
	    trbox.addChild(box);
	}
	return this;
    }

    public String toString() {
	return "tablerowgroup "+super.toString();
    }

}
