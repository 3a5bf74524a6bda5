/*
 * Turns the callbacks of a CSSLex parse into rules on a DStyleSheet. build opens the source and
 * registers this object with the lexer, which then reports back through the callback methods.
 * Selector callbacks assemble the current SimpleSelector into a Selector, and finished selectors
 * collect in a growable array. Declarations collect in a linked CSSDecl chain until endDeclBlock
 * turns each selector into a style rule. An @media rule redirects those rules into its own list
 * until the next block end, and each @import builds its sheet at once with a fresh CSSBuilder that
 * inherits the chain of importing URLs, so cycles are refused.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.css.CSSRule;

public class CSSBuilder implements CSSLexCallback {
    private URL baseURL;
    private DStyleSheet styleSheet;
    /**
     * Selectors of the rule being read, in source order; endSelector doubles the array when full,
     * and numSelectors counts the filled slots.
     */
    private Selector[] selectors = new Selector[32];
    private int numSelectors;
    private Selector sel;
    private SimpleSelector simple;
    private CSSDecl firstDecl;
    private CSSDecl lastDecl;
    private DCSSRule mediaRule;
    private boolean importAllowed = true;
    private int defaultNamespace;
    private Hashtable nsPrefixes = new Hashtable();
    /**
     * External forms of the URLs of the sheets that imported this one, each mapped to TRUE; used
     * to refuse an import that would loop.
     */
    private Hashtable importChain = new Hashtable();

    public void build(DStyleSheet ds, URL url) throws IOException {
        Reader reader;
        try {
            // Bytes are decoded as ISO-8859-1; if the platform rejects that name, the stream is
            // opened again with the default charset.
            reader = new InputStreamReader(url.openStream(),"ISO-8859-1");
        } catch (UnsupportedEncodingException uuee) {
            reader = new InputStreamReader(url.openStream());
        }
        
        build(ds,reader,url);
    }
    
    public void build(DStyleSheet ds, Reader reader, URL url) throws IOException {
        baseURL = url;
        styleSheet = ds;
        defaultNamespace = ds.defaultNamespace;
        CSSLex lex = new CSSLex();
        lex.setLexCallback(this);        
        lex.setReader(reader);        
        try {
            // The reader is closed even when parsing throws, and the exception still reaches the
            // caller.
            lex.parse();
        } finally {
            reader.close();
        }
    }

    public void startStylesheet() {
    }

    /**
     * Resets the per-sheet state; nsPrefixes, importChain and defaultNamespace are kept.
     */
    public void endStylesheet() {
        baseURL = null;
        styleSheet = null;
        numSelectors = 0;
        sel = null;
        simple = null;
        lastDecl = null;
        firstDecl = null;
        mediaRule = null;
        importAllowed = true;
    }

    public void atRule(char[] ca, int start, int len) {
        int end = start+len;
        char c0 = ca[start];
        // Only the first letter picks the rule kind, and start then moves past the keyword's
        // letters (6, 5 or 9). An @import after any block or selector matches no branch and is
        // ignored.
        if( (c0 == 'i' || c0 == 'I') && importAllowed) {
            start += 6;
            start = CSSUtil.findNonSpace(ca,start,end);
            // The URL runs to the first whitespace and the rest is the media list, which is empty
            // when there is no whitespace (ws = end).
            int ws = CSSUtil.findWhitespace(ca,start,end);
            if(ws<0) {
                ws = end;
            }
            String url = CSSUtil.parseURL(ca,start,ws);
            try {
                URL bref = new URL(baseURL,url);
                // A target equal to this sheet or any sheet above it throws here, so the catch
                // below reports it and no rule is added.
                if(bref==null || isInImportChain(bref.toExternalForm())) {
                    throw new IOException("Could not open css file");
                }
                DCSSRule rule = new DCSSRule(CSSRule.IMPORT_RULE,styleSheet,null);
                String mediaText = new String(ca,ws,end-ws);
                rule.mediaList.setCssText(mediaText);
                DStyleSheet imported = DOM.getInstance().createDStyleSheet(defaultNamespace,null,styleSheet,rule);
                imported.getMedia().setMediaText(mediaText);
                rule.importedStyleSheet = imported;
                rule.href = bref.toExternalForm();
                imported.setHref(rule.href);
                ((DRuleList)styleSheet.getCssRules()).addRule(rule);

                // The child gets a copy of the chain plus this sheet's URL, so sibling imports
                // don't see each other while nested ones see every ancestor; the child's build
                // finishes before this call returns.
                CSSBuilder b = new CSSBuilder();
                b.importChain = (Hashtable) importChain.clone();
                if(baseURL != null) {
                    b.importChain.put(baseURL.toExternalForm(), Boolean.TRUE);
                }
                b.build(imported, bref);
            } catch(Exception e) {
                System.err.println("Could not import "+url);
	    }
        } else if(c0 == 'm' || c0 == 'M') {
            start += 5;
            // Later style rules go into this rule until endBlock clears it.
            mediaRule = new DCSSRule(CSSRule.MEDIA_RULE,styleSheet,null);
            mediaRule.mediaList.setCssText(new String(ca,start,end-start));
            ((DRuleList)styleSheet.getCssRules()).addRule(mediaRule);
        } else if(c0 == 'n' || c0 == 'N') {
            // Namespace rule: optional prefix followed by the namespace URL
            start += 9;

            String prefix = null, url = null;
            // For " svg url(x)", ks points at svg, ws at the space after it and kspc at url(x), so
            // the prefix is svg. A lone token followed only by spaces gives a negative kspc; with
            // no whitespace at all, ws is not past ks and the else branch reads to end.
            int ks = CSSUtil.findNonSpace(ca,start,end);
            int ws = CSSUtil.findWhitespace(ca,ks,end);
            if(ws>ks) {
                int kspc = CSSUtil.findNonSpace(ca,ws,end);
                if(kspc<0) {
                    // only a URL given: default namespace
                    url = CSSUtil.parseURL(ca, ks, ws);
                } else {
                    // prefix, url
                    int kspcws = CSSUtil.findWhitespace(ca,kspc,end);
                    if(kspcws<0) kspcws = end;
                    prefix = new String(ca,ks,ws-ks);
                    url = CSSUtil.parseURL(ca,kspc,kspcws);
                }
            } else {
                // no whitespace at all; assume default namespace
                url = CSSUtil.parseURL(ca,ks,end);
            } 
            
            if(url!=null) {
                // A negative id leaves both the prefix map and the default namespace unchanged.
                int ns = Names.instance.getNamespace(url);
                if(ns>=0) {
                    if(prefix!=null) {
                        nsPrefixes.put(prefix,new Integer(ns));
                    } else {
                        defaultNamespace = ns;
                    }
                }
            }
        }
    }

    private boolean isInImportChain(String href) {
        // True when the href is this sheet's own URL or the URL of one of the sheets that imported
        // it.
        if(baseURL != null && href.equals(baseURL.toExternalForm())) {
            return true;
        }
        return importChain.containsKey(href);
    }

    public void startBlock() {
        importAllowed = false;
    }

    public void endBlock() {
        // Any block end leaves @media, so later rules go back to the sheet's top-level list.
        if(null!=mediaRule) mediaRule= null;
    }
    
    public void startSelector() {
        importAllowed = false;
        sel = new Selector();
    }
    
    public void endSelector() {
        if(simple != null) {
            sel.addSimpleSelector(simple);
        }
        sel.computeWeight();
        // A selector with no simple selectors is dropped; when the array is full it doubles, e.g.
        // the 33rd selector grows it from 32 to 64 slots.
        if(sel.simpleSelectors.size() > 0) {
            if(numSelectors >= selectors.length) {
                Selector[] old = selectors;
                selectors = new Selector[old.length*2];
                System.arraycopy(old,0,selectors,0,old.length);
            }
            selectors[numSelectors++] = sel;

        }
        sel = null;
        simple = null;
    }

    public void selectorCombinator(char id) {
        // With no pending simple selector, the combinator is dropped.
        if(simple != null) {
            sel.addSimpleSelector(id,simple);
            simple = null;
        }
    }

    public void typeSelector(char[] ca, int start, int len, int nspos) {
        int ns;
        
        // "*" gives id 0, the same value the other selector methods use when no type was named.
        if(ca[start]=='*') {
            ns = 0;
        } else {
            ns = defaultNamespace;
            // nspos is the offset just past the separator: for svg|rect, nspos is 4, the prefix is
            // the 3 characters svg and the name is rect. An unknown prefix keeps the default
            // namespace.
            if(nspos>0) {
                // namespace prefix given
                String prefix = new String(ca, start, nspos-1);
                Integer pns = (Integer)nsPrefixes.get(prefix);
                if(pns!=null) {
                    ns = pns.intValue();
                }
            }
            // From here ns holds the tag id, not a namespace.
            ns = Names.instance.getTagId(ns, ca, start+nspos, len-nspos);
        }

        // A type that follows a pending simple selector attaches that selector without a
        // combinator.
        if(simple != null) {
            sel.addSimpleSelector(simple);
        }
        simple = new SimpleSelector(ns);
    }

    public void attributeSelector(char[] ca, int start, int len) {
        String s = new String(ca, start, len);
        String val = null;
        String attr = null;
        int op = AttributeSelector.MATCH_EXACT;
        // Only an "=" after the first character counts; without one, the whole text is the
        // attribute name and val stays null.
        int i = s.indexOf('=');
        if(i > 0) {
            val = s.substring(i+1).trim();
            // Quotes are removed by dropping the first and last character, so the value "a b" in
            // double quotes becomes a b.
            if(val.length() > 1) {
                char c = val.charAt(0);
                if(c == '\'' || c == '"') {
                    val = val.substring(1,val.length()-1);
                }
            }
            // "~=" and "|=" give their list modes, and i moves back so the operator char is not
            // part of the name.
            char c = s.charAt(i - 1);
            if(c == '~') {
                op = AttributeSelector.MATCH_IN_SPACE_SEPARATED_LIST;
                --i;
            } else if (c == '|') {
                op = AttributeSelector.MATCH_IN_HYPHEN_SEPARATED_LIST;
                --i;
            }
            // For lang|=en, i now points at the bar, so attr is lang and val is en.
            attr = s.substring(0,i).trim();
        } else {
            attr = s.trim();
        }
        // An empty name adds nothing; otherwise a missing SimpleSelector is created with id 0, as
        // "*" would give.
        if(attr != null && attr.length() > 0) {
            if(simple == null) {
                simple = new SimpleSelector(0);
            }
            AttributeSelector select = new AttributeSelector(Names.instance.getAttrId(2, attr),val,op);
            simple.addAttributeSelector(select);
        }
    }

    public void classSelector(char[] ca, int start, int len) {
        if(simple == null) {
            simple = new SimpleSelector(0);
        }
        String val = new String(ca, start, len);
        // A class is stored as an attribute selector with the same mode as "~=".
        AttributeSelector select = new AttributeSelector(21,val,AttributeSelector.MATCH_IN_SPACE_SEPARATED_LIST);
        simple.addAttributeSelector(select);
    }

    public void pseudoSelector(char[] ca, int start, int len) {
        if(simple == null) {
            simple = new SimpleSelector(0);
        }
        String pseudo = new String(ca, start, len);
        simple.addPseudoSelector(pseudo);
    }

    public void idSelector(char[] ca, int start, int len) {
        if(simple == null) {
            simple = new SimpleSelector(0);
        }
        String id = new String(ca, start, len);
        simple.setIDSelector(id);
    }
    
    public void startDeclBlock() {
    }

    public void endDeclBlock() {
        DCSSRule parent = null;
        DRuleList rs;
        
        // Style rules go into the open @media rule, with it as parent, or else into the sheet's
        // own list.
        if(null!=mediaRule) {
            rs = mediaRule.ruleList;
            parent = mediaRule;
        } else {
            rs = (DRuleList) styleSheet.getCssRules();
        } 
        // Replicate the declaration for each selector
        for(int i=0;i<numSelectors;i++) {           
            DCSSRule rule = new DCSSRule(CSSRule.STYLE_RULE,styleSheet,parent);            
            DStyleDeclaration decl = DOM.getInstance().createDStyleDeclaration(rule,null);
            // Each rule gets its own declaration object, but all are handed the same head of the
            // CSSDecl chain.
            decl.setFirstDecl(firstDecl);
            rule.setStyleRule(selectors[i],decl);
            rs.addRule(rule);
            selectors[i] = null;
        }
        // If no selector was kept, the loop does not run and the collected declarations are
        // discarded.
        numSelectors = 0;
        firstDecl = lastDecl = null;
    }
    
    public void declaration(char[] p, int nameStart, int nameLen, int valueStart, int valueLen) {
        CSSDecl decl = CSSLookup.parseDeclaration(p,nameStart,nameLen,valueStart,valueLen);
        if(decl !=null) {
            CSSDecl l = decl;
            // parseDeclaration may return null, which is skipped, or a chain of several entries;
            // the walk finds the chain's tail so the whole chain is appended in source order, and
            // lastDecl keeps each append cheap.
            while(l.next != null) {
                l = l.next;
            }
            if(firstDecl == null) {
                firstDecl = decl;
                lastDecl = l;
            } else {
                lastDecl.next = decl;
                lastDecl = l;
            }
        }
    }
}
