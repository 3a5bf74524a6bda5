/*
 * Lays out and paints a CSS box whose children are either all blocks, stacked vertically, or
 * inline content broken into lines. addChild shapes the tree as children arrive: once a block
 * child appears, inline runs are wrapped in anonymous BlockBoxes, so each box ends up with only
 * one kind of child. calcMinMaxWidths must run before layout, because layout reads minWidth and
 * maxWidth. layout places children or fills the lines table, using the caller's FloatManager; it
 * keeps that manager in curFloatManager, which recordLineChunk and addFloater read during the
 * call. findAbsolutePosition, recordBoundingBoxForInline, propagateEvent and paint later read the
 * lines table that layout left behind.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.NodeList;

// layout ops for boxes which can contain floats 
class BlockBox extends InlineBox {
	// if true, has block children
	protected boolean isPureBlock = false;
	// anonymous block collecting trailing inline children of a pure block
	private BlockBox lastAnon;
	// line data for inline children, three ints per line:
	// first glyph position, x offset, packed descent/ascent;
	// the entry after the last line holds the total width
	protected int[] lines = new int[24]; // so we generally don't extend
	/**
	 * Count of ints used in lines, three per line; it is also the index of the tail entry that
	 * holds the total width, so lines[i+3] is the end of line i for every line.
	 */
	protected int sizeLines;
	/**
	 * Box laid out on its own in layout and placed at ox = -width, just left of this box's origin;
	 * paint draws it after the content.
	 */
	CSSBox markerBefore;
	// float manager of the layout in progress
	private FloatManager curFloatManager;

  BlockBox(DElement myNode, CSSAttribs cssAttribs,
		CSSLayout myLayout, byte dynamic) {
		super(myNode, cssAttribs, myLayout, dynamic);
  }

	void dispose() {
		markerBefore = null;
		super.dispose();
	}

  int getType() {
    return BOX_BLOCK;
  }

  // pull up the nested block structure
  CSSBox addChild(CSSBox b) {
    if (b.getType() == BOX_BLOCK) { // block child
      if (!isPureBlock) {
        // A block child arriving after inline children: the existing children move into a new
        // anonymous BlockBox, built from a copy of these attributes with display 41, and are
        // re-parented to it. That box becomes the only child, and from then on this box is a pure
        // block.
        if (first != null) { 	// move it down, 2x blocks now
  		    // then reorganize
  			  CSSAttribs a = new CSSAttribs(css);
  			  a.display = 41;
  			  InlineBox anon = new BlockBox(element, a, cssLayout, (byte) 0);
    			anon.first = first;
    			anon.last = last;
  			  for (CSSBox n = first; n!=null; n= n.next) {
  			    n.setParentBox(anon);
    		  }
  			  last = null;
  			  first = null;
          super.addChild(anon);
        }
        isPureBlock = true;
      }
    } else if (b.getType() != BOX_FLOAT_PLACEHOLDER) { // not a float
      // A child whose DOM node has name id 92 and whose text is exactly one space is dropped when
      // it would be the first child or would open a new anonymous block. Such whitespace then
      // makes no empty line.
      if ((isPureBlock && (lastAnon == null)) || (first == null)) {
        // kill whitespace lines, as well
        // this should only be used for pure-inline boxes, but it
        // effectively kills whitespace in tables. this is good.
        DNode dn = b.getDomNode();
        if ((dn != null) && (dn.getNameId() == 92)) { // text node
          DTextNode dt = (DTextNode)dn;
          if ((dt.text.length == 1) && (dt.text[0] == ' ')) {
            return this;
          } // end kill line
        }
      } 
      // In a pure block, consecutive inline children share one anonymous block, created on demand.
      // Its addChild applies these same rules again.
      if (isPureBlock) {
        if (lastAnon == null) {
    			CSSAttribs a = new CSSAttribs(css);
    			a.display = 41;        
          lastAnon = new BlockBox(element, a, cssLayout, (byte) 0); 
          super.addChild(lastAnon);
        }
        lastAnon.addChild(b); // recursive
        return this;
      }
      // else 1st child is already inline, no need for anon
    }
    // A block child or a float placeholder resets lastAnon, so the next inline child opens a fresh
    // anonymous block after it and document order is kept.
    lastAnon = null;
    super.addChild(b);
    return this;
  }

	// very recursive!
  void calcMinMaxWidths() {
  	// A positive minWidth is taken as an already computed result, so the method returns at once.
  	if (minWidth > 0) return;
  	if (markerBefore != null) {
  		markerBefore.calcMinMaxWidths();
  	}
  	maxWidth = 1;
  	minWidth = 1;
    // N. B. pulled up border and padding sizes in all cases
  	int leftPadding = css.border_left_width + css.padding_left;
  	int rightPadding = css.border_right_width + css.padding_right;
  	// Only a non-auto pixel width counts as fixed. A percentage can't be resolved here, because
  	// the containing width is not known yet.
  	int fixedWidth = 0;
    if ((css.width != CSSAttribs.AUTO) &&
        ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0)) {
  		fixedWidth = css.width;
  	}
  	// Pure block: float placeholders are replaced by their block, and each child's widths plus its
  	// fixed pixel margins are compared. The widest result wins, e.g. a child with min 80, max 300
  	// and margins 10+10 gives 100/320.
  	if (isPureBlock) {
  		int m;
  		for (CSSBox b = first; b!=null; b=b.next) {
  			CSSBox newb = b;
  			if (newb.getType() == BOX_FLOAT_PLACEHOLDER) {
  				FloatBox fb = (FloatBox)newb;
  				newb = fb.getBlock();
  			}
  			newb.calcMinMaxWidths();
        m = 0;
        if ((newb.css.margin_left != CSSAttribs.AUTO) &&
            ((newb.css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_LEFT) == 0)) {
  				m += newb.css.margin_left;
  			}
        if ((newb.css.margin_right != CSSAttribs.AUTO) &&
            ((newb.css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_RIGHT) == 0)) {
          m += newb.css.margin_right;
        }
        if (newb.minWidth + m > minWidth) {
          minWidth = newb.minWidth + m;
        }
        if (newb.maxWidth + m > maxWidth) {
  				maxWidth = newb.maxWidth + m;
  			}
  		}
      // For a table cell, a fixed width only sets maxWidth, raised to minWidth if smaller. Other
      // boxes take the fixed width as minWidth when it fits. Otherwise css.width is overwritten
      // with minWidth, so a width of 50 with content min 100 becomes 100.
      if (fixedWidth > 0) {
        if (this instanceof TableCellBox) {
          if (fixedWidth >= minWidth) {
          	maxWidth = fixedWidth;
          } else {
            maxWidth = minWidth;
  				}
  			} else if (fixedWidth >= minWidth) {
          minWidth = fixedWidth;
  				if (fixedWidth > maxWidth) {
  					maxWidth = fixedWidth;
  				}
  			} else {
  				css.width = minWidth;
  			}
      }
      if (minWidth > maxWidth) {
        maxWidth = minWidth;
  		}
  		// Border and padding are added last, so all the comparisons above work on content widths.
  		minWidth += leftPadding + rightPadding;
  		maxWidth += leftPadding + rightPadding;
  		return;
  	}
  	// Inline case: the breaks are pixel positions along the single run of inline content, and a
  	// negative value marks a forced break. The layout's shared buffer is grown to numBreaks+10
  	// when it is too small.
  	calcBreaks();
    if (numBreaks>=cssLayout.breaks.length) {
  		cssLayout.breaks = new int[numBreaks+10];
    }
  	int[] breaks = cssLayout.breaks;
  	getBreaks(breaks, 0);
  	// Only for tag ids 81 and 64 do the segments between forced breaks raise maxWidth. The tail
  	// after the last forced break always counts. With forced breaks at -120 and -300 and
  	// totalWidth 350, such an element gets 180, while any other gets 50.
  	if (numBreaks>0) {
			int prev = 0;
  		int next;
			for (int i = 0; i < numBreaks; i++) {
				if (breaks[i] < 0) {
  				// seg is previous to this newline
					next = -breaks[i] - prev;
  				DElement d = (DElement)getDomNode();
  				if (d != null) {
  					if ((d.tagId == 81)
  							|| (d.tagId == 64)) {
  						if (next > maxWidth) {
  							maxWidth = next;
  						}
  					}
  				}
					prev = -breaks[i];
				}
			}
			next = totalWidth - prev;
			if (next > maxWidth) {
				maxWidth = next;
			}
			// minWidth becomes the widest piece between consecutive breaks, ignoring sign,
			// counting the piece from 0 and the tail. Breaks 40, 90, -200 with total 230 give
			// pieces 40, 50, 110 and 30, so 110.
			prev = breaks[0];
			if (prev < 0) {
				// forced break
				prev = -prev;
			}
      minWidth = prev;
			for (int i = 1; i < numBreaks; i ++) {
				next = breaks[i];
				if (next < 0) {
					next = -next;
				}
				if (next - prev > minWidth) {
          minWidth = next - prev;
				}
				prev = next;
			}
			next = totalWidth - prev;
			if (next > minWidth) {
        minWidth = next;
			}
			// if there were multiple lines, dec this
			if (maxWidth != totalWidth) {
				minWidth--;
			}
		} else if (totalWidth > minWidth) {
      minWidth = totalWidth;
			maxWidth = minWidth;
		}
		// check for floats in the line
		CSSBox fl = first;
		while (fl != null) {
			if (fl.getType() == BOX_FLOAT_PLACEHOLDER) {
				// float is a width boundary
				FloatBox fb = (FloatBox)fl;
				CSSBox b = fb.getBlock();
				b.calcMinMaxWidths();
        if (b.minWidth > minWidth) {
          minWidth = b.minWidth;
				}
			}
			if (fl instanceof InlineBox) {
				// do skip down!
				InlineBox ib = (InlineBox)fl;
				if (ib.first != null) {
					fl = ib.first;
					continue;
				}
			}
			if (fl.next != null) {
				fl = fl.next;
			} else {
				fl = fl.parentBox;
				while (fl != this && fl.next == null && fl.parentBox != null) {
					fl = fl.parentBox;
				}
				if (fl == this) {
					break; // out, below
				}
				fl = fl.next;
			}
		}
  	// Same fixed-width rules as the pure-block case, except that a too-small fixed width resets
  	// css.width to AUTO instead of to minWidth.
  	if (fixedWidth > 0) {
  		if (this instanceof TableCellBox) {
  			if (fixedWidth >= minWidth) {
          maxWidth = fixedWidth;
  			} else {
          maxWidth = minWidth;
  			}
  		} else if (fixedWidth >= minWidth) {
        minWidth = fixedWidth;
  			if (fixedWidth > maxWidth) {
  				maxWidth = fixedWidth;
  			}
  		} else {
        css.width = CSSAttribs.AUTO;
  		}
  	}
    if (minWidth > maxWidth) {
      maxWidth = minWidth;
  	}
  	minWidth += leftPadding + rightPadding;
  	maxWidth += leftPadding + rightPadding;
  }
  
  /**
   * Resolves width and horizontal offsets, then height, then lays out block children or builds
   * lines. It narrows the caller's FloatManager for the duration and translates it back before
   * returning, since the caller keeps using it.
   */
  public void layout(int availWidth, int availHeight, FloatManager curFloat) {
  	// layout children!
    curFloatManager = curFloat;
		// calc width, then layout children
		int leftOff = 0;
		int rightOff = 0;
  	int leftPadding = css.border_left_width + css.padding_left;
  	int rightPadding = css.border_right_width + css.padding_right;
  	// Position 6 takes the whole available width, with no margins.
  	if (css.position == 6) {
  		width = availWidth;
  	} else if ((css.width != CSSAttribs.AUTO)
				&& (css.display != 54)) {
      // Percentage width is a share of availWidth plus border and padding. With availWidth 600,
      // 50% and 10 on each side, width is 320, and two auto margins center it with 140 each.
      // Otherwise the right offset absorbs the leftover, and on overflow the right offset is
      // shrunk first, then the left.
      if ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) {
  			width = leftPadding + rightPadding + 
					(css.width * availWidth) / 100;
        if ((css.margin_left == CSSAttribs.AUTO) &&
        		(css.margin_right == CSSAttribs.AUTO)) {
  				leftOff = rightOff = (availWidth - width) / 2;
  			} else {
          if (css.margin_left != CSSAttribs.AUTO) {
  					leftOff = css.margin_left;
  				}
          if (css.margin_right != CSSAttribs.AUTO) {
  					rightOff = css.margin_right;
  				}
  				if ((width + leftOff + rightOff) < availWidth) {
    				rightOff = availWidth - width - leftOff;
  				} else if ((width + leftOff + rightOff) > availWidth) {
						if (width >= availWidth) {
							rightOff = 0;
							leftOff = 0;
						} else if ((width + leftOff) >= availWidth) {
  						rightOff = 0;
							leftOff = availWidth - width;
						} else {
							rightOff = availWidth - width - leftOff;							
						}
					}
  			}
			// margin + border + padding must be greater than min!
			if (width < minWidth) {
				rightOff -= (minWidth - width);
				width = minWidth;
			}
  		} else {
        // minWidth already includes padding, so the widened width is what the margin and centering
        // steps below use.
        width = css.width + leftPadding + rightPadding;
        if (width < minWidth) {
  				width = minWidth;
  			}
        if ((css.margin_left == CSSAttribs.AUTO) &&
        		(css.margin_right == CSSAttribs.AUTO)) {
  				leftOff = rightOff = (availWidth - width) / 2;
  			} else {
          if (css.margin_left != CSSAttribs.AUTO) {
  					leftOff = css.margin_left;
  				}
          if (css.margin_right != CSSAttribs.AUTO) {
  					rightOff = css.margin_right;
  				}
  				if ((width + leftOff + rightOff) < availWidth) {
  					rightOff = availWidth - width - leftOff;
  				} else if ((width + leftOff + rightOff) > availWidth) {
						if (width >= availWidth) {
							rightOff = 0;
							leftOff = 0;
						} else if ((width + leftOff) >= availWidth) {
							rightOff = 0;
							leftOff = availWidth - width;
						} else {
							rightOff = availWidth - width - leftOff;
						}
					}
  			}
  		}
  	} else { // stretched by padding to max if float!
      // Auto width fills availWidth minus the margins, with an auto margin counted as 0 and
      // percentage margins resolved against availWidth.
      if ((css.margin_left == CSSAttribs.AUTO) && 
        (css.margin_right == CSSAttribs.AUTO)) {
        width = availWidth; // nothing defined
			} else {
        if (css.margin_left != CSSAttribs.AUTO) {
          leftOff = css.margin_left;
          if ((css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_LEFT) != 0 ) {
            leftOff = (leftOff * availWidth) / 100;
          }
        }
        if (css.margin_right != CSSAttribs.AUTO) {
          rightOff = css.margin_right;
          if ((css.percentage_flag & CSSAttribs.PERCENTAGE_MARGIN_RIGHT) != 0 ) {
            rightOff = (rightOff * availWidth) / 100;
          }
        }
        width = availWidth - leftOff - rightOff;
      }
      // When float bits are set, the box shrinks to maxWidth and the spare width goes to the right
      // offset. With availWidth 500 and maxWidth 200, width becomes 200 and rightOff gains 300.
      if (((css.do_floats & 3) != 0) &&
          (width > maxWidth)) {
        // shift off as much as possible
        rightOff += width - maxWidth;
        width = maxWidth;
      }
  	}
  	ox += leftOff;
  	// Narrows the float manager by the left and right margins, border and padding. The inverse
  	// translate at the end of layout must match exactly, because the manager belongs to the
  	// caller.
  	curFloat.translate(leftOff + leftPadding, - rightOff - rightPadding);
  	// done with X, get height now
  	int topBorder = css.border_top_width + css.padding_top;
  	int bottomBorder = css.border_bottom_width + css.padding_bottom;
  	int myHeight = -1;
    // myHeight stays -1 (auto) unless a pixel height is given or a percentage can be taken of a
    // known availHeight.
    if (css.height != CSSAttribs.AUTO) {
      if ((css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0) {
  			if (availHeight < 0) {
  				// percentage of an unknown height stays 'auto'
  			} else {
  				myHeight = (css.height * availHeight) / 100;
  			}
  		} else {
        myHeight = css.height;
  		}
  	}
  	// The lines table is rebuilt from scratch on every layout.
  	sizeLines = 0;
  	if (markerBefore != null) {
  		FloatManager dummyFloat;
  		// The marker gets a throwaway float manager as wide as its maxWidth, so it never meets
  		// this block's floats.
  		dummyFloat = FloatManager.newFloatManager(0, markerBefore.maxWidth);
  		markerBefore.layout(markerBefore.maxWidth, -1, dummyFloat);
  		dummyFloat.dispose();
  		markerBefore.ox = -markerBefore.width;
  		markerBefore.oy = 0;
  	}
  	// Stacks children downward. leftToPush carries the previous bottom margin, and only the larger
  	// of it and the next top margin is used, so a bottom margin of 20 followed by a top margin of
  	// 30 leaves a gap of 30, not 50.
  	if (isPureBlock) {
  		CSSBox b;
  		int contentWidth = width - leftPadding - rightPadding;
  		int count = 0;
  		height = topBorder;
  		int leftToPush = 0;
  		curFloat.advance(topBorder);
  		for (b=first; b!=null; b=b.next) {
  			count++;
  			// Float placeholders take no vertical space; their block is laid out and handed to the
  			// float manager.
  			if (b.getType() == BOX_FLOAT_PLACEHOLDER) {
  				FloatBox fb = (FloatBox)b;
    			addFloater(fb.getBlock());
    		} else {
  				// in a table cell, copy the clear attribute of the
  				// child element's children onto the child box
  				if (this instanceof TableCellBox) {
  					DElement de = (DElement)b.getDomNode();
  					if ((de != null) && (de.tagId == 81)) {
  						NodeList nl = de.getChildNodes();
  						int x;
  						if (nl != null) { 
  							DElement curElem = null;
  							for (x = 0; x<=nl.getLength(); x++) {
  								try {
  									curElem = (DElement)nl.item(x);
  								} catch (Exception e) {
  									curElem = null;
  								}
  								if (curElem == null) {
  									continue;
  								}
  								if (curElem.tagId == 14) {
  									String newfloat = curElem.getAttribute(23);
  									if (newfloat != null) {
  										if (newfloat.equalsIgnoreCase("left")) {
                        b.css.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT;
                      } else if (newfloat.equalsIgnoreCase("right")) {
                        b.css.do_floats |= CSSAttribs.FLOATS_CLEAR_RIGHT; 
                      } else if (newfloat.equalsIgnoreCase("both") ||
  												newfloat.equalsIgnoreCase("all")) {
                        b.css.do_floats |= 0xc;
                      } // else ignore it
  									}
  								}
  								// else continue looking
  							}
  						}
  					}
  				}
  				// Clearing moves down by whatever height the float manager needs to pass the
  				// floats on that side.
  				if ((b.css.do_floats & CSSAttribs.FLOATS_CLEAR_LEFT) != 0) {
  					height += curFloat.clearLeft();
  				}
  				if ((b.css.do_floats & CSSAttribs.FLOATS_CLEAR_RIGHT) != 0) {
  					height += curFloat.clearRight();
  				}
  				// use the margin to shift the blocks apart
  				if (leftToPush < b.css.margin_top) {
  					leftToPush = b.css.margin_top;
  				}
  				height += leftToPush;
					curFloat.advance(leftToPush);
  				b.oy = height;
  				b.ox = leftPadding;
  				// A child's height budget is this box's own height, or else the parent's, less top
  				// and bottom border.
  				int tmpHeight2 = myHeight;
  				if (tmpHeight2 < 0) {
  					tmpHeight2 = availHeight;
  				}
  				b.layout(contentWidth, tmpHeight2 - topBorder - bottomBorder,
							curFloat);
  				// text_align 3 pushes a narrower child to the right edge, and 2 centers it; a
  				// table child whose own text_align is 2 is also centered.
  				if ((css.text_align == 3) 
  						&& (b.width < contentWidth)) {
  					b.ox += contentWidth - b.width;
  				} else if (((css.text_align == 2)
  						|| ((b instanceof TableBox)
  								&& (b.css.text_align == 2))) && (b.width < contentWidth)) {
  					b.ox += (contentWidth - b.width) / 2;
  				}
  				// A negative top margin pulls the child up over the space above and reduces the
  				// height it adds; the float manager moves back by the same amount.
  				if ((b.css.margin_top < 0) &&
              (b.css.margin_top != CSSAttribs.AUTO)) {
  					// looks weird, but does happen
  					b.oy += b.css.margin_top;
  					height += b.height + b.css.margin_top;
						curFloat.advance(b.css.margin_top);
					} else { // >= 0
  					height += b.height;
  				}
          // Negative bottom margins are not carried to the next child.
          if (b.css.margin_bottom >= 0) {
  					leftToPush = b.css.margin_bottom;
  				} else {
  					leftToPush = 0;
  				}
				} // end non float
			} // next child
			// The last child's bottom margin is applied after the loop.
			height += leftToPush;
  		curFloat.advance(leftToPush);
  	} else { // inline children, broken into lines
			// calcBreaks runs while width holds the content width; width and height are then
			// restored and reset.
			int tmpHeight = myHeight;
			if (tmpHeight < 0) {
				tmpHeight = availHeight;
			}
  		height = tmpHeight - topBorder - bottomBorder;
			width -= leftPadding + rightPadding;
  		calcBreaks();
			width += leftPadding + rightPadding;
			int lastBreak;
			height = topBorder;
			curFloat.advance(topBorder);
			int totalBreaks = numBreaks;
      // The break buffer lives on the float manager and is grown when too small.
      if (totalBreaks >= curFloat.breaks.length) {
        curFloat.breaks = new int[totalBreaks+10];
      }
      int[] breakPoints = curFloat.breaks;
			getBreaks(breakPoints, 0);
			lastBreak = 0;
			int breakOff = lastBreak;
			// broke up, adjustable to float restrictions
			int i = 0;
			while (i < totalBreaks) {
				int breakAt = breakPoints[i];
				if (breakAt < 0) { // forced break
					breakAt = -breakAt;
          // A forced break that is too far away first ends a line at the preceding break; i is
          // stepped back so the forced break is visited again.
          if (breakAt - breakOff > (curFloat.getAvailableWidth() + 1)) {
            // too long, back up to the preceding break
						if (i > 0) {
            	int testItem = breakPoints[i-1];
            	if (testItem<0) testItem=-testItem;
							if (breakOff != testItem) {
                i--;
								breakAt = testItem;
							}
						}
					}
					recordLineChunk(breakOff, breakAt, true);
					breakOff = breakAt;
					i++;
				} else if ((breakAt - breakOff) > curFloat.getAvailableWidth()) {
					// too long, back up to the preceding break
					int backI = i;
					if (backI > 0) {
            int testItem = breakPoints[backI-1];
            if (testItem<0) testItem=-testItem;
						if (breakOff != testItem) {
							backI--;
							breakAt = testItem;
            }
          }
					// A single piece wider than the band, with no earlier break to fall back on,
					// moves below active floats and is retried. The skipped height is stored as an
					// empty line starting at breakOff, with offset 0 and the skip in the low 16
					// bits. Without floats, the piece gets a line of its own.
					if ((backI == i) && curFloat.hasActiveFloaters()) {
						// move down past the floats and retry this break
						int skipIt = curFloat.skipTill(breakAt - breakOff);
						// Room for four ints keeps a slot free for the tail entry.
						if ((sizeLines+4) > lines.length) {
							int[] tmp = new int[lines.length*2];
							System.arraycopy(lines, 0, tmp, 0, lines.length);
							lines = tmp;
						}
						lines[sizeLines] = breakOff;
						lines[sizeLines+1] = 0;
						lines[sizeLines+2] = skipIt;
						height += skipIt;
						sizeLines+=3;
					} else {
						recordLineChunk(breakOff, breakAt, false);
						breakOff = breakAt;
						i = backI+1;
					}
				} else {
					i++;
				}
			} // stop enumerating breakpoints
    	// After the loop, a trailing forced break closes its text. Otherwise, if the remainder
    	// can't fit the band, the last break ends a line first.
    	if (numBreaks > 0) {
    		// don't forget to flush extra text
        int whichBreak = breakPoints[totalBreaks-1];
        if ((whichBreak<0) && (-whichBreak-breakOff > 0)) {
          // flush extra text to forced break
          if (whichBreak<0) {
            whichBreak = -whichBreak;
          }
          recordLineChunk(breakOff, whichBreak, true);
          breakOff = whichBreak;
    		} else if ((totalWidth - breakOff) >
					curFloat.getAvailableWidth()) {
          if ((whichBreak - breakOff) > 0) {
	    			recordLineChunk(breakOff, whichBreak, false);
	    			breakOff = whichBreak;
	    		} 
	    		// else already on new line
    		} 
    	}
    	// Whatever is left becomes the last line. With no breaks at all, one line is recorded even
    	// when it is empty, so lines is never left without an entry.
    	if (totalWidth > breakOff) {
    		// flush the remaining piece
        recordLineChunk(breakOff, totalWidth, false);
  		} else if (totalBreaks == 0) {
  			recordLineChunk(breakOff, totalWidth, false);
			}
			// set the pixel tail
			lines[sizeLines] = totalWidth;
  		// A table grown beyond 24 ints is halved once less than half of it is used.
  		if (((sizeLines+4) < (lines.length/2)) && (lines.length > 24)) {
  			int[] tmp = new int[lines.length/2];
  			System.arraycopy(lines, 0, tmp, 0, sizeLines+1);
  			lines = tmp;
  		}
  	}
		height += bottomBorder;
		curFloat.advance(bottomBorder);
		// A fixed height taller than the content pads the float manager by the difference. A table
		// cell keeps the content height in tbc_height before height is overwritten.
		if ((myHeight >= 0) && (myHeight>height)) {
			curFloat.advance(myHeight-height);
			if (this instanceof TableCellBox) {
				// keep the content height for the cell
				((TableCellBox)this).tbc_height = height;
			}
			height = myHeight;

		}
  	// undo physical transformations to the float manager
 		curFloat.translate(-leftOff - leftPadding, rightOff + rightPadding);
  	// Cleared so that addFloater, outside of layout, registers nothing.
  	curFloatManager = null;
  }
  
 	// record one line in a tight loop
 	private final void recordLineChunk(int breakIt, int totalIt, boolean force) {
		if ((sizeLines+4) > lines.length) {
			int[] tmp = new int[lines.length*2];
			System.arraycopy(lines, 0, tmp, 0, lines.length);
			lines = tmp;
		}
		int xInnie = curFloatManager.getAvailableX();
		int wInnie = curFloatManager.getAvailableWidth();
		lines[sizeLines] = breakIt;
		int lineWidth =  totalIt - breakIt;
		if ((css.text_align == 3) 
				&& (lineWidth < wInnie)) {
			lines[sizeLines+1] = xInnie + wInnie - lineWidth;
		} else if ((css.text_align == 2)
				&& (lineWidth < wInnie)) {
			lines[sizeLines+1] = xInnie + (wInnie-lineWidth)/2;
		} else { // justify is not supported here
			// set fixed to left float's numbers
			lines[sizeLines+1] = xInnie;
		}
		// record descent/ascent
		int rcl = getChunkDescentAscent(breakIt, lineWidth);
		lines[sizeLines+2] = rcl;
		rcl = (rcl >> 16) + (rcl & 0xffff);
		curFloatManager.advance(rcl);
		height += rcl;
		sizeLines+=3;
 	}
 	
	/**
	 * A float is laid out at this box's content width on its own temporary manager, starting at
	 * the origin or below a positive top margin. It is then handed to the float manager of a
	 * layout in progress, if there is one.
	 */
	final void addFloater(CSSBox b) {
  	int leftPadding = css.border_left_width + css.padding_left;
  	int rightPadding = css.border_right_width + css.padding_right;
		int nowidth = width - leftPadding - rightPadding;
		b.ox = 0;
		b.oy = 0;
		if (b.css.margin_top > 0) {
			b.oy += b.css.margin_top;
		}
		b.calcMinMaxWidths();
		FloatManager tmpFloat = FloatManager.newFloatManager(
				0, nowidth);
    // dummy floater off to the side
  	b.layout(nowidth, -1, tmpFloat);
  	tmpFloat.dispose();
		if (curFloatManager != null) {
    	curFloatManager.addFloater(b);
		}
	}
	
  void findAbsolutePosition(Point p) {
		if (parentBox == null) {
			return; // not in the tree
		}
  	// For inline content, p.x arrives as a position along the run. The line holding it converts
  	// p.x to that line's x offset and adds the heights of the lines above. With lines starting at
  	// 0 and 150, and the second at offset 0 below a 16-pixel line, 170 maps to (20, y+16).
  	if (!isPureBlock) {
			// offset from your insides
			int inY = 0;
			for (int i = 0; i < sizeLines; i+=3) {
				int minX = lines[i];
				int maxX = lines[i+3];
				if ((p.x >= minX) && (p.x < maxX)) {
					p.x -= minX;
					p.x += lines[i+1];
					p.y += inY;
					break;
				}
				inY += (lines[i+2] >> 16) + (lines[i+2] & 0xffff);
			}
  		p.x += css.padding_left + css.border_left_width;
  		p.y += css.padding_top + css.border_top_width;
  	}
  	// add this one
  	p.x += ox;
  	p.y += oy;
  	// The walk up to the parents stops at boxes with position 126 or 6.
  	if ((css.position != 126) &&
  			(css.position != 6)) {
      if (parentBox!=null) {
		  	parentBox.findAbsolutePosition(p);
      }
  	}
  }

	// absolute coords
  // upper left/default is for block box
  void findBoundingBox(Rectangle b) {
  	// The origin is converted to absolute coordinates; the size is the laid-out width and height.
  	Point p = new Point();
  	findAbsolutePosition(p);
  	b.x = p.x;
  	b.y = p.y;
  	b.width = width;
  	b.height = height;
  }
  
  // upper left/default is for block box
  void recordBoundingBoxForInline(Rectangle b, int globalOut, int outBox) {
		// get the line
		int y = 0;
		int globalIn = -1;
		for (int i = 0; i < sizeLines; i+= 3) {
			int leftIn = lines[i];
			int rightIn = lines[i+3];
			if (globalIn >= 0) {
				// used up room (+1 for roundoffs)
        if ((rightIn+1)>=(globalOut+outBox)) {
          b.x = 0;
          b.width = width;
          b.y = globalIn;
          b.height = y + (lines[i+2] >> 16) + (lines[i+2] & 0xffff) - globalIn;
          break;
				}
				// else continue;
			} else if ((globalOut >= leftIn) && (globalOut<rightIn)) {
        if ((globalOut+outBox)<=(rightIn+1)) { // easiest case!
          b.x = globalOut - leftIn + lines[i+1];
          b.width = outBox;
          b.y = y;
          // start + end
          b.height = (lines[i+2] >> 16) + (lines[i+2] & 0xffff);
          break;
        } else {
        	globalIn = y;
        }
			}
			y += (lines[i+2] >> 16) + (lines[i+2] & 0xffff);
		}
		if (b.width > 0) {
			b.x += ox + css.border_left_width + css.padding_left;
			b.y += oy + css.border_top_width + css.padding_top;
		}
		// else not on this block
  }

  /**
   * Children and lines are assumed to be in vertical order, so the scans skip those above y and
   * stop at the first one below. On a mouse move that leaves the hit child or line, a mouse-out
   * goes to the old one and a mouse-over to the one under x+dx, y+dy. processEvent runs last on
   * this box with a flag set when nothing took the event.
   */
  void propagateEvent(DOMUIEvent em, int x, int y, int dx, int dy) {
    CSSBox b;
    boolean justOut = false;
    boolean keepit = false; // succeeded, or killed
    if (isPureBlock) {
    	for (b=first; b!=null; b=b.next) {
    		if ((b.oy + b.height) >= y) {
    			if (b.oy > y) {
    				break;
    			}
    		} else {
    			continue; // skip till later
    		}
    		if ((x >= b.ox) && (x < (b.ox + b.width))
    				&& (y >= b.oy) && (y < (b.oy + b.height))) {
    			if (em.typeId == DOMEvent.MOUSEMOVE) {
    				// if it picked right, don't send out
    				if ((x+dx >= b.ox)  && (x+dx < (b.ox + b.width))
    	    				&& (y+dy >= b.oy) && (y+dy < (b.oy + b.height))) {
    					b.propagateEvent(em, x-b.ox, y-b.oy, dx, dy);
    					keepit = true;
    					break;
    				} 
        		b.propagateMouseOut(x-b.ox, y-b.oy, em);
        		// find new guy!
        		justOut = true;
        		break;
        	}
      		b.propagateEvent(em, x-b.ox, y-b.oy, dx, dy);
      		keepit = true;
      		break;
    		}
      }
      if ((em.typeId == DOMEvent.MOUSEMOVE) && (justOut || !keepit)) {
    		// look for the box at the new position
    		x = x+dx;
    		y = y+dy;
    		for (b=first; b!=null; b=b.next) {
    			if ((b.oy + b.height) >= y) {
    				if (b.oy > y) {
    					break;
    				}
    			} else {
    				continue; // skip till later
    			}
    			if ((x >= b.ox) && (x < (b.ox + b.width))
    					&& (y >= b.oy) && (y < (b.oy + b.height))) {
    				b.propagateMouseOver(x-b.ox, y-b.oy, em);
    				keepit = true;
    				break;
    			}
    		}
    		// set the old values back
       	x = x-dx;
    		y = y-dy;
      }
      processEvent(em, x, y, !keepit);
      return;   
    }
    // inline children
    int globalX = css.border_left_width + css.padding_left;
    int globalY = css.border_top_width + css.padding_top;
    for (int i = 0; i < sizeLines; i+= 3) {
      int thisX = css.border_left_width + css.padding_left + lines[i+1];
      int thisGlyph = lines[i];
      int thisW = lines[i+3] - thisGlyph;
      int myD = lines[i+2];
      int myDe = myD >> 16;
      int myDa = myD & 0xffff;
      if ((x < thisX) || (x >= (thisX + thisW))
          || (y < globalY) || (y >= (globalY + myDe+myDa))) {
        globalY += myDe+myDa;
        continue; // try next
      }
      if (em.typeId == DOMEvent.MOUSEMOVE) {
    		if ((x+dx) >= thisX  && ((x+dx) < (thisX + thisW))
    				&& ((y+dy) >= globalY) && ((y+dy) < (globalY + myDe+myDa))) {
    			super.propagateEvent(em, x-thisX+thisGlyph, y-globalY, dx, dy);
    			keepit = true;
    			break;
    		}
  			// Leaving a line sends a mouse-out event to the old spot and a mouse-over event at the new
  			// line below.
  			super.propagateEvent(new DOMUIEvent(DOMEvent.MOUSEOUT, null, em),
  					x-thisX+thisGlyph, y-globalY, 0, 0);
  			justOut = true;
  			break;
    	}
      super.propagateEvent(em, x-thisX+thisGlyph, y-globalY, dx, dy);
      keepit = true;
      break;
    }
    // Same line search at the moved position, sending a mouse-over to the line found there.
    if ((em.typeId == DOMEvent.MOUSEMOVE) && (justOut || !keepit)) {
  		// look for the line at the new position
  		x = x+dx;
  		y = y+dy;
  	    int globalX2 = css.border_left_width + css.padding_left;
  	    int globalY2 = css.border_top_width + css.padding_top;
  	    for (int i = 0; i < sizeLines; i+=3) {
  	      int thisX = css.border_left_width + css.padding_left + lines[i+1];
  	      int thisGlyph = lines[i];
  	      int thisW = lines[i+3] - thisGlyph;
  	      int myD = lines[i+2];
  	      int myDe = myD >> 16;
  	      int myDa = myD & 0xffff;  	      
  	      if ((x >= thisX) && (x < (thisX + thisW))
  	          && (y >= globalY2) && (y < (globalY2 + myDe+myDa))) {
  	      	super.propagateEvent(new DOMUIEvent(DOMEvent.MOUSEOVER, null, em),
  	      			x-thisX+thisGlyph, y-globalY2, 0, 0);
  	        break;
  	      } // else continue
  	      globalY2 += myDe+myDa;
  	    }
  	    // set the old values back
  	   	x = x-dx;
  		  y = y-dy;
    }
	  processEvent(em, x, y, !keepit);	    
  }  

  /**
   * Nothing is drawn without the visibility bit. The background is drawn only for boxes that have
   * a parent, and a border side is drawn only when it has width and style other than 8.
   */
  public void paint(Graphics g) {
		if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) { // not visible
			return;
		}
  	CSSBox b;
  	Rectangle clipBound = g.getClipBounds();
    if (parentBox != null) {
      paintBackground(g, clipBound, 0, 0, width, height, 0);
    }
    paintBorders(g, clipBound, 0, 0, width, height, 
      (css.border_top_width > 0) && (css.border_top_style != 8),
      (css.border_bottom_width > 0) && (css.border_bottom_style != 8),
      (css.border_left_width > 0) && (css.border_left_style != 8),
      (css.border_right_width > 0) && (css.border_right_style != 8));
  	if (isPureBlock) {
  		// Children outside the clip's vertical range are skipped. Both the Graphics and
  		// outlinePainter are shifted to the child's origin and back, so they stay in step.
  		for (b=first; b!=null; b=b.next) {
    		if ((b.oy + b.height) >= clipBound.y) {
    			if (b.oy > (clipBound.y+clipBound.height)) {
    				break;
    			}
    		} else {
    			continue; // skip till later
    		}
  			g.translate(b.ox, b.oy);
  			outlinePainter.translate(b.ox, b.oy);
  			b.paint(g);
  			g.translate(- b.ox, - b.oy);
  			outlinePainter.translate(- b.ox, - b.oy);
  		}
  	} else {
  		int lineXt = css.border_left_width + css.padding_left;
  		int lineYt = css.border_top_width + css.padding_top;
  		// Each line is shifted so that its run start lands at its x offset, then paintChildren
  		// draws that run slice. Empty lines, including float-skip entries, only add their height.
  		for (int i = 0; i < sizeLines; i+= 3) {
  			int minX = lines[i];
  			int mD = lines[i+2];
  			int descent = mD >> 16;
  			int ascent = mD & 0xffff;
  			if ((lineYt + ascent + descent) < clipBound.y) {
  				lineYt += descent + ascent;
  				continue; // keep looking for mark
  			} else if (lineYt > (clipBound.y+clipBound.height)) {
  				break;
  			}
  			if (lines[i+3] == minX) {
  				lineYt += descent + ascent;
  				continue; // empty line
  			}
  			g.translate(lineXt - minX + lines[i+1], lineYt);
  			outlinePainter.translate(lineXt - minX + lines[i+1], lineYt);
  			paintChildren(g, minX, lines[i+3]-minX, descent, ascent);
  			g.translate(- lineXt + minX - lines[i+1], - lineYt);
  			outlinePainter.translate(- lineXt + minX - lines[i+1], - lineYt);
  			lineYt += descent + ascent;
  		}
  	}
    // The marker is painted last, at its negative x offset.
    if (markerBefore != null) {
      g.translate(markerBefore.ox, markerBefore.oy);
      outlinePainter.translate(markerBefore.ox, markerBefore.oy);
      markerBefore.paint(g);
      g.translate(- markerBefore.ox, - markerBefore.oy);
      outlinePainter.translate(- markerBefore.ox, - markerBefore.oy);      
    }
  }
  
}
