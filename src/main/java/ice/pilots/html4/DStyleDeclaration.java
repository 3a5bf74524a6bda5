/*
 * Keeps a CSS declaration block as a singly linked list of CSSDecl nodes that starts at firstDecl,
 * with num holding the node count so getLength and item need no recount. setCssText parses text
 * through CSSLex into a new list. setProperty parses one name and value through CSSLookup, then
 * appends a new node or updates the matching one in place. Values the parser rejects go into
 * valueCache, keyed by property name, and getDynamicValue checks that cache before the list.
 * Changes through setCssText, removeProperty and setProperty end in mutate, unless the view
 * reports that it applied the style change itself.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;

import java.util.Hashtable;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

public class DStyleDeclaration implements CSSStyleDeclaration,DynamicObject
{
    /**
     * Head of the declaration list, linked through CSSDecl.next; null when the block has no
     * declarations.
     */
    CSSDecl firstDecl;

    /**
     * Set for an element's inline style; mutate prefers it over parentRule when it is non-null.
     */
    private DElement element;
    private DCSSRule parentRule;

    /**
     * Node count of the list, kept in step by setFirstDecl, appendOrReplaceDecl and
     * removeProperty.
     */
    private int num;
    /**
     * Created lazily on the first value the parser rejects; maps the property name, exactly as
     * given, to the raw value string.
     */
    private Hashtable valueCache;

    protected DStyleDeclaration(DCSSRule parentRule,DElement element)
    {
        this.parentRule=parentRule;
        this.element=element;
    }

    /**
     * Writes each declaration as "name: value; " in list order, so a non-empty result ends in "; "
     * and an empty list gives "".
     */
    public String getCssText()
    {
        StringBuffer s=new StringBuffer();
        CSSDecl decl=firstDecl;
        while (decl!=null) {
            s.append(CSSLookup.getPropName(decl.id));
            s.append(": ");
            s.append(decl.toString());
            s.append("; ");
            decl=decl.next;
        }
        return s.toString();
    }

    /**
     * The declarations parsed from cssText replace the whole list.
     */
    public void setCssText(String cssText)
    {
        CSSInlineBuilder lcb=new CSSInlineBuilder();
        CSSLex lex=new CSSLex();
        lex.setLexCallback(lcb);
        lex.parseInlineDeclaration(cssText);
        // setFirstDecl recounts num from the new chain before the change is signalled.
        setFirstDecl(lcb.getDeclarations());
        mutate();
    }

    public String getPropertyValue(String propertyName)
    {
        // Returns null both for an unknown property name and for a known one that is not declared;
        // valueCache is not consulted here.
        CSSDecl decl=getCSSDeclFromPropName(propertyName);
        if (decl==null) return null;
        return decl.toString();
    }

    public CSSValue getPropertyCSSValue(String propertyName)
    {
        return null;
    }

    // --------- helper method ---------------------------------------------

    private CSSDecl getCSSDeclFromPropName(String propName)
    {
        char[] chars=propName.toCharArray();
        int id=CSSLookup.getPropNameId(chars,0,chars.length);
        if (id<0) return null;

        CSSDecl decl=firstDecl;
        while (decl!=null) {
            if (decl.id==id) return decl;
            decl=decl.next;
        }
        return null;
    }

    protected Object[] getCSSDeclFields(String propName)
    {
        // Returns null when the property is not declared.
        CSSDecl decl=getCSSDeclFromPropName(propName);
        if (decl!=null) {
            // text, type and value of the declaration
            Object[] f=new Object[3];
            f[0]=decl.toString();
            f[1]=new Integer(decl.type);
            f[2]=decl.value;
            return f;
        }
        return null;
    }

    /**
     * The property must already be declared, because the lookup result is used directly. Type and
     * value are overwritten in place, with no mutate call and no change to valueCache.
     */
    protected void updateCSSDecl(String propName,Object val,int type)
    {
        CSSDecl decl=getCSSDeclFromPropName(propName);
        decl.value = val;
        decl.type = type;
    }

    // ---------------------------------------------------------------------

    public String removeProperty(String propertyName)
    {
        // The cache entry is dropped first, so a property held only in the cache is also cleared.
        // The result is the given name when a node was unlinked, and "" otherwise.
        if (valueCache!=null) valueCache.remove(propertyName);
        if (firstDecl==null) return "";
        char[] chars=propertyName.toCharArray();
        int id=CSSLookup.getPropNameId(chars,0,chars.length);
        if (id<0) return "";
        CSSDecl decl=firstDecl;
        // The head needs its own case because there is no previous node whose next link could be
        // changed.
        if (decl.id==id) {
            firstDecl=decl.next;
            decl.next=null;
            num--;
            mutate();
            return propertyName;
        }
        // The walk stays one node behind the match, so the match can be unlinked by relinking
        // decl.next. Its own next is cleared to detach it.
        while (decl.next!=null) {
            if (decl.next.id==id) {
                CSSDecl found=decl.next;
                decl.next=found.next;
                found.next=null;
                num--;
                mutate();
                return propertyName;
            }
            decl=decl.next;
        }
        return "";
    }

    public String getPropertyPriority(String propertyName)
    {
        return "";
    }

    public void setProperty(String propertyName,String value,String priority)
    {
        // A null or empty value acts as removal; priority is ignored throughout.
        if (value==null || value.length()==0) {
            removeProperty(propertyName);
            return;
        }
        int chars_pn_len=propertyName.length();
        int chars_val_len=value.length();
        // The name and the value share one buffer. For "color" and "red" the buffer holds
        // "colorred", and the call passes 0 and 5 for the name and 5 and 3 for the value.
        char[] chars=new char[chars_pn_len+chars_val_len];
        propertyName.getChars(0,chars_pn_len,chars,0);
        value.getChars(0,chars_val_len,chars,chars_pn_len);
        CSSDecl decl=CSSLookup.parseDeclaration(chars,0,chars_pn_len,chars_pn_len,chars.length-chars_pn_len);
        if (decl!=null) {
            // The stale raw value goes first so that getDynamicValue falls through to the parsed
            // declaration.
            if (valueCache!=null) valueCache.remove(propertyName);
            appendOrReplaceDecl(decl);
            if (element!=null) {
                TheView theView=(TheView)element.doc.getDefaultView();
                if (theView!=null) {
                    // When the view applies the change itself, mutate is skipped.
                    if (theView.changeStyle(element,decl)) {
                        // The view handled the change, so
                        // we return from this method
                        return;
                    }
                }
            }
            mutate();
        } else {
            // declarations the parser can not handle are stored in a
            // value cache, and retrieved via dynamic value requests.
            if (valueCache==null) valueCache=new Hashtable();
            valueCache.put(propertyName,value);
        }
    }

    public int getLength()
    {
        return num;
    }

    /**
     * Walks index links from the head; the range check against num keeps the walk inside the list.
     */
    public String item(int index)
    {
        if (index<0 || index>=num) return null;
        CSSDecl decl=firstDecl;
        while (index>0) {
            decl=decl.next;
            index--;
        }
        return CSSLookup.getPropName(decl.id);
    }

    // ---- end of CSSStyleDeclaration

    public CSSRule getParentRule()
    {
        return parentRule;
    }

    /**
     * Replaces the head and recounts num by walking the given chain, which may be of any length or
     * null.
     */
    void setFirstDecl(CSSDecl decl)
    {
        this.firstDecl=decl;
        num=0;
        while (decl!=null) {
            num++;
            decl=decl.next;
        }
    }

    /**
     * A node with the same id takes over the new type and value, and the new node is dropped, so
     * position and count stay the same. Otherwise the new chain is linked after the tail, and
     * every node in it is added to num.
     */
    private void appendOrReplaceDecl(CSSDecl decl)
    {
        if (firstDecl!=null) {
            CSSDecl d=firstDecl;
            // walk the decl-list and find the appropriate element
            while (d!=null) {
                if (d.id==decl.id) {
                    d.type=decl.type;
                    d.value=decl.value;
                    return;
                }
                if (d.next==null) {
                    break;
                }
                d=d.next;
            }
            d.next=decl;
        } else {
            firstDecl=decl;
        }
        while (decl!=null) {
            num++;
            decl=decl.next;
        }
    }

    // DynamicObject implementation

    public boolean hasDynamicValue(String id,Object clientData)
    {
        return false;
    }

    /**
     * The cache is checked with the id as given, before conversion. The loop turns capitals into
     * "-" plus lowercase: "fontSize" becomes "font-size", and "pixelTop" becomes "top" because a
     * leading "pixel-" is cut. The i++ steps past the inserted dash.
     */
    public Object getDynamicValue(String id,Object clientData)
    {
        if (valueCache!=null) {
            Object val=valueCache.get(id);
            if (val!=null) return val;
        }
        // Replace camel-case with minus-casing;
        // a leading "pixel" prefix is dropped
        char ch;
        for (int i=0;i<id.length();i++) {
            ch=id.charAt(i);
            if (ch>='A' && ch<='Z') {
                String s=id.substring(0,i)+"-";
                if (s.equals("pixel-")) s="";
                id=s+Character.toLowerCase(ch)+id.substring(i+1);
                i++;
            }
        }
        return getPropertyValue(id);
    }

    /**
     * Uses the same name conversion as getDynamicValue, then stores value.toString() through
     * setProperty with an empty priority; it returns true whatever setProperty did.
     */
    public boolean setDynamicValue(String id,Object clientData,Object value)
    {
        // Replace camel-case with minus-casing;
        // a leading "pixel" prefix is dropped
        char ch;
        for (int i=0;i<id.length();i++) {
            ch=id.charAt(i);
            if (ch>='A' && ch<='Z') {
                String s=id.substring(0,i)+"-";
                if (s.equals("pixel-")) s="";
                id=s+Character.toLowerCase(ch)+id.substring(i+1);
                i++;
            }
        }
        setProperty(id,value.toString(),"");
        return true;
    }

    public String toString()
    {
        return "CssStyleDeclaration";
    }
	
	/**
	 * Inline declarations bump the document's mutation counter directly, and rule declarations
	 * pass the change to parentRule. One of the two must be non-null.
	 */
	final void mutate() {
        if (element!=null) {
            element.doc.mutation++;
        } else {
            parentRule.mutate();
        }
	}
	
}
