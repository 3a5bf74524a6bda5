/*
 * Represents a CSS style sheet that owns a media list and a rule list, both created in the
 * constructor. insertRule, deleteRule, getCssRules and getRules all go to the same DRuleList. The
 * owner is a node, a parent sheet or an owner rule, and mutate goes to the first of these that is
 * set, so the change reaches the owning document's mutation counter.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements org.w3c.dom.stylesheets.StyleSheet,CSSStyleSheet
{
    /**
     * setDisabled calls mutate, so a change of this flag is signalled like any other change.
     */
    private boolean disabled = false;
    private DNode ownerNode;
    private DStyleSheet parentStyleSheet;
    private DCSSRule ownerRule;
    private String href;
    private String title;

    /**
     * Starts empty.
     */
    DMediaList mediaList;
    private DRuleList ruleList;

    // ----------------------------

    int defaultNamespace;

    protected DStyleSheet(int defaultNamespace,
    DNode ownerNode,
    DStyleSheet parentStyleSheet,
    DCSSRule ownerRule)
    {
        this.defaultNamespace=defaultNamespace;
        this.ownerNode=ownerNode;
        this.parentStyleSheet=parentStyleSheet;
        this.ownerRule=ownerRule;

        this.mediaList=new DMediaList();
        // The rule list is given this sheet as its parent and null as its second argument.
        this.ruleList=new DRuleList(this,null);
    }

    public String getType()
    {
        return "text/css";
    }

    public boolean getDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
		mutate();
    }

    public Node getOwnerNode()
    {
        return ownerNode;		
    }

    public StyleSheet getParentStyleSheet()
    {
        return parentStyleSheet;		
    }

    public String getHref()
    {
        return href;
    }

    void setHref(String href)
    {
        this.href=href;
    }

    public String getTitle()
    {
        return title;
    }

    void setTitle(String title)
    {
        this.title=title;
    }

    public MediaList getMedia()
    {
        return mediaList;
    }

    // ------ CSSStyleSheet

    public CSSRule getOwnerRule()
    {
        return ownerRule;
    }

    public CSSRuleList getCssRules()
    {
        return ruleList;
    }

    public int insertRule(String rule,int index)
    {
        return ruleList.insertRule(rule,index);
    }

    public void deleteRule(int index)
    {
        ruleList.deleteRule(index);
    }

    /**
     * Returns the same list object as getCssRules.
     */
    public CSSRuleList getRules()
    {
        return ruleList;
    }
	
	/**
	 * ownerNode is checked first, then the parent sheet, then the owner rule; with none of them
	 * set, nothing is signalled.
	 */
	final void mutate() {
		if (ownerNode!=null) {
			ownerNode.getOwnerDocumentImpl().mutation++;
		} else if (parentStyleSheet!=null) {
			parentStyleSheet.mutate();
		} else if (ownerRule!=null) {
			ownerRule.mutate();
		}
	}
}
