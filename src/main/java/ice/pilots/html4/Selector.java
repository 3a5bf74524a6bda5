/*
 * Holds a compound selector as simple selectors from left to right, with combinators[i] joining
 * part i to part i+1. match tests the rightmost part against the element, then
 * matchSimpleSelector_r walks leftward, stepping to the parent, the previous element sibling or
 * any ancestor as each combinator says. pseudo ORs together the state bits of all parts.
 */
package ice.pilots.html4;

import java.util.Vector;

class Selector
{
    byte pseudo;
    int weight;

    /**
     * Matching assumes one fewer combinator than simple selectors, so only the first part is added
     * with the one-argument overload.
     */
    Vector simpleSelectors = new Vector();
    /**
     * Fixed capacity: adding a 33rd combinator raises ArrayIndexOutOfBoundsException.
     */
    private char[] combinators = new char[32];
    private int numCombinators;

    void addSimpleSelector(SimpleSelector s)
    {
        pseudo |= s.pseudo;
        simpleSelectors.addElement(s);
    }

    void addSimpleSelector(char comb, SimpleSelector s)
    {
        pseudo |= s.pseudo;
        combinators[numCombinators++] = comb;
        simpleSelectors.addElement(s);
    }

    /**
     * Adds each part's specificity onto the current weight rather than resetting it, so a second
     * call doubles the value.
     */
    int computeWeight()
    {
        for (int pos = 0; pos < simpleSelectors.size(); pos++)
        {
            SimpleSelector s = (SimpleSelector) simpleSelectors.elementAt(pos);
            weight += s.computeWeight();
        }
        return weight;
    }

    boolean match(DElement el)
    {
        int last = simpleSelectors.size() - 1;
        SimpleSelector s = (SimpleSelector) simpleSelectors.elementAt(last);
        if (!s.match(el))
            return false;

        if (last == 0)
            return true;

        return matchSimpleSelector_r(el, last - 1);
    }

    /**
     * pos indexes both the simple selector and the combinator that joins it to the selector on its
     * right.
     */
    private final boolean matchSimpleSelector_r(DElement el, int pos)
    {
        char comb = combinators[pos];
        SimpleSelector s = (SimpleSelector) simpleSelectors.elementAt(pos);

        if (comb == '>')
        {
            DNode p = el.getParentNodeImpl();
            if (!(p instanceof DElement))
                return false;    // fail
            el = (DElement) p;

            if (!s.match(el))
                return false;    // fail
        }
        else if (comb == '+')
        {
            // Find previous element's sibling
            DNode p = el.getPreviousSiblingImpl();
            while ((p != null) && !(p instanceof DElement))
                p = p.getPreviousSiblingImpl();

            if (p == null)
                return false;    // fail

            el = (DElement) p;
            // Check whether it matches s
            if (!s.match(el))
                return false;    // fail
        }
        else if (comb == ' ')
        {
            // Any ancestor may match
            for (DNode pn = el.getParentNodeImpl(); pn != null; pn = pn.getParentNodeImpl())
            {
                if (!(pn instanceof DElement))
                {
                    return false;    // fail
                }
                el = (DElement) pn;

                if (s.match(el))
                {
                    if (pos == 0)
                    {
                        return true;// success
                    }
                    if (matchSimpleSelector_r(el, pos - 1))
                    {
                        return true;// success
                    }
                }
            }
            return false;    // fail
        }

        // For '>' and '+', el now points at the matched node, which becomes the reference for the
        // next combinator.
        if (pos == 0)
        {
            return true;// success
        }
        return matchSimpleSelector_r(el, pos - 1);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        int num = simpleSelectors.size();
        for (int i = 0; i < num; i++)
        {
            SimpleSelector s = (SimpleSelector) simpleSelectors.elementAt(i);
            buf.append(s.toString());

            if (i < num - 1)
            {
                // Combinators print with no padding, e.g. "div>p", "h1+p" or "div p".
                buf.append(combinators[i]);
            }
        }
        return buf.toString();
    }
}
