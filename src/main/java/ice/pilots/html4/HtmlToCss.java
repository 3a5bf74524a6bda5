/*
 * Translates presentational HTML attributes of one element into fields of a CSSAttribs, picking
 * the handling by the element's numeric tagId in apply. Small apply_* helpers each read one or two
 * attributes and set the matching fields. Every length goes through parse_length, which scales
 * pixel values by c_level and returns percentages as negative numbers. Some cases look beyond the
 * element: a preceding sibling with tagId 14 adds float clearing, and cells read border and
 * padding from an element three parents up. A field is written only when its attribute is present
 * and parses, so earlier values in attribs survive otherwise.
 */
package ice.pilots.html4;

import java.awt.Color;

final class HtmlToCss
{
	/**
	 * c_level is a scale in 256ths: lengths and absolute font sizes are multiplied by it and
	 * shifted right by 8, so 256 leaves them unchanged. box is read only for tagIds 31, 81 and 84,
	 * and a tagId not listed leaves attribs untouched.
	 */
	static void apply(DElement e, CSSAttribs attribs, CSSBox box, int c_level)
	{
		String value;
		switch (e.tagId)
		{
			case 1:
				// Only when attribute 46 is present is the element cast to DAnchorElement and
				// given the document's visited or unvisited link colour; a null or unparsable
				// colour leaves attribs.color as it was.
				if (e.getAttribute(46) != null)
				{
					if (((DAnchorElement) e).getVisited())
						value = e.doc.getVLinkColor();
					else
						value = e.doc.getLinkColor();
					if (value != null)
					{
						char[] buf = value.toCharArray();
						Color col = CSSUtil.parseColor(buf, 0, buf.length);
						if (col != null)
							attribs.color = col;
					}
				}
				// A clearing sibling directly before this element sets float clearing bits on it;
				// both are ORed together for "both" or "all".
				DElement el = null;
				try
				{
					// Any exception from getPreviousSibling is swallowed, so a missing sibling
					// simply skips the clearing step.
					el = (DElement) e.getPreviousSibling();
				}
				catch (Exception ex)
				{
					/* Previous sibling not found... */
				}
				if (el != null && el.tagId == 14)
				{
					value = el.getAttribute(23);
					if (value != null)
					{
						if (value.equalsIgnoreCase("left"))
							attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT;
						else if (value.equalsIgnoreCase("right"))
							attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_RIGHT;
						else if (value.equalsIgnoreCase("both")
								|| value.equalsIgnoreCase("all"))
							attribs.do_floats |= (CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT);
						break;
					}
				}
				break;
			case 5:
				apply_width_height(e, attribs, c_level);
				apply_vspace_hspace(e, attribs, c_level);
				apply_block_align(e, attribs);
				break;
			case 13:
				apply_bgcolor(e, attribs);
				apply_text_color(e, attribs, 109);
				value = e.getAttribute(11);
				// An image already set in attribs is kept, so attribute 11 only fills an empty
				// background image.
				if (value != null && attribs.background_image == null)
					attribs.background_image = value;
				// The general horizontal (58) and vertical (57) values are applied first so that
				// the per-side topmargin, bottommargin, leftmargin and rightmargin attributes,
				// looked up by name, override them afterwards. A percentage gives a negative
				// result and is skipped by the b >= 0 test.
				int b = parse_length(e, 58, c_level);
				if (b >= 0)
				{
					attribs.padding_right = b;
					attribs.padding_left = b;
				}
				b = parse_length(e, 57, c_level);
				if (b >= 0)
				{
					attribs.padding_bottom = b;
					attribs.padding_top = b;
				}
				b = parse_length(e, Names.instance.getAttrId(2, "topmargin"), c_level);
				if (b >= 0)
					attribs.padding_top = b;
				b = parse_length(e, Names.instance.getAttrId(2, "bottommargin"), c_level);
				if (b >= 0)
					attribs.padding_bottom = b;
				b = parse_length(e, Names.instance.getAttrId(2, "leftmargin"), c_level);
				if (b >= 0)
					attribs.padding_left = b;
				b = parse_length(e, Names.instance.getAttrId(2, "rightmargin"), c_level);
				if (b >= 0)
					attribs.padding_right = b;
				break;
			case 14:
				value = e.getAttribute(23);
				if (value != null)
				{
					if (value.equalsIgnoreCase("left"))
						attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT;
					else if (value.equalsIgnoreCase("right"))
						attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_RIGHT;
					else if (value.equalsIgnoreCase("both")
							|| value.equalsIgnoreCase("all"))
						attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT;
					break;
				}
				break;
			case 20:
				apply_text_align(e, attribs);
				apply_v_align(e, attribs, 113);
				apply_bgcolor(e, attribs);
				apply_width_height(e, attribs, c_level);
				break;
			case 21:
				apply_text_align(e, attribs);
				apply_v_align(e, attribs, 113);
				apply_bgcolor(e, attribs);
				apply_width_height(e, attribs, c_level);
				break;
			case 26:
				apply_text_align(e, attribs);
				apply_bgcolor(e, attribs);
				break;
			case 31:
				apply_text_color(e, attribs, 27);
				value = e.getAttribute(40);
				if (value != null)
					attribs.font_family = FontCache.getFontFamilyId(value);
				value = e.getAttribute(100);
				if (value != null)
				{
					try
					{
						// A leading '+' or '-' makes the size relative to the box's
						// current font size; an empty value throws and is ignored.
						char ch = value.charAt(0);
						// Worked: "+2" calls getFontSizeRel(2, prev), "-1" calls
						// getFontSizeRel(-1, prev), and "3" calls getFontSizeAbs(3, c_level).
						// Non-numeric text makes parseInt throw, and the size stays as it was.
						int prev = box.css.font_size;
						if (ch == '+' || ch == '-')
						{
							int rel = Integer.parseInt(value.substring(1));
							if (ch == '-')
								rel = -rel;
							attribs.font_size = FontCache.getFontSizeRel(rel, prev);
						}
						else
							attribs.font_size = FontCache.getFontSizeAbs(Integer.parseInt(value), c_level);
					}
					catch (Exception ex)
					{
						/* Skip invalid size... */
					}
				}
				// This attribute is found by its name string rather than a numeric id. It runs
				// after the size attribute, so it wins when both are given.
				value = e.getAttribute("point-size");
				if (value != null)
				{
					try
					{
						int i = Integer.parseInt(value);
						// Integer division comes before the c_level scaling: 12 gives 1440/72 =
						// 20, and with c_level 256, 20×256>>8 = 20. A value of 10 gives 1200/72 =
						// 16. The result is raised to FontCache.minFontSize when it falls below
						// it.
						i = (i * 120 / 72 * c_level) >> 8;
						if (i < FontCache.minFontSize)
							i = FontCache.minFontSize;
						attribs.font_size = i;
					}
					catch (Exception ex)
					{
						/* Skip invalid size... */
					}
				}
				break;
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
				apply_text_align(e, attribs);
				break;
			case 42:
				apply_text_align(e, attribs);
				apply_width_height(e, attribs, c_level);
				break;
			case 45:
				/* no break */
			case 60:
				apply_width_height(e, attribs, c_level);
				apply_vspace_hspace(e, attribs, c_level);
				apply_block_align(e, attribs);
				break;
			case 46:
				apply_width_height(e, attribs, c_level);
				apply_vspace_hspace(e, attribs, c_level);
				apply_block_align(e, attribs);
				apply_v_align(e, attribs, 6);
				apply_v_align(e, attribs, 113);
				break;
			case 47:
				apply_text_align(e, attribs);
				apply_width_height(e, attribs, c_level);
				break;
			case 64:
				apply_text_align(e, attribs);
				break;
			case 79:
				value = e.getAttribute(11);
				if (value != null)
					attribs.background_image = value;
				apply_width_height(e, attribs, c_level);
				apply_block_align(e, attribs);
				apply_bgcolor(e, attribs);
				if (e.getAttribute(15) != null)
				{
					// Both axes get the same spacing, and a percentage (negative result) is
					// ignored. Without attribute 15, non-synthetic elements get 3 on both axes,
					// while synthetic ones keep whatever attribs already holds.
					b = parse_length(e, 15, c_level);
					if (b >= 0)
					{
						attribs.border_spacing_x = b;
						attribs.border_spacing_y = b;
					}
				}
				else if (!e.getSynthetic())
				{
					/* Default spacing for tables without an explicit value */
					attribs.border_spacing_x = 3;
					attribs.border_spacing_y = 3;
				}
				// Attribute 13 maps to a width: absent gives 0, present but not an integer (an
				// empty value included) gives 1, and "4" gives 4. Style 155 and this width go to
				// all four sides, even when the width is 0.
				b = 0;
				value = e.getAttribute(13);
				if (value != null)
				{
					b = 1; /* valueless attr */
					try
					{
						b = Integer.parseInt(value);
					}
					catch (Exception ex)
					{
						/* Value not an integer - assume 1. */
					}
				}
				attribs.border_top_style = 155;
				attribs.border_bottom_style = 155;
				attribs.border_left_style = 155;
				attribs.border_right_style = 155;
				attribs.border_top_width = b;
				attribs.border_bottom_width = b;
				attribs.border_left_width = b;
				attribs.border_right_width = b;
				// The same preceding-sibling clearing check as for tagId 1 runs here, after the
				// border settings.
				el = null;
				try
				{
					el = (DElement) e.getPreviousSibling();
				}
				catch (Exception ex)
				{
					/* Previous sibling not found... */
				}
				if (el != null && el.tagId == 14)
				{
					value = el.getAttribute(23);
					if (value != null)
					{
						if (value.equalsIgnoreCase("left"))
							attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT;
						else if (value.equalsIgnoreCase("right"))
							attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_RIGHT;
						else if (value.equalsIgnoreCase("both")
								|| value.equalsIgnoreCase("all"))
							attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT;
					}
				}
				break;
			case 80:
				/* no break */
			case 83:
				/* no break */
			case 85:
				apply_text_align(e, attribs);
				apply_v_align(e, attribs, 113);
				break;
			case 81:
				/* no break */
			case 84:
				// Width and height are skipped only when the element has both attribute 11 and
				// attribute 67; otherwise they are applied as for other tags.
				boolean hasBGImage = false;
				value = e.getAttribute(11);
				if (value != null)
				{
					attribs.background_image = value;
					hasBGImage = true;
				}
				apply_text_align(e, attribs);
				apply_v_align(e, attribs, 113);
				String td_width = e.getAttribute(67);
				if (!hasBGImage || td_width == null)
				{
					apply_width_height(e, attribs, c_level);
				}
				apply_bgcolor(e, attribs);
				// The element three parent levels up is cast to DElement and used as the table.
				// Its attribute 13 decides the cell border and its attribute 14 the cell padding.
				DElement table = (DElement) e.getParentNodeImpl()
						.getParentNodeImpl().getParentNodeImpl();
				value = table.getAttribute(13);
				b = 0;
				if (value != null)
				{
					b = 1; /* valueless attr */
					try
					{
						b = Integer.parseInt(value);
					}
					catch (Exception ex)
					{
						/* Assume 1 */
					}
				}
				// Any positive table border gives each cell side width 1 and style 154, whatever
				// the table's own number: "5" still gives 1. The colour comes from the background
				// of the box two parent levels up and is left unchanged when that is null.
				if (b > 0)
				{
					attribs.border_top_style = 154;
					attribs.border_bottom_style = 154;
					attribs.border_left_style = 154;
					attribs.border_right_style = 154;
					attribs.border_top_width = 1;
					attribs.border_bottom_width = 1;
					attribs.border_left_width = 1;
					attribs.border_right_width = 1;
					/* Use the table's background colour for the cell border. */
					Color bg = box.getParentBox().getParentBox().css.background_color;
					if (bg != null)
					{
						attribs.border_top_color = bg;
						attribs.border_bottom_color = bg;
						attribs.border_left_color = bg;
						attribs.border_right_color = bg;
					}
				}
				// The padding is parsed from the table element, not the cell, so one value applies
				// to every cell on all four sides.
				b = parse_length(table, 14, c_level);
				if (b >= 0)
				{
					attribs.padding_top = b;
					attribs.padding_bottom = b;
					attribs.padding_left = b;
					attribs.padding_right = b;
				}
				break;
			case 87:
				apply_v_align(e, attribs, 113);
				apply_bgcolor(e, attribs);
				break;
		}
	}

	/**
	 * "right" gives 3, "center" or "middle" gives 2, and any other present value, such as "left"
	 * or "justify", gives 1. An absent attribute leaves text_align alone.
	 */
	private static void apply_text_align(DElement e, CSSAttribs attribs)
	{
		String value = e.getAttribute(6);
		if (value != null)
		{
			if (value.equalsIgnoreCase("right"))
				attribs.text_align = 3;
			else if (value.equalsIgnoreCase("center")
					|| value.equalsIgnoreCase("middle"))
				attribs.text_align = 2;
			else
				attribs.text_align = 1;
		}
	}

	/**
	 * align_attr picks the attribute to read, and values other than the four listed leave
	 * vertical_align_type unchanged. Tag 46 calls this with 6 and then 113, so a matching 113
	 * overrides 6.
	 */
	private static void apply_v_align(DElement e, CSSAttribs attribs, int align_attr)
	{
		String value = e.getAttribute(align_attr);
		if (value != null)
		{
			if (value.equalsIgnoreCase("top"))
				attribs.vertical_align_type = 16;
			else if (value.equalsIgnoreCase("bottom"))
				attribs.vertical_align_type = 17;
			else if (value.equalsIgnoreCase("middle"))
				attribs.vertical_align_type = 144;
			else if (value.equalsIgnoreCase("baseline"))
				attribs.vertical_align_type = 140;
		}
	}

	/**
	 * Reads the same attribute 6 as apply_text_align, but "left" and "right" are ORed into
	 * do_floats as float bits. Only "center" touches text_align, and other values do nothing.
	 */
	private static void apply_block_align(DElement e, CSSAttribs attribs)
	{
		String value = e.getAttribute(6);
		if (value != null)
		{
			if (value.equalsIgnoreCase("right"))
				attribs.do_floats |= CSSAttribs.FLOATS_RIGHT;
			else if (value.equalsIgnoreCase("left"))
				attribs.do_floats |= CSSAttribs.FLOATS_LEFT;
			else if (value.equalsIgnoreCase("center"))
				attribs.text_align = 2;
		}
	}

	/**
	 * A non-negative result is a scaled length; any other result except NOT_VALID is a negated
	 * percentage. For example, "50%" comes back as -50 and is stored as 50 with the
	 * PERCENTAGE_WIDTH or PERCENTAGE_HEIGHT bit set.
	 */
	private static void apply_width_height(DElement e, CSSAttribs attribs, int c_level)
	{
		int val = parse_length(e, 119, c_level);
		if (val >= 0)
			attribs.width = val;
		else if (val != NOT_VALID)
		{
			attribs.width = -val;
			attribs.percentage_flag |= CSSAttribs.PERCENTAGE_WIDTH;
		}
		val = parse_length(e, 45, c_level);
		if (val >= 0)
			attribs.height = val;
		else if (val != NOT_VALID)
		{
			attribs.height = -val;
			attribs.percentage_flag |= CSSAttribs.PERCENTAGE_HEIGHT;
		}
	}

	private static void apply_vspace_hspace(DElement e, CSSAttribs attribs, int c_level)
	{
		// Only strictly positive results are used, so zero, percentages and NOT_VALID leave
		// padding untouched. Attribute 48 sets left and right, and attribute 118 sets top and
		// bottom.
		int b = parse_length(e, 48, c_level);
		if (b > 0)
			attribs.padding_left = attribs.padding_right = b;
		b = parse_length(e, 118, c_level);
		if (b > 0)
			attribs.padding_bottom = attribs.padding_top = b;
	}

	private static void apply_bgcolor(DElement e, CSSAttribs attribs)
	{
		String value = e.getAttribute(12);
		if (value != null)
		{
			char[] buf = value.toCharArray();
			Color col = CSSUtil.parseColor(buf, 0, buf.length);
			if (col != null)
				attribs.background_color = col;
		}
	}

	/**
	 * Works like apply_bgcolor but writes attribs.color from the attribute the caller chooses, and
	 * skips null or unparsable colours.
	 */
	private static void apply_text_color(DElement e, CSSAttribs attribs, int color_attr)
	{
		String value = e.getAttribute(color_attr);
		if (value != null)
		{
			char[] buf = value.toCharArray();
			Color col = CSSUtil.parseColor(buf, 0, buf.length);
			if (col != null)
				attribs.color = col;
		}
	}

	/**
	 * Returns a scaled length, a negated unscaled percentage, or NOT_VALID. "10" with c_level 512
	 * gives 10×512>>8 = 20, "30%" gives -30, and "abc" or "10px" fail parseInt and give NOT_VALID.
	 */
	private static int parse_length(DElement e, int attr_id, int c_level)
	{
		int result = NOT_VALID;
		String value = e.getAttribute(attr_id);
		if (value != null)
		{
			try
			{
				if (value.endsWith("%"))
				{
					result = -Integer.parseInt(value.substring(0,
							value.length() - 1));
				}
				else
				{
					result = (Integer.parseInt(value) * c_level) >> 8;
				}
			}
			catch (Exception ex)
			{
				// unparsable: result stays NOT_VALID
			}
		}
		return result;
	}

	/**
	 * Sentinel for an absent or unparsable attribute; callers compare with it before treating a
	 * negative result as a percentage.
	 */
	private static int NOT_VALID = -12345;
}
