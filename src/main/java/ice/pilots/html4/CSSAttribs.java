/*
 * Holds the computed style of one box. Inherited properties are copied from a parent's instance,
 * and the rest start at defaults. It also builds a font lazily, together with its metrics and a
 * 256-entry character width table. Several properties are packed into bit fields, such as the
 * percentage, float, background, decoration and misc flags and the 3-bit page-break slots.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/**
 * CSSAttribs are a placeholder for all inherited and non-inherited attributes from style sheets
 */
class CSSAttribs {

    /**
     * Sentinel for an unset value; it is the initial value of top, bottom, left, right, width and
     * height.
     */
    final static int AUTO = -123456;

    /**
     * Percentage flags: Used by ICE to know how to calc percentages
     * Must be available in layout func of CSSBox to avoid asking parents
     */
    final static int PERCENTAGE_BACKGROUND_POSITION_X = 0x00000001;
    final static int PERCENTAGE_BACKGROUND_POSITION_Y = 0x00000002;
    final static int PERCENTAGE_BOTTOM = 0x00000004;
    final static int PERCENTAGE_HEIGHT = 0x00000008;
    final static int PERCENTAGE_LEFT = 0x00000010;
    final static int PERCENTAGE_MARGIN_TOP = 0x00000020;
    final static int PERCENTAGE_MARGIN_BOTTOM = 0x00000040;
    final static int PERCENTAGE_MARGIN_LEFT = 0x00000080;
    final static int PERCENTAGE_MARGIN_RIGHT = 0x00000100;
    final static int PERCENTAGE_MAX_HEIGHT = 0x00000200;
    final static int PERCENTAGE_MAX_WIDTH = 0x00000400;
    final static int PERCENTAGE_MIN_HEIGHT = 0x00000800;
    final static int PERCENTAGE_MIN_WIDTH = 0x00001000;
    final static int PERCENTAGE_PADDING_TOP = 0x00002000;
    final static int PERCENTAGE_PADDING_BOTTOM = 0x00004000;
    final static int PERCENTAGE_PADDING_LEFT = 0x00008000;
    final static int PERCENTAGE_PADDING_RIGHT = 0x00010000;
    final static int PERCENTAGE_RIGHT = 0x00020000;
    final static int PERCENTAGE_TEXT_INDENT = 0x00040000;
    final static int PERCENTAGE_TOP = 0x00080000;
    final static int PERCENTAGE_WIDTH = 0x00100000;
    final static int PERCENTAGE_LINE_HEIGHT = 0x00200000;

    /**
     * is-floating flags
     */
    final static byte FLOATS_NONE  = 0;
    /**
     * LEFT and RIGHT are the values 1 and 2, while the clear flags are the separate bits 4 and 8,
     * so one byte can hold a float side and clear bits together.
     */
    final static byte FLOATS_LEFT  = 1;
    final static byte FLOATS_RIGHT = 2;
    final static byte FLOATS_CLEAR_LEFT = 4;
    final static byte FLOATS_CLEAR_RIGHT = 8;

    /**
     * Type flags used for background
     */
    final static byte BACKGROUND_NOREPEAT_X = 1;
    final static byte BACKGROUND_NOREPEAT_Y = 2;
    final static byte BACKGROUND_FIXED      = 4;
    final static byte BACKGROUND_PRETILED   = 8;

    /**
     * Text decoration flags
     */
    final static byte DECORATION_NONE         = 0;
    final static byte DECORATION_UNDERLINE    = 1;
    final static byte DECORATION_LINE_THROUGH = 2;
    final static byte DECORATION_OVERLINE     = 4;

    /**
     * Misc. flags
     */
    final static byte MISC_VISIBILITY = 1;
    final static byte MISC_OUTLINE    = 2;

    /**
     * Root style: every field keeps its initializer default, and only the font size comes from the
     * size table.
     */
    CSSAttribs(int size){
        font_size = FontCache.getFontSizeAbs(3, size); // get medium
    }

    CSSAttribs(CSSAttribs parent) {
        // Field initializers have already run, so a null parent leaves every field at its default,
        // with a font size of 12.
        if (parent == null) return;
        z_index = parent.z_index;
        color = parent.color;
        font_family = parent.font_family;
        font_style  = parent.font_style;
        font_size   = parent.font_size;
        // text_decoration starts as none, so OR-ing in the parent's bits copies them.
        text_decoration |= parent.text_decoration;
        text_align  = parent.text_align;
        text_indent = parent.text_indent;
        line_height = parent.line_height;
        // Of the percentage bits, only the line-height bit is inherited, matching the line_height
        // value copied with it.
        percentage_flag |= (parent.percentage_flag&PERCENTAGE_LINE_HEIGHT);
        // Visibility stays on from the field default, while the outline bit comes from the parent.
        misc |= (parent.misc&MISC_OUTLINE);
        outline_width = parent.outline_width;
        outline_color = parent.outline_color;
        outline_style = parent.outline_style;
    }

    /** used by layout engine for transparent backgrounds */
    static final Color COLOR_TRANSPARENT = new Color(0,0,0);

    /**
     * One bit per PERCENTAGE_ constant, combined with |.
     */
    int percentage_flag;
    int display;
    int position = 124;


    // margins, positions, padding and border
    int top	  = CSSAttribs.AUTO;
    int bottom  = CSSAttribs.AUTO;
    int left	  = CSSAttribs.AUTO;
    int right	  = CSSAttribs.AUTO;

	// if and how we should do floats
    byte do_floats;

    // margins, edge sizes
    int border_top_width, border_bottom_width, border_left_width, border_right_width;
    Color border_top_color, border_bottom_color, border_left_color, border_right_color;
    int border_top_style    = 8, border_bottom_style = 8;
    int border_left_style   = 8, border_right_style  = 8;
    int margin_top, margin_bottom, margin_left, margin_right;
    int padding_top, padding_bottom, padding_left, padding_right;

    // background attributes
    Color  background_color;
    Object background_image;
    byte   background_params;

    int text_align = 15;
    int vertical_align_type = 140;
    int line_height;

    int width   = CSSAttribs.AUTO;
    int height  = CSSAttribs.AUTO;

    // table border stuff
    int border_spacing_x = 3;
    int border_spacing_y = 3;

    int cursor = -1;	// the default cursor is usually what the laf sais

    Color color = Color.black;		// text color
    short text_indent;            	// text indent

    int z_index;

    byte text_decoration = DECORATION_NONE; // none, underline, line-through, overline

    // outline
    int outline_width;
    Color outline_color;
    short outline_style = 8; // none, dotted, dashed, solid, double, groove, ridge, inset, outset

    byte misc = MISC_VISIBILITY;

    // xhtml box flags
    final static int PAGE_BREAK_AUTO    = 0;
    final static int PAGE_BREAK_ALWAYS  = 1;
    final static int PAGE_BREAK_AVOID   = 2;
    final static int PAGE_BREAK_LEFT    = 3;
    final static int PAGE_BREAK_RIGHT   = 4;
    // positions of above flags in field "page_break"
    final static int PAGE_BREAK_BEFORE  = 0;
    final static int PAGE_BREAK_AFTER   = 1;
    final static int PAGE_BREAK_INSIDE  = 2;

    int page_break;

    void setPageBreak (int where, int type) {
        // Each slot is 3 bits wide. For example, setPageBreak(PAGE_BREAK_AFTER, PAGE_BREAK_AVOID)
        // clears the mask 0x38 and ORs in 2<<3 = 0x10, so getPageBreak(1) then returns (0x10>>3)&7
        // = 2.
        int mask = 0x7 << (where*3);
        page_break &= ~mask;
        page_break |= (type << (where*3));
    }

    int getPageBreak (int where) {
        return (page_break >> (where*3)) & 0x7;
    }

    // font flags
    final static int FONT_BOLD   = 1;
    final static int FONT_ITALIC = 2;

    int font_family = FontCache.defaultFontFamily;
    int font_size = 12;
    int font_style = 0;

    private Font font;
    private FontMetrics fm;
    int[] charWidth;

	/**
	 * Drops the cached font, metrics and width table, so the next getFont rebuilds them from the
	 * current font fields.
	 */
	synchronized void invalidateFont(){
        font = null;
        fm = null;
        charWidth = null;
	}

    Font getFont(){
        if(font == null){
            fm = FontCache.getFontMetrics(this);
            font = fm.getFont();
            charWidth = fm.getWidths();
            // A zero width for 'a' is taken as an unfilled table, so the first 256 characters are
            // measured one by one with stringWidth instead.
            if(charWidth['a'] == 0){
                for(int i=0; i<256; i++){
                    charWidth[i] = fm.stringWidth(String.valueOf((char)i));
                }
            }
        }
        return font;
    }

    FontMetrics getFontMetrics(){
        // Loading the font also fills fm, so the metrics are built before they are returned.
        if(font == null) getFont();
        return fm;
    }

	public void finalize () {
        // Only a pretiled background image is flushed, releasing its image data; other images are
        // left as they are.
        if ((background_image != null) &&
            (background_image instanceof Image) &&
            ((background_params & CSSAttribs.BACKGROUND_PRETILED) != 0)){

            ((Image)background_image).flush();
        }
    }
}
