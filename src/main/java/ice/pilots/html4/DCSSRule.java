package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

/**
 * One class stands for every CSS rule kind, with the type deciding which fields hold data. setType
 * clears all fields and allocates a media list for import and media rules plus a child rule list
 * for media rules; selector, declaration and import data are filled in later by setStyleRule and
 * setImportRule. Rules in a list are chained by next, and mutate reports a change up to the owning
 * style sheet.
 */
public class DCSSRule
    implements CSSRule,
               CSSStyleRule, CSSCharsetRule, CSSImportRule,
               CSSMediaRule, CSSFontFaceRule, CSSPageRule
{
    DCSSRule next; // next rule in the containing list
    private short type;

    // common for all rules
    DStyleSheet parentStyleSheet;
    DCSSRule parentRule;

    // ImportRule, MediaRule
    DMediaList mediaList;
    DRuleList ruleList;

    // StyleRule.
    Selector sel;
    DStyleDeclaration decl;

    // CharsetRule
    String encoding;

    // ImportRule
    String href;
    DStyleSheet importedStyleSheet;

    DCSSRule(short type, DStyleSheet parentStyleSheet, DCSSRule parentRule)
        {
        this.parentStyleSheet = parentStyleSheet;
        // The parents are assigned before setType because a media rule's DRuleList is built from
        // parentStyleSheet.
        this.parentRule = parentRule;

        setType(type);
        }

    private void setType(short newType)
        {
        // Every type-specific field is cleared first so none survives from an earlier type.
        mediaList = null;
        ruleList = null;
        sel = null;
        decl = null;
        encoding = null;
        href = null;
        importedStyleSheet = null;

        type = newType;

        // Only import and media rules get lists here; other types keep null until their setter is
        // called.
        switch (type)
            {
            case CSSRule.IMPORT_RULE:
                mediaList = new DMediaList();
                break;

            case CSSRule.MEDIA_RULE:
                mediaList = new DMediaList();
                ruleList = new DRuleList(parentStyleSheet, this);
                break;
            }
        }

    public short getType()
        {
        return type;
        }

    public String getCssText()
        {
        switch (type)
            {
            case CSSRule.STYLE_RULE:
                // Selector text, declaration text in braces and a trailing space, e.g. "h1 {color:
                // red} ".
                return (sel.toString() + " {" + decl.getCssText() + "} ");

            case CSSRule.MEDIA_RULE:
                return ("@media " +
                        mediaList.getCssText() + " {" +
                        ruleList.getCssText() + "} ");

            // For href a.css and media screen this gives @import "a.css" screen;
            case CSSRule.IMPORT_RULE:
                return ("@import \"" + href + "\" " +
                        mediaList.getCssText() + ";");

            case CSSRule.CHARSET_RULE:
                return (null);

            case CSSRule.FONT_FACE_RULE:
                return (null);
            }

        return (null);
        }

    public void setCssText(String value)
        {
        // Not implemented.
        }

    public CSSStyleSheet getParentStyleSheet()
        {
        return (parentStyleSheet);
        }

    public CSSRule getParentRule()
        {
        return (parentRule);
        }

    public String getSelectorText()
        {
        // sel is set only by setStyleRule, so other rule types throw NullPointerException here.
        return (sel.toString());
        }

    public void setSelectorText(String value)
        {
        // Not implemented
        }

    public CSSStyleDeclaration getStyle()
        {
        return (decl);
        }

    void setStyleRule(Selector selector, DStyleDeclaration declaration)
        {
        sel = selector;
        decl = declaration;
        }

    public MediaList getMedia()
        {
        return (mediaList);
        }

    public CSSRuleList getCssRules()
        {
        return (ruleList);
        }

    public int insertRule(String rule, int index)
        {
        // ruleList exists only for media rules, so this and deleteRule need a media rule.
        return (ruleList.insertRule(rule, index));
        }

    public void deleteRule(int index)
        {
        ruleList.deleteRule(index);
        }

    public String getHref()
        {
        return (href);
        }

    public CSSStyleSheet getStyleSheet()
        {
        return (importedStyleSheet);
        }

    void setImportRule(DStyleSheet styleSheet, String importHref)
       {
       importedStyleSheet = styleSheet;
       href = importHref;
       }
    public String getEncoding()
        {
        return (encoding);
        }

    public void setEncoding(String value)
        {
        encoding = value;
        }

    public String toString()
       {
       return "CssStyleRule";
       }

    final void mutate()
        {
        // A change goes to the style sheet when there is one, otherwise to the parent rule, which
        // forwards it the same way.
        if (parentStyleSheet != null)
            parentStyleSheet.mutate();
        else if (parentRule != null)
            parentRule.mutate();
        }

}
