/*
 * Tokenizes CSS text and reports what it finds to a CSSLexCallback instead of building a tree.
 * parse loads the whole input into buf and walks it once, reporting at-rules, selectors with their
 * parts and combinators, and the declarations of each rule block, between startStylesheet and
 * endStylesheet. parseInlineDeclaration runs only the declaration step over a given string. The
 * helpers share the cursor pos, the limit numRead and the current character c: most of them
 * advance pos and leave c on the character where they stopped, and the caller picks its next step
 * by testing c.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class CSSLex {

    /**
     * Receives every reported token; it must be set before parse or parseInlineDeclaration runs.
     */
    private CSSLexCallback callback;

    /**
     * Counts '{' opened by at-rules and not yet closed; a top-level '}' is reported as endBlock
     * only while this is positive, so a stray '}' is just skipped.
     */
    private int openedBlocks;

    /* CSS character input */
    private Reader reader;
    private InputStream inputStream;
    /**
     * Holds the entire input; numRead always equals its length once parsing starts.
     */
    private char[] buf;
    private int pos;
    private int numRead;
    /**
     * Last character read; callers test it after a helper returns instead of reading buf again.
     */
    private char c;

    public CSSLex() {}

    public void setLexCallback(CSSLexCallback callback) {
        this.callback = callback;
    }

    void setReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Parses a bare declaration list such as "color: red; margin: 0", with no selector and no
     * stylesheet callbacks; the loop goes on while each declaration ends in ';'.
     */
    public void parseInlineDeclaration(String value) {
        buf = value.toCharArray();
        openedBlocks = 0;
        pos = 0;
        numRead = buf.length;

        while (parseDeclaration());

        // The text is not kept after the call.
        buf = null;
    }

    public void parse() throws IOException {
        loadData();
        if (buf == null) {
            return;
        }

        callback.startStylesheet();

        openedBlocks = 0;
        pos = 0;
        numRead = buf.length;

        int lastPos = 0;

        // Dispatches on the first character of each top-level item.
        while (pos < numRead) {
            c = buf[pos];
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f') {

                skipWhitespaceChars();

            } else if (c == '/' && pos + 1 < numRead && buf[pos+1] == '*') {

                skipComment();

            } else if (c == '@') {

                parseAtRule();

            } else if (c == '}') {

                // Closes an at-rule block such as the body of an @media rule.
                if (openedBlocks > 0) {
                    openedBlocks--;
                    callback.endBlock();
                }
                pos++;

            } else if (c == '<' && pos + 1 < numRead && buf[pos+1] == '!') {

                // Steps over the four characters of the CSS "<!--" token.
                pos+=4;

            } else if (c == '-' && pos + 1 < numRead && buf[pos+1] == '-') {

                // Steps over the three characters of the CSS "-->" token.
                pos+=3;

            } else {

                // Anything else starts a rule; declarations are read only if the selector scan
                // stopped on '{'.
                parseSelector();

                if (c == '{') {

                    callback.startDeclBlock();
                    pos++;

                    while (parseDeclaration());

                    callback.endDeclBlock();
                    // Steps over the '}' on which parseDeclaration returned false.
                    pos++;
                }
            }

            // always make progress
            if (lastPos == pos) pos++;
            // For example, with buf "a" the selector loop in parseSelector never runs, pos stays
            // 0, and the check above moves it to 1 so the loop ends.
            lastPos = pos;
        }

        callback.endStylesheet();
    }


    private final void skipComment() {
        while (pos < numRead) {
            c = buf[pos];
            if (c == '*' && pos+1<numRead && buf[pos + 1] == '/') {
                pos += 2;
                if (pos < numRead) c = buf[pos]; else break;
                break;
            }
            pos++;
        }
    }

    /**
     * Stops on the first non-whitespace character with c holding it; at the end of input c keeps
     * the last character read.
     */
    private final void skipWhitespaceChars() {
        while (pos < numRead) {
            c = buf[pos];
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\f')
                break;
            pos++;
        }
    }


    private final void parseAtRule() {
        int start = pos;

        while (pos < numRead) {
            c = buf[pos];
            if (c == ';' || c == '{') {
                break;
            }
            if (c == '\'' || c == '\"') {
                skipString();
            } else {
                pos++;
            }
        }
        callback.atRule(buf, start + 1, pos - start - 1);
        // Rules inside the block are then read by the main loop until the matching '}'.
        if (c == '{') {
            openedBlocks++;
            callback.startBlock();
        }
        // Steps over the ';' or '{'.
        pos++;
    }

    /**
     * For "ul > li, p {" this reports type ul, combinator '>', type li, endSelector,
     * startSelector, type p, then stops with c at '{'.
     */
    private final void parseSelector() {
        callback.startSelector();

        while (pos < buf.length-1) {
            parseSimpleSelector();

            skipWhitespaceChars();
            if (c == '/' && pos + 1 < numRead && buf[pos+1] == '*') skipComment();

            if (c == '{') {
                break;
            }
            if (c == '+' || c == '>') {
                callback.selectorCombinator(c);
                pos++;
                skipWhitespaceChars();
                if (c == '/' && pos + 1 < numRead && buf[pos+1] == '*') skipComment();
            } else if (c == ',') {
                callback.endSelector();
                pos++;
                callback.startSelector();
                skipWhitespaceChars();
                if (c == '/' && pos + 1 < numRead && buf[pos+1] == '*') skipComment();

            } else {
                // Whitespace between two simple selectors is reported as the descendant combinator
                // ' '.
                callback.selectorCombinator(' ');
            }
        }

        callback.endSelector();
    }


    /**
     * Reads one simple selector: an optional type name, then any run of class, id, pseudo and
     * attribute parts, for example "a.x:hover" gives type a, class x, pseudo hover.
     */
    private final void parseSimpleSelector() {
        int start = pos;

        boolean skip = false;
        // Offset from start just past the last '|' in the type, or 0: for "svg|rect" the '|' is at
        // offset 3, so nspos is 4.
        int nspos = 0;

        // type
        while (pos < numRead) {
            c = buf[pos];
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f') {
                // A whitespace, combinator, ',' or '{' ends the simple selector right after the
                // type, so no qualifiers are sought.
                skip = true;
                break;
            }
            if (c == '+' || c == '>') {
                skip = true;
                break;
            }
            if (c == ',') {
                skip = true;
                break;
            }
            if (c == '{') {
                skip = true;
                break;
            }
            if (c == '.' || c == '#' || c == '[' || c == ':') {
                break;
            }
            if (c=='|') {
                nspos = pos-start+1;
            }
            pos++;
        }
        if (start < pos) {
            callback.typeSelector(buf, start, pos - start, nspos);
        }
        if (skip) return;

        while (pos < numRead) {
            if (c == '/' && pos + 1 < numRead && buf[pos + 1] == '*') {
                skipComment();
            }
            if (c == '{') {
                break;
            }
            if (c == ',') {
                break;
            }
            if (c == '.') {
                pos++;
                int begin = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '+' || c == '>' || c == '.' || c == '#' || c == '[' || c == '/' || c == '{' || c == ',' || c == ':') {
                        break;
                    }
                    pos++;
                }
                if (pos > begin) {
                    callback.classSelector(buf, begin, pos - begin);
                }

            } else if (c == '#') {
                pos++;
                int begin = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '+' || c == '>' || c == '.' || c == '#' || c == '[' || c == '/' || c == '{' || c == ',' || c == ':') {
                        break;
                    }
                    pos++;
                }
                if (pos > begin) {
                    callback.idSelector(buf, begin, pos - begin);
                }

            } else if (c == ':') {
                // For "::before" the first ':' yields an empty name, which is not reported; the
                // next pass reports pseudo "before".
                pos++;
                int begin = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == '+' || c == '>' || c == '.' || c == '#' || c == '[' || c == '/' || c == '{' || c == ',' || c == ':') {
                        break;
                    }
                    pos++;
                }
                if (pos > begin) {
                    callback.pseudoSelector(buf, begin, pos - begin);
                }

            } else if (c == '[') {
                // Bracket contents are reported raw, and a ']' inside quotes does not end them, so
                // [title="a]b"] gives title="a]b".
                pos++;
                int begin = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ']') {
                        break;
                    }
                    if (c == '\'' || c == '\"') {
                        skipString();
                    } else {
                        pos++;
                    }
                }
                if (pos > begin) {
                    callback.attributeSelector(buf, begin, pos - begin);
                }
                // Steps over the closing ']' and reads the character after it, so a following
                // part is parsed here. If the input ended inside the brackets, this moves pos one
                // past numRead.
                pos++;
                if (pos < numRead) c = buf[pos];

            } else {
                break;
            }
        }
    }

    /**
     * Returns true only after consuming a ';', so the caller reads another declaration; returns
     * false at '}', at the end of input, or when no ':' or '=' follows the name.
     */
    private final boolean parseDeclaration() {
        skipWhitespaceChars();

        while (c == '/' && pos + 1 < numRead && buf[pos+1] == '*') {
            skipComment();
            skipWhitespaceChars();
        }

        if (pos >= numRead) {
            return false;
        }
        if (c == '}') {
            return false;
        }
        if (c == ';') {
            pos++;
            return true;
        }

        int startName = pos;
        while (pos < numRead) {
            c = buf[pos];
            // A name runs up to whitespace, '/', ':' or '='.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c=='\r' || c == '\f' || c == '/' || c == ':' || c == '=') {
                break;
            }
            pos++;
        }
        if (pos >= numRead) return false;

        int lenName = pos - startName;

        boolean isDecl = false;
        // Skips any mix of ':', '=', whitespace and comments, so "color = red" is accepted like
        // "color: red".
        while (pos < numRead) {
            c = buf[pos];
            if (c == ':' || c == '=') {
                isDecl = true;
                pos++;
            } else if (c == '/' && pos + 1 < numRead && buf[pos + 1] == '*') {
                skipComment();
            } else if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                pos++;
            } else {
                break;
            }
        }
        if (pos >= numRead || !isDecl) {
            return false;
        }

        // The value starts on its first non-blank character and runs to '}' or ';' outside quotes.
        int startValue = pos;
        while (pos < numRead) {
            c = buf[pos];
            if (c == '}' || c == ';') {
                break;
            }
            // string
            if (c == '\'' || c == '\"') {
                skipString();
            } else {
                pos++;
            }
        }
        if (pos > numRead) {
            return false;
        }
        // trim trailing whitespace of the value
        int endValue = pos;
        // For "red  ;" endValue walks back from the ';' to just past 'd', dropping the two spaces.
        while (endValue > startValue) {
            endValue--;
            char ch = buf[endValue];
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != '\f') {
                endValue++;
                break;
            }
        }
        if (endValue == startValue) {
            // An empty value is dropped; a ';' after it lets the next declaration follow.
            if (c == ';') {
                pos++;
                return true;
            }
            return false;
        }
        int lenValue = endValue - startValue;

        // A value that is one quoted string is reported without its quotes; a value with more
        // items after the string, such as a font family list, is reported whole.
        if (lenValue >= 2 && (buf[startValue] == '\'' || buf[startValue] == '\"')
            && buf[endValue - 1] == buf[startValue]
            && new String(buf, startValue + 1, lenValue - 2).indexOf(buf[startValue]) < 0) {
            callback.declaration(buf, startName, lenName, startValue + 1, lenValue - 2);
        } else {
            callback.declaration(buf, startName, lenName, startValue, lenValue);
        }

        // A '}' is left unconsumed for the caller, which ends the block.
        if (c == ';') {
            pos++;
            return true;
        }

        return false;
    }

    /**
     * Indexed by level - 1; level starts at 1 and only decreases, so entry 0 is the one read.
     */
    private boolean[] quotes = new boolean[32];

    /**
     * Skips a string: quotes[0] is true for a double quote and false for a single quote. Only the
     * same quote closes it, the other one is plain text inside. So "a'b" and 'a"b' each end after
     * their last character.
     */
    private final void skipString() {
        // 1 while inside the string
        int level = 1;

        // The caller has already seen a quote at pos.
        char ch = buf[pos];
        if (ch=='\'') {
            quotes[0] = false;
        } else if (ch=='\"') {
            quotes[0] = true;
        } else {
            return;
        }

        // Afterwards pos is just past the closing quote, or numRead if none; c is not updated, so
        // callers read buf[pos] themselves.
        pos++;

        while (level > 0 && pos < numRead) {
            ch = buf[pos++];

            if (ch == '\'') {
                if (!quotes[level - 1]) {
                    level--;
                }

            } else if (ch == '\"') {
                if (quotes[level - 1]) {
                    level--;
                }
            }
        }
    }

    /**
     * Reads the reader, or otherwise the input stream, to its end into a growing array, then
     * copies the used part into buf.
     */
    private final void loadData() throws IOException {
        pos = 0;

        if (reader != null) {
            char[] data = new char[2048];
            // This local numRead is the count from one read call, not the field.
            int numRead = reader.read(data, pos, data.length - pos);

            while (numRead > 0) {
                pos += numRead;

                // A full array doubles, 2048 to 4096 and so on, so the next read has room.
                if (pos == data.length) {
                    char[] temp = new char[data.length * 2];
                    System.arraycopy(data, 0, temp, 0, data.length);
                    data = temp;
                }

                numRead = reader.read(data, pos, data.length - pos);
            }

            buf = new char[pos];
            System.arraycopy(data, 0, buf, 0, pos);

            // The source is closed and dropped once its text is in buf.
            reader.close();
            reader = null;

        } else {
            byte[] data = new byte[2048];
            int numRead = inputStream.read(data, pos, data.length - pos);

            while (numRead > 0) {
                pos += numRead;
                if (pos == data.length) {
                    byte[] temp = new byte[data.length * 2];
                    System.arraycopy(data, 0, temp, 0, data.length);
                    data = temp;
                }
                numRead = inputStream.read(data, pos, data.length - pos);
            }
            inputStream.close();

            buf = new char[pos];
            for (int i = 0; i < pos; i++) {
                // Each byte becomes a char by a plain cast, with no charset decoding.
                buf[i] = (char) data[i];
            }

            inputStream = null;
        }
    }

}
