package ice.pilots.html4;

/**
 * Receives what Lex2 finds in the input. startDocument comes first and endDocument last. Text comes
 * entity-decoded, whitespace runs apart from the rest; the attributes of a tag come before its
 * startElement, in the same char array. A name starting with '!' is a comment or declaration, one
 * starting with '?' a processing instruction.
 */
public interface LexCallback {

    /**
     * Gives the callback the lexer, so it can request raw content, a new encoding or generated
     * content.
     */
    public void startDocument(Lex2 lex);

    public void endDocument();

    /**
     * ch is the lexer's reused buffer and holds the text only during the call.
     */
    public void characters(char[] ch, int start, int length);

    public void ignorableWhitespace(char[] ch, int start, int length);

    /** prfxLen counts the prefix with its colon, 0 without one; stcTag is true for "/>". */
    public void startElement(char[] ch, int elemOffset, int elemLen, int prfxLen, boolean stcTag);

    /** prfxOffset is the prefix length as in startElement; a valueless attribute has its name as value. */
    public void elementAttribute(char[] ch, int attrOffset, int attrLen, int prfxOffset,
				 int valOffset, int valLen);

    public void endElement(char[] ch, int offset, int length, int prfxLen);

    /**
     * Asked before each chunk of byte input. True ends the input as if it were complete, and
     * endDocument still follows.
     */
    public boolean isStopRequested();

    /** total is the count of characters read so far, detail the chunk just read. */
    public void progress(int total, ProgressDetail detail);
}
