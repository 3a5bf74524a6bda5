/*
 * Holds the CSS rules of one sheet, or of one rule within it, in a growable array. insertRule
 * parses the rule text into a temporary sheet and moves the resulting rules in, taking them over
 * as its own. insertRule and deleteRule call styleSheet.mutate after a change, while addRule,
 * which only appends, does not.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

public class DRuleList implements CSSRuleList {

    /**
     * The capacity starts at 16 and doubles in addRule whenever the array is full.
     */
    private int maxRules = 16;
    private int numRules = 0;
    private DCSSRule[] rules = new DCSSRule[maxRules];

    /** The sheet these rules belong to, and the media rule that holds them, if any. */
    private DStyleSheet styleSheet;
    private DCSSRule parentRule;

    DRuleList(DStyleSheet styleSheet, DCSSRule parentRule) {
        this.styleSheet = styleSheet;
        this.parentRule = parentRule;
    }

    public int getLength() {
        return numRules;
    }

    public CSSRule item(int i) {
        if (i < 0 || i >= numRules) return null;
        return rules[i];
    }

    /**
     * The rule text is parsed into a sheet of its own, whose rules (one for each selector of a
     * group) then move into this list from index on.
     */
    public int insertRule(String rule, int index) {
        // An index equal to numRules is allowed and appends at the end.
        if (index < 0 || index > numRules) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        }
        DStyleSheet parsed = DOM.getInstance().createDStyleSheet(styleSheet.defaultNamespace, null, styleSheet, null);
        try {
            // An IOException is ignored. If the text yields no rules, nothing is inserted, but the
            // index is still returned.
            new CSSBuilder().build(parsed, new StringReader(rule), null);
        } catch (IOException e) {
        }
        DRuleList list = (DRuleList) parsed.getCssRules();
        for (int i = 0; i < list.numRules; i++) {
            DCSSRule r = list.rules[i];
            // The parsed rules are moved so they belong to this sheet and its parent rule instead
            // of the temporary sheet.
            r.parentStyleSheet = styleSheet;
            r.parentRule = parentRule;
            addRule(r);
            // addRule first appends r at the end, then the tail is shifted right over that slot.
            // For example, with [a,b,c] and index 1, the list becomes [a,b,c,x], then [a,b,b,c],
            // and finally [a,x,b,c].
            System.arraycopy(rules, index + i, rules, index + i + 1, numRules - 1 - index - i);
            rules[index + i] = r;
        }
        styleSheet.mutate();
        return index;
    }

    public void deleteRule(int index) {
        // Unlike insertRule, an out-of-range index is silently ignored here.
        if (index < 0 || index >= numRules) return;
        for (int i = index; i < numRules - 1; i++) {
            rules[i] = rules[i + 1];
        }
        // The vacated last slot is cleared so the array does not keep the removed rule.
        rules[numRules - 1] = null;
        numRules--;
        styleSheet.mutate();
    }

    void addRule(DCSSRule rule) {
        if (numRules == maxRules) {
            maxRules *= 2;
            DCSSRule[] nrules = new DCSSRule[maxRules];
            System.arraycopy(rules, 0, nrules, 0, numRules);
            rules = nrules;
        }
        rules[numRules++] = rule;
    }

    String getCssText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numRules; i++) {
            // The rule texts are joined with no separator between them.
            sb.append(rules[i].getCssText());
        }
        return sb.toString();
    }

}
