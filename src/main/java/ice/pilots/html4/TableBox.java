/*
 * Lays out, paints and dispatches events for an HTML table box using an automatic column-width
 * algorithm. addChild sorts incoming boxes into a linked list of row groups (footer groups kept at
 * the end), a list of column boxes, a caption, and an anonymous row group that gathers any other
 * content. calcMinMaxWidths must run before layout: it sizes the per-column arrays through
 * countCols, resets them, runs every row's unspanned and then spanned width pass, and sums the
 * results with border spacing. layout then reads those arrays to fill colWidth and colCoord, and
 * stacks the caption and row groups vertically. paint and propagateEvent walk the same caption and
 * row-group list in the table's coordinate space.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableBox extends CSSBox
{
	/**
	 * DOM node returned by getDomNode; cleared by dispose.
	 */
	private DElement element;
	/**
	 * Set by addChild for a block child with display 55; layout places it at the top and paint
	 * draws it after the row groups.
	 */
	BlockBox caption;
	/**
	 * Singly linked through next; addChild keeps groups with display 50 at the tail.
	 */
	private CSSBox firstRowGroup, lastRowGroup;
	/**
	 * Column boxes in document order; getCellColBox walks this list by span.
	 */
	private CSSBox firstCol, lastCol;
	/**
	 * Group that is receiving consecutive non-table children; cleared whenever a row group is
	 * added, so later stray content starts a new anonymous group.
	 */
	private TableRowGroupBox anonRowGroup;
	/**
	 * Per-column arrays, indexed 0 to numCols-1 and reallocated by countCols; colCoord holds each
	 * column's x offset as set in layout.
	 */
	int[] colMinWidth, colMaxWidth, colWidth, colCoord;
    /**
     * In layout, a column flagged here keeps colMaxWidth instead of being scaled up;
     * calcMinMaxWidths clears all flags for percentage-width tables.
     */
    boolean[] colPreset;
    int[] colPercent;
	/**
	 * True when any column has a positive colPercent; it selects the percentage branches in
	 * calcMinMaxWidths and layout.
	 */
	boolean cellPercentage = false;
	int numCols;

    TableBox(DElement element, CSSAttribs precss, CSSLayout cssLayout)
    {
		super(precss, cssLayout);
		this.element = element;
    }
	
	void dispose() {
		if (caption != null) caption.dispose();
        caption = null;

		CSSBox next;
		// next is read before each dispose call, so the walk does not depend on the item's link
		// afterwards.
		for (CSSBox item = firstRowGroup; item != null; item = next) {
			next = item.next;
			item.dispose();
		}
		firstRowGroup = lastRowGroup = null;
		anonRowGroup = null;

		for (CSSBox item = firstCol; item != null; item = next) {
			next = item.next;
			item.dispose();
		}
		firstCol = lastCol = null;
		super.dispose();
		element = null;
	}

    int getType() {return BOX_BLOCK;}
    
	CSSBox getFirstChild() {return firstRowGroup;}

	/**
	 * For mouse moves, (x, y) selects the child under the pointer, and (x+dx, y+dy) decides
	 * whether the pointer stays inside it (event passed on) or leaves it (mouse-out).
	 */
	void propagateEvent(DOMUIEvent event, int x, int y, int dx, int dy) {
		CSSBox item;
		// Hit testing covers only the horizontal span inside border and padding: left_edge <= x <
		// bound.
		int left_edge = css.border_left_width + css.padding_left;
		int bound = width - left_edge - (css.border_right_width + css.padding_right);
		boolean enter = false, leave = false;
		if (x >= left_edge && x < bound) {
			item = caption;
			if (item != null && y >= item.oy && (y < item.oy + item.height)) {
				if (event.typeId == DOMEvent.MOUSEMOVE) {
					if (x + dx >= left_edge && x + dx < bound && y + dy >= item.oy &&
						y + dy < item.oy + item.height) {
						item.propagateEvent(event, x - item.ox, y - item.oy, dx, dy);
						enter = true;
					}
					else {
						item.propagateMouseOut(x - item.ox, y - item.oy, event);
						leave = true;
					}
				}
				else {
					item.propagateEvent(event, x - item.ox, y - item.oy, dx, dy);
					enter = true;
				}
			}
			for (item = firstRowGroup; item != null; item = item.next) {
				if (y >= item.oy && y < item.oy + item.height) {
					if (event.typeId == DOMEvent.MOUSEMOVE) {
						if (x + dx >= left_edge && x + dx < bound && y + dy >= item.oy &&
							y + dy < item.oy + item.height) {
							// Row groups get y made relative to the group, but x is passed in
							// table coordinates, unlike the caption.
							item.propagateEvent(event, x, y - item.oy, dx, dy);
							enter = true;
						}
						else {
							item.propagateMouseOut(x, y - item.oy, event);
							leave = true;
						}
					}
					else {
						item.propagateEvent(event, x, y - item.oy, dx, dy);
						enter = true;
					}
					// Only the first row group whose vertical span contains y receives the event.
					break;
				}
			}
		}
		// When the pointer left its child or hit none, the child under the new position gets a
		// mouse-over.
		if (event.typeId == DOMEvent.MOUSEMOVE && (leave || !enter)) {
			int x1 = x + dx, y1 = y + dy;
			if (x1 >= left_edge && x1 < bound) {
				item = caption;
				if (item != null && y1 >= item.oy && y1 < item.oy + item.height) {
					item.propagateMouseOver(x1 - item.ox, y1 - item.oy, event);
				}
				for (item = firstRowGroup; item != null; item = item.next) {
					if (y1 >= item.oy && y1 < item.oy + item.height) {
						item.propagateMouseOver(x1, y1 - item.oy, event);
						break;
					}
				}
			}
			x = x1 - dx; y = y1 - dy;
		}
		// The table handles the event itself only when no descendant set a target.
		if (event.target == null) processEvent(event, x + dx, y + dy, true);
	}

	DNode getDomNode() {return element;}

	// The table's rectangle covers its caption and rows.
	void findBoundingBox(Rectangle b) {
		Point p = new Point();
		findAbsolutePosition(p);
		b.setBounds(p.x, p.y, width, height);
	}

	//
	// AUTO TABLE LAYOUT ALGORITHM
    //

	// count columns; reallocate the per-column arrays when the count changes
	private boolean countCols() {
		int numcols = 0;
		TableRowGroupBox group;
		for (group = (TableRowGroupBox) firstRowGroup; group != null;
											group = (TableRowGroupBox) group.next) {
			if (group.numUsedCols > numcols) numcols = group.numUsedCols;
		}
        if (numcols != numCols) {
            numCols = numcols;
            colMinWidth = new int[numcols];
            colMaxWidth = new int[numcols];
            colWidth = new int[numcols];
            colCoord = new int[numcols];
            colPreset = new boolean[numcols];
            colPercent = new int[numcols];
            return true;
        }
        else return false;
	}

	CSSBox getfirstRowGroup() { return firstRowGroup;}

	void calcMinMaxWidths() {
		CSSBox group, row;
		int i, specWidth, spacing;
		// Rows are not visited until every row's unspanned pass has finished, and only then does
		// the spanned pass begin.
		countCols();
		minWidth = maxWidth = 0;
		cellPercentage = false;
		if (caption != null) caption.calcMinMaxWidths();
        for (i = 0; i < numCols; i++) {
            colMinWidth[i] = colMaxWidth[i] = colPercent[i] = 0;
        }
		for (group = firstRowGroup; group != null; group = group.next) {
			for (row = ((TableRowGroupBox) group).firstRow; row != null; row = row.next) {
				((TableRowBox) row).calcMinMaxWidthsUnspanned();
			}
		}
		for (group = firstRowGroup; group != null; group = group.next) {
			for (row = ((TableRowGroupBox) group).firstRow; row != null; row = row.next) {
				((TableRowBox) row).calcMinMaxWidthsSpanned();
			}
		}
		// sum the column widths and note whether any column has a percentage width
		for (i = 0; i < numCols; i++) {
			minWidth += colMinWidth[i]; maxWidth += colMaxWidth[i];
			if (colPercent[i] > 0) cellPercentage = true;
		}
        // One gap before each column plus one after the last: 3 columns with spacing 2 give 8.
        spacing = (numCols + 1) * css.border_spacing_x;
		maxWidth += spacing; minWidth += spacing;
		// A specified width counts only when it is absolute; auto or percentage widths
		// give 0, so the branch below is skipped.
		specWidth = (css.width == CSSAttribs.AUTO || (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) ?
        							0 : css.width;
        // An absolute width wider than the summed minimums is spread over the columns, and each
        // column's min and max are pinned to the same value.
        if (specWidth > minWidth) {
            if (cellPercentage) {
                int sumPercent = 0, sumPercentMin = 0, sumNonPercentMin = 0;
                for (i = 0; i < numCols; i++) {
                    if (colPercent[i] > 0) {
        				sumPercent += colPercent[i];
        				sumPercentMin += colMinWidth[i];
                    }
        			else sumNonPercentMin += colMinWidth[i];
                }
                // A percentage column targets its percent of the content width, but never less
                // than its minimum; other columns target their maximum. maxSum totals these
                // targets plus spacing.
                int maxSum = spacing, w;
        		for (i = 0; i < numCols; i++) {
        			if (colPercent[i] > 0) {
        				w = colPercent[i] * (specWidth - spacing) / 100;
        				if (w < colMinWidth[i]) w = colMinWidth[i];
        				maxSum += w;
        			}
        			else maxSum += colMaxWidth[i];
				}
				int specMin = specWidth - minWidth, estMin = maxSum - minWidth;
                for (i = 0; i < numCols; i++) {
                    int oldMin = colMinWidth[i];
                    w = colMaxWidth[i];
                	if (colPercent[i] > 0) {
            			w = colPercent[i] * (specWidth - spacing) / 100;
            			if (w < oldMin) w = oldMin;
            		}
                    // The guard prevents division by zero; once estMin is 0 the column keeps its
                    // minimum and its max is not pinned. Decrementing estMin and specMin lets
                    // later columns absorb rounding.
                    if (estMin > 0) {
                        colMinWidth[i] += (w - oldMin) * specMin / estMin;
        				colMaxWidth[i] = colMinWidth[i];
                    }
                	estMin -= (w - oldMin);
                	specMin -= (colMaxWidth[i] - oldMin);
				}
            }
			else if (specWidth >= maxWidth) {
				// Scales every max in proportion: specMax 300, estMax 200, maxes 120 and 80 give
				// 120*300/200=180, then 80*120/80=120, totalling 300.
				int specMax = specWidth - spacing, estMax = maxWidth - spacing;
        		for (i = 0; i < numCols; i++) {
   					int oldMax = colMaxWidth[i];
   					if (estMax > 0) {
						colMaxWidth[i] = oldMax * specMax / estMax;
						colMinWidth[i] = colMaxWidth[i];
					}
					estMax -= oldMax;
   					specMax -= colMaxWidth[i];
				}
			}
			else {
				// Adds the extra width in proportion to each column's max-min gap: mins 50 and 50,
				// maxes 150 and 50, extra 80 gives the first column 50+100*80/100=130 and leaves
				// the second at 50.
				int specMax = specWidth - minWidth, estMax = maxWidth - minWidth;
                for (i = 0; i < numCols; i++) {
                    int oldMin = colMinWidth[i];
                    int oldMax = colMaxWidth[i];
                    if (estMax > 0) {
                        colMinWidth[i] += (oldMax - oldMin) * specMax / estMax;
        				colMaxWidth[i] = colMinWidth[i];
                    }
                    estMax -= (oldMax - oldMin);
                    specMax -= (colMaxWidth[i] - oldMin);
				}
			}
			// Both become specWidth here; the border and padding are added below.
			maxWidth = minWidth = specWidth;
		}
		else if (css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) {
		    for (i = 0; i < numCols; i++) colPreset[i] = false;
		}
        // Border and padding are added last, so minWidth and maxWidth are outer widths that
        // include them.
        i = css.border_left_width + css.padding_left + css.border_right_width +
            css.padding_right;
		maxWidth += i;
		minWidth += i;
	}

	void layout(int maxwidth, int maxheight, FloatManager floatManager) {
		int i, w, minsum, maxsum, width, x;
		CSSBox group;
		// The table is never narrower than its minimum outer width.
		if (maxwidth < minWidth) maxwidth = minWidth;
		int rowGroupHeight = -1;
		int left_edge = css.border_left_width + css.padding_left;
		int right_edge = css.border_right_width + css.padding_right;
		int top_edge = css.border_top_width + css.padding_top;
		int bottom_edge = css.border_bottom_width + css.padding_bottom;

		// A percentage height is taken of maxheight; -1 means the row groups get no height.
		if ((css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0) {
			rowGroupHeight = maxheight * css.height / 100;
		}
		else if (css.height > 0) rowGroupHeight = css.height;
		int margin_left = 0, margin_right = 0;
		// Auto width fills the space left by non-auto margins, capped at maxWidth.
		if (css.width == CSSAttribs.AUTO) {
			// normal/auto flow
			if (css.margin_left != CSSAttribs.AUTO) margin_left = css.margin_left;
			if (css.margin_right != CSSAttribs.AUTO) margin_right = css.margin_right;
			width = maxwidth - margin_left - margin_right;
			if (width > maxWidth) width = maxWidth;
		}
		else if ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) {
			// The percentage applies to the space inside the edges: maxwidth 600, edges 10 and 10,
			// 50% gives 20+50*580/100=310, and auto margins become (600-310)/2=145 each.
			width = left_edge + right_edge + css.width * (maxwidth - left_edge -
                    	right_edge) / 100;
			if (width < minWidth) width = minWidth;
			if (css.margin_left != CSSAttribs.AUTO && css.margin_right != CSSAttribs.AUTO) {
				margin_left = css.margin_left;
				margin_right = css.margin_right;
			}
			else margin_left = margin_right = (maxwidth - width) / 2;
		}
		else {
			width = css.width + left_edge + right_edge;
			if (width < minWidth) width = minWidth;
			if (css.margin_left != CSSAttribs.AUTO && css.margin_right != CSSAttribs.AUTO) {
				margin_left = css.margin_left;
                margin_right = css.margin_right;
			}
			else if (width < maxwidth)
				margin_left = margin_right = (maxwidth - width) / 2;
		}
		// The float manager's available x shifts the table right, and while floats are active its
		// available width may narrow the table.
		ox += margin_left;
		maxwidth = floatManager.getAvailableX();
		if (maxwidth > 0) ox += maxwidth;
		maxwidth = floatManager.getAvailableWidth();
		if (floatManager.hasActiveFloaters() && maxwidth > 0 && maxwidth < width) {
			width = maxwidth;
		}
		this.width = width;
		// spacing also includes border and padding, matching minWidth and maxWidth, which include
		// them too.
		int spacing = left_edge + right_edge +
						css.border_spacing_x * (numCols + 1);
		if (width >= maxWidth && !cellPercentage) {
			if (css.width == 0 || width == maxWidth) {
				for (i = 0; i < numCols; i++) colWidth[i] = colMaxWidth[i];
			}
			else {
				minsum = width - spacing; maxsum = maxWidth - spacing;
				for (i = 0; i < numCols; i++) {
					// When a column is preset or maxsum is 0, the column keeps its max; otherwise
					// it is scaled by minsum/maxsum, with the running totals handing rounding to
					// later columns.
					if (!(maxsum > 0 && colPreset[i] == false)) w = colMaxWidth[i];
						else w = colMaxWidth[i] * minsum / maxsum;
					colWidth[i] = w;
					minsum -= w;
					maxsum -= colMaxWidth[i];
				}
			}
		}
		else if (width <= minWidth) {
			for (i = 0; i < numCols; i++) colWidth[i] = colMinWidth[i];
		}
		// We have to consider both minimum and maximum width to
		// proportionately shrink columns with percent width.
		else if (cellPercentage) {
			maxsum = spacing;
        	for (i = 0; i < numCols; i++) {
    			if (colPercent[i] > 0) {
    				w = colPercent[i] * (width - spacing) / 100;
    				if (w < colMinWidth[i]) w = colMinWidth[i];
    				maxsum += w;
    			}
    			else maxsum += colMaxWidth[i];
				}
			// With room for every target, percentage columns get their target and the others are
			// scaled from their max.
			if (width >= maxsum) {
				minsum = width - spacing; maxsum = maxWidth - spacing;
    			for (i = 0; i < numCols; i++) {
					int oldw = colMaxWidth[i];
					if (maxsum > 0 && !colPreset[i]) {
						if (colPercent[i] > 0) {
            				w = colPercent[i] * (width - spacing) / 100;
            				if (w < colMinWidth[i]) w = colMinWidth[i];
    						colWidth[i] = w;
    					}
    					else colWidth[i] = oldw * minsum / maxsum;
					}
					else colWidth[i] = oldw;
					minsum -= colWidth[i];
   					maxsum -= oldw;
				}
			}
			else {
        		// Otherwise each column moves from its minimum toward its target by the share
        		// minsum/maxsum of its gap.
        		minsum = width - minWidth; maxsum = maxsum - minWidth;
    			for (i = 0; i < numCols; i++) {
					w = colMaxWidth[i];
                    int oldw = colMinWidth[i];
                    if (colPercent[i] > 0) {
            			w = colPercent[i] * (width - spacing) / 100;
            			if (w < oldw) w = oldw;
            		}
					if (maxsum > 0)
						colWidth[i] = oldw + (w - oldw) * minsum / maxsum;
					else colWidth[i] = colMinWidth[i];
					maxsum -= (w - oldw);
   					minsum -= (colWidth[i] - oldw);
				}
			}
		}
		else {
			// Interpolates between min and max: a table halfway between minWidth and maxWidth
			// gives each column its min plus half its gap.
			minsum = width - minWidth; maxsum = maxWidth - minWidth;
			for (i = 0; i < numCols; i++) {
				int oldw = colMinWidth[i];
				int oldWidth = colMaxWidth[i];
				if (maxsum > 0)
					colWidth[i] = oldw + (oldWidth - oldw) * minsum / maxsum;
				else colWidth[i] = colMinWidth[i];
				maxsum -= (oldWidth - oldw);
   				minsum -= (colWidth[i] - oldw);
			}
		}
		// With left_edge 2, spacing 3 and widths 40 and 60, colCoord becomes 5 and 48, and x ends
		// at 111 before right_edge is added.
		x = left_edge + css.border_spacing_x;
		for (i = 0; i < numCols; i++) {
			colCoord[i] = x;
			x += colWidth[i] + css.border_spacing_x;
		}
		x += right_edge;
		height = top_edge + css.border_spacing_y;
		if (caption != null) {
			caption.oy = 0;
			caption.ox = left_edge;
			((TableCellBox) caption).layout(x - left_edge - right_edge, -1);
			height += caption.height;
		}
		for (group = firstRowGroup; group != null; group = group.next) {
			// adjust x position to get to the same rectangle
			group.ox = left_edge + css.border_spacing_x;
			group.width = this.width - left_edge - right_edge -
								css.border_spacing_x * 2;
			group.oy = height;
			((TableRowGroupBox) group).layout(rowGroupHeight);
			height += group.height;
		}
		height += bottom_edge + css.border_spacing_y;
		// The float manager advances by the full table height, caption included.
		floatManager.advance(height);
	}

	void paint(Graphics g) {
		CSSBox item;
		Rectangle clip = g.getClipBounds();
		// Nothing is painted when the visibility bit is clear.
		if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) return;
		int tableTop = 0, captionHeight = 0;
		if (caption != null) captionHeight = caption.height;
		// paint table background and borders
		paintBackground(g, clip, 0, tableTop + captionHeight, width,
							height - tableTop - captionHeight, 0);
		paintBorders(g, clip, 0, tableTop + captionHeight, width,
				height - tableTop - captionHeight, css.border_top_width > 0 &&
				css.border_top_style != 8, css.border_bottom_width > 0 &&
				css.border_bottom_style != 8, css.border_left_width > 0 &&
				css.border_left_style != 8, css.border_right_width > 0 &&
				css.border_right_style != 8);
		for (item = firstRowGroup; item != null; item = item.next) {
			item.paint(g);
		}
		if (caption != null) {
			// g and outlinePainter are shifted to the caption origin and then shifted back, so
			// later drawing keeps the table's coordinates.
			g.translate(caption.ox, caption.oy);
			outlinePainter.translate(caption.ox, caption.oy);
			caption.paint(g);
			g.translate(-caption.ox, -caption.oy);
			outlinePainter.translate(-caption.ox, -caption.oy);
		}
	}

    CSSBox addChild(CSSBox child) {
		if (child instanceof TableRowGroupBox) {
			if (firstRowGroup == null) {
				lastRowGroup = firstRowGroup = child;
				child.next = null;
			}
			else if (lastRowGroup.css.display == 50 &&
							child.css.display != 50) {
			// insert the new group before the first footer in this table
			// and maintain the order of footers in the document
				if (firstRowGroup != lastRowGroup) {
					CSSBox item;
					for (item = firstRowGroup; item.next != null; item = item.next) {
						if (item.next.css.display == 50) break;
					}
					child.next = item.next;
					item.next = child;
				}
				else {
					// The only group is a display-50 group, so the new group becomes the head.
					firstRowGroup = child;
					child.next = lastRowGroup;
				}
			}
			else {
				lastRowGroup.next = child; child.next = null; lastRowGroup = child;
			}
			child.setParentBox(this);
			anonRowGroup = null;
		}
		else if (child instanceof TableColBox) {
			if (firstCol == null) {
				lastCol = firstCol = child; child.next = null;
			}
			else {
				lastCol.next = child; child.next = null; lastCol = child;
			}
		}
		else if (child instanceof BlockBox &&
				 child.css.display == 55) {
			caption = (BlockBox) child;
			child.setParentBox(this);
		}
		else {
            // An empty text box is dropped and creates no anonymous group.
            if (child instanceof TextBox && ((TextBox) child).isEmpty()) return this;
			TableRowGroupBox group = anonRowGroup;
			if (group == null) {
                CSSAttribs attribs = new CSSAttribs(css);
                attribs.display = 48; // anonymous table-row-group
				group = new TableRowGroupBox(null, attribs, cssLayout);
				// anonRowGroup is assigned after the recursive addChild, because that call clears
				// it.
				addChild(group);
				anonRowGroup = group;
			}
			group.addChild(child);
		}
		return this;
	}

	// find corresponding TableColBox
	TableColBox getCellColBox(int numCol) {
		TableColBox col;
		CSSBox generic = firstCol;
		while (generic != null) {
			col = (TableColBox) generic;
		    if (col.span > numCol) {
		    	if (col.firstCol != null) {
		    		generic = col.firstCol;
		    		continue;
		    	}
		    	else return col;
		    }
		    else {
		        numCol -= col.span;
		        generic = generic.next;
		    }
		}
		return null;
	}

	/**
	 * Prefixes the CSSBox description with "table".
	 */
	public String toString() {return "table" + super.toString();}
}
