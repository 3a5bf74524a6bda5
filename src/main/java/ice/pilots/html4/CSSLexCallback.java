package ice.pilots.html4;

/**
 * Receives the parts of a style sheet from CSSLex in source order: startStylesheet, then at-rules,
 * blocks, selectors and declaration blocks, then endStylesheet. An inline style only gives
 * declaration calls.
 */
interface CSSLexCallback {

    /**
     * Called once before any other call of a style sheet.
     */
    void startStylesheet();

    void endStylesheet();

    /**
     * The text after '@' up to, but not including, the ';' or '{' that ends it.
     */
    void atRule(char[] ca, int start, int len);

    /**
     * The '{' of an at-rule and its matching '}'.
     */
    void startBlock();

    /**
     * Closes the block opened by the last startBlock.
     */
    void endBlock();

    /**
     * Opens one selector; the selector and combinator calls up to endSelector describe it.
     */
    void startSelector();

    void endSelector();

    /**
     * '+', '>' or ' ' between two simple selectors.
     */
    void selectorCombinator(char c);

    /**
     * nspos is one past the last '|' in the name, 0 when there is no namespace prefix.
     */
    void typeSelector(char[] ca, int start, int len, int nspos);

    void classSelector(char[] ca, int start, int len);

    void idSelector(char[] ca, int start, int len);

    void pseudoSelector(char[] ca, int start, int len);

    /**
     * The text between '[' and ']'.
     */
    void attributeSelector(char[] ca, int start, int len);

    /**
     * Opens the declarations of one rule; each declaration call up to endDeclBlock belongs to it.
     */
    void startDeclBlock();

    void endDeclBlock();

    /**
     * One "name: value" pair: the name at (nameStart, nameLen), the trimmed value at
     * (valueStart, valueLen).
     */
    void declaration(char[] p, int nameStart, int nameLen, int valueStart, int valueLen);
}
