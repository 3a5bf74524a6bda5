package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * Maps font family names to installed fonts, computes font sizes and
 * caches font metrics keyed by family, style and size.
 */

class FontCache {
  static int minFontSize = 4;
  private static int baseFontSize = 10;
  private static final int[]
      fontMuls = {256, 307, 369, 442, 531, 637, 764};
  private static Hashtable
      fms = new Hashtable();
  private static String[] allFonts;
  private static final String[]
      fontmap = {"monospace", "Monospaced", "sansserif", "SansSerif",
                 "sans-serif", "SansSerif", "helvetica", "SansSerif",
                 "arial", "SansSerif"};
  static float DPI = 120f;
  static int defaultFontFamily;
  static boolean initialized;

  static void init() {
    if (initialized) return;
    Toolkit tk = Toolkit.getDefaultToolkit();
    DPI = tk.getScreenResolution();
    allFonts = tk.getFontList();
    initialized = true;
    // Set after initialized is true, because getFontFamilyId calls init while it is false.
    defaultFontFamily = getFontFamilyId("SansSerif");
  }

  static float getScreenResolution() {
    if (!initialized) {
      init();
    }
    return DPI;
  }

  static int getFontFamilyId(String fam) {
    if (!initialized) {
      init();
    }
    String afam = fam.toLowerCase();
    String name = null;
    // Entries are name/replacement pairs matched as substrings in order; unmatched names become
    // Serif.
    for (int i = 0; i < fontmap.length; i += 2) {
      if (afam.indexOf(fontmap[i]) >= 0) {
        name = fontmap[i+1];
        break;
      }
    }
    if (name == null) {
      name = "Serif";
    }
        // Result is an index into allFonts, 0 when the name is not installed; getFontMetrics
        // indexes allFonts with it.
        for (int i=0; i<allFonts.length; i++)
            if (allFonts[i].equals(name))
                return i;
        return 0;
    }

    static FontMetrics getFontMetrics(CSSAttribs arg) {
        if (!initialized)
            init();
        // Key packs family from bit 18, style in bits 16-17 and size below; sizes of 65536 or more
        // would collide. Family 2, style 1, size 12 gives 524288 + 65536 + 12 = 589836.
        Integer hc = new Integer(
      (arg.font_family << 18) + (arg.font_style << 16) + arg.font_size
    );
        FontMetrics fm = (FontMetrics)fms.get(hc);
        if (fm != null)
            return fm;
        Font fnt = new Font(allFonts[arg.font_family], arg.font_style, arg.font_size);
        fm = Toolkit.getDefaultToolkit().getFontMetrics(fnt);
        fms.put(hc, fm);
        return fm;
    }

    static void clear() {
        fms.clear();
    }

    /**
     * Sets the base font size used by getFontSizeAbs.
     */
    static void setBaseFontSize(int pix) {
        baseFontSize = pix;
    }

    /**
     * Sets the lower bound applied to computed font sizes.
     */
    static void setMinFontSize(int pix) {
        minFontSize = pix;
  }

  /**
   * Transforms a 0..6 font size index to an absolute text size based on the base font size.
   * @param font_size index, clamped to 0..6
   * @param scale scaling factor in 1/256 units
   * @return absolute font size
   */
  static int getFontSizeAbs(int font_size, int scale) {
    if (!initialized) {
      init();
    }
    if (font_size < 0) {
      font_size = 0;
    } else if (font_size > 6) {
      font_size = 6;
    }
    // Multipliers are in 1/256 units, about 1.2 per step; base 10 at index 3 gives 10*442>>8 = 17.
    // The minimum is applied only when scale is not 256.
    int size = (baseFontSize * fontMuls[font_size]) >> 8;
    if (scale != 256) {
      size = (size*scale) >> 8;
      if (size < minFontSize) {
        size = minFontSize;
      }
    }
    return size;
  }

  /**
   * Transforms a relative font size to an absolute one. Each step scales the
   * size by 307/256, downwards for negative steps.
   * @param fs number of relative steps
   * @param size size to scale
   * @return scaled size, not below the minimum font size
   */
  static int getFontSizeRel(int fs, int size) {
    if (!initialized) {
      init();
    }
    if (fs == 0) {
      return size;
    }
    if (fs < 0) {
      for (; fs < 0; fs++) {
        // Integer steps truncate, so shrinking then growing need not restore the size: 12 shrinks
        // to 3072/307 = 10, and 10 grows back only to 3070>>8 = 11.
        size = size*256/307;
      }
    } else if (fs > 0) {
      for (; fs > 0; fs--) {
        size = (size*307)>>8;
      }
    }
    if (size < minFontSize) {
      size = minFontSize;
    }
    return size;
  }
}
