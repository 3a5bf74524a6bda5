/*
 * Collects only the declarations of an inline style: every selector, block and at-rule callback
 * does nothing, and declaration prepends each parsed chain to a list that getDeclarations hands
 * out and then clears.
 */
package ice.pilots.html4;

class CSSInlineBuilder implements CSSLexCallback {
    private CSSDecl firstDecl;

    /**
     * Clearing firstDecl lets the next parse start from an empty list.
     */
    CSSDecl getDeclarations() {
        final CSSDecl tmp = firstDecl;
        firstDecl = null;
        return tmp;
    }
    
    public void startStylesheet() {
    }

    public void endStylesheet() {
    }

    public void atRule(char[] ca, int start, int len) {
    }

    public void startBlock() {
    }

    public void endBlock() {
    }
    
    public void startSelector() {
    }
    
    public void endSelector() {
    }

    public void selectorCombinator(char id) {
    }

    public void typeSelector(char[] ca, int start, int len, int nspos) {
    }

    public void attributeSelector(char[] ca, int start, int len) {
    }

    public void classSelector(char[] ca, int start, int len) {
    }

    public void pseudoSelector(char[] ca, int start, int len) {
    }
    public void idSelector(char[] ca, int start, int len) {
    }
    
    public void startDeclBlock() {
    }
    
    public void endDeclBlock() {
    }
    
    public void declaration(char[] p, int nameStart, int nameLen, int valueStart, int valueLen) {
        CSSDecl decl = CSSLookup.parseDeclaration(p,nameStart,nameLen,valueStart,valueLen);
        if(decl !=null) {
            CSSDecl l = decl;
            while(l.next != null) {
                l = l.next;
            }
            // The new chain goes in front, so for "a:1; b:2" the entries of b come before those of
            // a; entries within one chain keep their order.
            l.next = firstDecl;
            firstDecl = decl;
        }
    }
}
