/*
 * Lays out and paints one DOM text node as inline text. initBreaks, run lazily through calcBreaks,
 * turns the node's character break offsets into cumulative pixel widths using the parent's font
 * metrics and line height; a negative character offset gives a negative width. paintChunk maps a
 * pixel span back to a character range through those widths, draws it with its decorations and
 * outline, and overpaints any selected part. getCharacterIndex maps a pixel position back to a
 * character offset, and findBoundingBox asks the enclosing block for the text's rectangle. Both
 * initBreaks and paintChunk reload css from the parent box.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TextBox extends CSSBox {
    private DTextNode textNode;
    /**
     * Entry i is the text width from the start up to textNode.breakOffset[i], negated when that
     * offset is negative.
     */
    private int[] breakOffsetInPixels;
    /**
     * Zero means the breaks have not been measured yet.
     */
    private int spaceWidthInPixels;
    private int textAscent, textDescent;

    TextBox(DTextNode t, CSSLayout cssLayout) {
	super(cssLayout);
	textNode = t;
    }

    void dispose() {
	super.dispose();
	breakOffsetInPixels = null;
	textNode = null;
    }

    boolean isEmpty() {
	return textNode.isEmpty();
    }

    DNode getDomNode() {
	return textNode;
    }

    int calcBreaks() {
	if (spaceWidthInPixels == 0)
	    initBreaks();
	return numBreaks;
    }

    int getBreaks(int[] breakOffset, int ofs) {
	// The target array must have room for numBreaks entries from ofs.
	System.arraycopy(breakOffsetInPixels, 0, breakOffset, ofs, numBreaks);
	return numBreaks;
    }

    /**
     * Do not use this for propagating inner boxes :-)
     */
    int getChunkDescentAscent(int ofs, int len) {
	// Descent goes in the upper 16 bits and ascent in the lower, so descent 3 and ascent 12 give
	// 196620. The arguments are ignored.
	return (textDescent << 16) + textAscent;
    }

    /**
     * Figure out the internal breaks for later use.
     */
    private final void initBreaks() {
	css = parentBox.css;
	numBreaks = textNode.numBreaks;
	breakOffsetInPixels = new int[numBreaks];
	char[] text = textNode.text;
	int[] breakOffset = textNode.breakOffset;
	int ofs = 0;
	FontMetrics fm = css.getFontMetrics();
	textDescent = fm.getDescent();
	// Ascent is the full font height less the descent, so it includes the leading.
	textAscent = fm.getHeight() - textDescent;
	if (css.line_height != 0) {
	    // A percentage scales both parts: descent 4 at 150 becomes 6. An absolute height splits
	    // the difference: 20 against a font height of 16 adds 2 to each part, and an odd
	    // difference loses a pixel to the shift.
	    if ((css.percentage_flag & CSSAttribs.PERCENTAGE_LINE_HEIGHT) != 0) {
		textDescent = textDescent * css.line_height / 100;
		textAscent = textAscent * css.line_height / 100;
	    } else {
		int h = (css.line_height - fm.getHeight()) >> 1;
		textAscent += h;
		textDescent += h;
	    }
	}
	spaceWidthInPixels = fm.charWidth(' ');
	/**
	 * Now, we want to calculate the text width of each line break.
	 * That is, total text width, from the beginning to each break point.
	 */
	int w = 0;
	int[] charWidth = css.charWidth;
	for (int i = 0; i < numBreaks; ++i) {
	    int breakEnd = breakOffset[i];
	    if (breakEnd < 0) breakEnd = -breakEnd;
	    for (; ofs < breakEnd; ofs++) {
		// Characters beyond the width table are measured by the font, and a newline counts as one
		// pixel.
		if (text[ofs] >= charWidth.length)
		    w += fm.charWidth(text[ofs]);
		else if (text[ofs] == '\n')
		    w += 1;
		else
		    w += charWidth[text[ofs]];
	    }
	    if (breakOffset[i] < 0)
		breakOffsetInPixels[i] = -w;
	    else
		breakOffsetInPixels[i] = w;
	}
	// Text after the last break adds only to totalWidth.
	for (; ofs < text.length; ++ofs) {
	    w += (text[ofs] >= charWidth.length) ?
		fm.charWidth(text[ofs]) : charWidth[text[ofs]];
	}
	totalWidth = w;
    }

    void paintChunk(Graphics g, int x, int width, int descent, int y) {
	css = parentBox.css;
	int startOfs = 0, endOfs = textNode.text.length;
	int start = 0, end = 0;
	// x must equal a break's width exactly to be found; otherwise the chunk starts at character 0.
	if (x != 0) {
	    for (start = 0; start < numBreaks; ++start) {
		int b = breakOffsetInPixels[start];
		if ((b < 0 && b == -x) ||
		    (b >= 0 && b == x)) {
		    startOfs = textNode.breakOffset[start];
		    if (startOfs < 0)
			startOfs = -startOfs;
		    break;
		}
	    }
	}
	if (start == numBreaks) start = 0;
	// The end break is the one whose width equals x + width, and the character just before it is
	// left out.
	if (x + width != totalWidth) {
	    for (end = start; end < numBreaks; ++end) {
		int b = breakOffsetInPixels[end];
		if ((b < 0 && b == -(x + width)) ||
		    (b >= 0 && b == x + width)) {
		    endOfs = textNode.breakOffset[end];
		    if (endOfs < 0)
			endOfs = -endOfs;
		    --endOfs;  // ignore the trailing space
		    break;
		}
	    }
	}
	else {
	    // A chunk that runs to the end leaves out the final character when the last break is
	    // negative and equals totalWidth.
	    if (numBreaks > 0 && breakOffsetInPixels[numBreaks-1] == -totalWidth)
		--endOfs;  // ignore newline
	    end = numBreaks;
	}
	if (startOfs >= endOfs)
	    return;
	Font f = css.getFont();
	if (g.getFont() != f)
	    g.setFont(f);
	boolean isInSelection = false;
	// A node lying wholly inside the selection is drawn white on blue; a node holding either end
	// is drawn normally, and its selected part is overpainted further down.
	if (cssLayout.somethingSelected &&
	    cssLayout.selection.isInside(textNode)) {
	    if (cssLayout.selection.startContainer == textNode ||
		cssLayout.selection.endContainer == textNode) {
		isInSelection = true;
		g.setColor(css.color);
	    }
	    else {
		g.setColor(Color.blue);
		g.fillRect(x, 0, width, y + descent);
		g.setColor(Color.white);
	    }
	}
	else
	    g.setColor(css.color);
	// Two vertical-align types replace the baseline: one puts it at the text ascent, the other
	// shifts it by the line's descent less the text descent.
	if (css.vertical_align_type == 16)
	    y = textAscent;
	else if (css.vertical_align_type == 17)
	    y += descent - textDescent;
	g.drawChars(textNode.text, startOfs, endOfs - startOfs, x, y);
	if ((css.text_decoration & CSSAttribs.DECORATION_UNDERLINE) != 0) {
	    int line = y + descent - 2;
	    g.drawLine(x, line, x + width, line);
	}
	if ((css.text_decoration & CSSAttribs.DECORATION_OVERLINE) != 0) {
	    int line = y + descent - textAscent - textDescent + 1;
	    g.drawLine(x, line, x + width, line);
	}
	if ((css.text_decoration & CSSAttribs.DECORATION_LINE_THROUGH) != 0) {
	    int line = y + descent - 2;
	    // With y 12, descent 4, ascent 12 and text descent 4, the underline sits at 14, the
	    // overline at 1, and the line-through at 14 + (1 - 14) / 2 = 8.
	    line += (y + descent - textAscent - textDescent + 1 - line) / 2;
	    g.drawLine(x, line, x + width, line);
	}
	if ((css.misc & CSSAttribs.MISC_OUTLINE) != 0) {
	    outlinePainter.addRectangle(this, x, 0,
						 width,
						 y + descent,
						 css.outline_width,
						 css.outline_color,
						 css.outline_style);

	}
	if (isInSelection) {
	    int il = startOfs;
	    int ir = endOfs;
	    int xl = x;
	    int xr = x + width;
	    if (cssLayout.selection.startContainer == textNode) {
		startOfs = cssLayout.selection.startOffset;
		if (startOfs >= endOfs)
		    return;
		// The selection start is moved back to the nearest break at or before it, so the highlight
		// starts at a known pixel width.
		if (startOfs > il) {
		    int k = 0;
		    for (; k < numBreaks; ++k) {
			int x1 = textNode.breakOffset[k];
			if (x1 < 0) x1 = -x1;
			if (x1 >= startOfs) {
			    if (x1 > startOfs) {
				/*
				 * The start offset is inside a break area,
				 * so move it to the beginning of the break.
				 */
				if (k <= 0) {
				    // no breaks before, take them as they are
				    startOfs = il;
				    break;
				}
				--k;
				x1 = textNode.breakOffset[k];
				if (x1 < 0) x1 = -x1;
				startOfs = x1;
			    }
			    xl = breakOffsetInPixels[k];
			    if (xl < 0)
				xl = -xl;
			    break;
			}
		    }
		    if (k == numBreaks) {
			// startOfs is behind the last break.
			if (k > 0) {
			    startOfs = textNode.breakOffset[k-1];
			    if (startOfs < 0) startOfs = -startOfs;
			    xl = breakOffsetInPixels[k-1];
			    if (xl < 0) xl = -xl;
			}
			else {
			    startOfs = il;
			    xl = x;
			}
		    }
		}
		else startOfs = il;
	    }
	    if (cssLayout.selection.endContainer == textNode) {
		endOfs = cssLayout.selection.endOffset;
		if (endOfs <= il)
		    return;
		// The selection end is moved forward to the break that closes its word, and xr takes that
		// break's width.
		if (endOfs < ir) {
		    int k = 0;
		    for (; k < numBreaks; ++k) {
			int x1 = textNode.breakOffset[k];
			if (x1 < 0) x1 = -x1;
			if (x1 >= endOfs) {
			    if (x1 > endOfs) {
				/*
				 * The end offset is in a break area,
				 * so move it to the end of that break.
				 */
				endOfs = x1;
			    }
			    xr = breakOffsetInPixels[k];
			    if (xr < 0)
				xr = -xr;
			    break;
			}
		    }
		    if (k == numBreaks) {
			// endOfs is behind the last break.
			endOfs = ir;
		    }
		}
		else endOfs = ir;
	    }
	    // The selected span is filled in blue and its characters are drawn again in white.
	    if (startOfs < endOfs) {
		g.setColor(Color.blue);
		g.fillRect(xl, 0, xr - xl, y + descent);
		g.setColor(Color.white);
		g.drawChars(textNode.text, startOfs, endOfs - startOfs, xl, y);
	    }
	}
    }

    /**
     * With widths 30 and 60 at character offsets 5 and 10, pixel 45 gives 5 when left and 10
     * otherwise. Past the last break, left gives the last break's offset, or 0 if there are no
     * breaks; otherwise it gives the text length.
     */
    int getCharacterIndex(int breakOffset, boolean left) {
	if (left) {
	    for (int i = 0; i < numBreaks; ++i) {
		int b = breakOffsetInPixels[i];
		if (b < 0) b = -b;
		if (breakOffset < b) {
		    if (i == 0) return 0;
		    int ofs = textNode.breakOffset[i-1];
		    if (ofs < 0) ofs = -ofs;
		    return ofs;
		}
	    }
	    if (numBreaks > 0) {
		int ofs = textNode.breakOffset[numBreaks-1];
		return (ofs < 0) ? -ofs : ofs;
	    }
	}
	else {
	    for (int i = 0; i < numBreaks; ++i) {
		int b = breakOffsetInPixels[i];
		if (b < 0) b = -b;
		if (breakOffset < b) {
		    int ofs = textNode.breakOffset[i];
		    return (ofs < 0) ? -ofs : ofs;
		}
	    }
	    return textNode.getLength();
	}
	return 0;
    }

    void findBoundingBox(Rectangle r) {
	/*
	 * Try to obtain the BlockBox containing this text.
	 */
	Point p = null;
	int ofs = ox;
	CSSBox parent = parentBox;
	// Inline ancestors add their left margin, border, padding and ox, and other ancestors add
	// their text indent, up to the first block.
	while (parent.parentBox != null) {
	    if (parent.getType() == BOX_INLINE) {
		ofs += (parent.css.margin_left + parent.css.border_left_width + parent.css.padding_left) + parent.ox;
	    } else {
		ofs += parent.css.text_indent;
	    }
	    if (parent.getType() == BOX_BLOCK)
		break;
	    parent = parent.parentBox;
	}
	if (parent.parentBox != null && parent.getType() == BOX_BLOCK) {
	    BlockBox block = (BlockBox) parent;
	    block.recordBoundingBoxForInline(r, ofs, totalWidth);
	    // A zero width means the block recorded no rectangle for this text, so the block's own
	    // bounds are used.
	    if (r.width == 0) {
		//not found, let block deliver one for us
		r.x = 0;
		r.y = 0;
		r.width = 0;
		r.height = 0;
		block.findBoundingBox(r);
	    } else {
		if (parent.css.position == 126) {
		    return;
		}
		if (parent.css.position == 6) {
		    return;
		}
		// The rectangle is shifted by the absolute position of the block's parent.
		p = new Point();
		CSSBox pp = parent.parentBox;
		if(pp != null) {
		    pp.findAbsolutePosition(p);
		}
		r.x += p.x;
		r.y += p.y;
	    }
	}
    }
}
