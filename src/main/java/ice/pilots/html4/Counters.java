package ice.pilots.html4;

import java.util.Vector;

/**
 * For CSS2 generated content, things like:
 *
 * h3        {
 *	counter-reset: chapter 0}
 * h3:before {
 *      counter-increment: chapter;
 *      content: "Chapter " counter(chapter) ". "
 *	}
 * h2 + p:before {
 *      counter-increment: chapter 0;
 *	content: counter(chapter) "." counter(section)" "}
 *
 */
class Counters {

    /**
     * Parallel arrays hold the counter stack: names[i] pairs with values[i], only the first num
     * entries are live, and capacity doubles when full.
     */
    private int num, maxNum = 8;
    private int[] values = new int[maxNum];
    private String[] names = new String[maxNum];

    void clear()   {
        num = 0;
    }

    /**
     *  pairs of string name, integer value
     */
    void resetCounters(Vector pairs)   {
        // pairs must alternate name and Integer, so an odd size throws on the last elementAt; each
        // pair is pushed on top, outermost first.
        for (int x = 0; x < pairs.size(); x += 2)     {
            String s = (String)pairs.elementAt(x);
            Integer vi = (Integer)pairs.elementAt(x + 1);

            if (num == maxNum)
                grow();

            names[num] = s;
            values[num] = vi.intValue();
            num++;
        }
    }

    void removeCounters(Vector pairs)   {
        // Pops one entry per name/value pair, so the pairs given to resetCounters must be passed
        // here for the stack to unwind correctly.
        num -= (pairs.size() >> 1);
    }

    /**
     *  pairs of string name, integer value
     */
    void incCounters(Vector pairs)   {
        for (int x = 0; x < pairs.size(); x += 2)     {
            String s = (String)pairs.elementAt(x);
            Integer vi = (Integer)pairs.elementAt(x + 1);

            // look for existing
            int y = num - 1;
            for (; y >= 0; y--)    {
                // Searches from the top so the innermost counter with this name is incremented;
                // the first match wins.
                if (names[y].equals(s))     {
                    values[y] += vi.intValue();
                    break;
                }
            }

            // An increment of an unknown counter creates it at the bottom of the stack, index 0,
            // so any later reset of the same name sits above and shadows it.
            if (y < 0)    { // not found, add
                if (num == maxNum)
                    grow();

                System.arraycopy(names, 0, names, 1, num);
                System.arraycopy(values, 0, values, 1, num);
                num++;

                names[0] = s;
                // The new entry starts at the increment itself, e.g. "chapter 2" on an unknown
                // counter yields 2.
                values[0] = vi;
            }
        }
    }

    /**
     * With all set, joins every value of the named counter with the separator;
     * otherwise returns the innermost value. Values are written in the list style type.
     */
    String getCounterValue(String name, boolean all, String separator, int type)   {
        String value = "";

        if (all)     {
            // Walks bottom to top, so values come out outermost first, e.g. 1.3.2 for three nested
            // counters.
            for (int y = 0; y < num; y++)     {
                if (names[y].equals(name))    {
                    // The separator goes between matches only, never after the last one.
                    if (value.length() > 0)
                        value = value + separator;
                    value = value + CSSMatcher.formatNumber(values[y], type);
                }
            }

        } else     {
            for (int y = num - 1; y >= 0; y--)     {
                if (names[y].equals(name))    {
                    value = CSSMatcher.formatNumber(values[y], type);
                    break;
                }
            }
        }

        return value;

    }

    /**
     * Copies only the first num live entries; slots above num are never read.
     */
    private final void grow()   {
        maxNum *= 2;
        String[] names2 = new String[maxNum];
        int[] values2 = new int[maxNum];
        System.arraycopy(names, 0, names2, 0, num);
        System.arraycopy(values, 0, values2, 0, num);
        names = names2;
        values = values2;
    }
}
