package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * HTML lexer. It reads a Reader, or a byte stream decoded with the page encoding, and reports tags,
 * attributes, text and whitespace runs to a LexCallback. Character and entity references are
 * decoded in text and attribute values; the content of script and style is passed raw.
 */
public class Lex2 {

    /** Charset names Java does not know, mapped to Java encoding names; keys are lowercase. */
    public static Hashtable encodings = new Hashtable();

    /** Used when the given encoding is missing or unsupported. */
    static final String DEFAULT_ENCODING = "ISO-8859-1";

    private static Hashtable entities = new Hashtable();

    static {
	// Pairs of an alias and its Java name. Lookups lowercase the given name, so the aliases must
	// stay lowercase.
	String[] e = {
	    "x-euc", "EUC-JP", "x-sjis", "Shift_JIS", "ks_c_5601", "EUC-KR",
	    "x-x-big5", "Big5", "x-gbk", "GBK", "x-cp1250", "windows-1250",
	    "macintosh", "x-MacRoman", "x-mac-roman", "x-MacRoman",
	    "x-mac-cyrillic", "x-MacCyrillic", "iso-8859-8-i", "ISO-8859-8",
	    "visual", "ISO-8859-8", "logical", "ISO-8859-8",
	    "x-unicode-2-0-utf-8", "UTF-8", "x-unicode20utf8", "UTF-8"
	};
	for (int i = 0; i < e.length; i += 2)
	    encodings.put(e[i], e[i+1]);

	// Pairs of a name and a code point. Every code here is below 0x10000, so the char cast keeps
	// it whole.
	StringTokenizer st = new StringTokenizer(
	"quot 34 amp 38 lt 60 gt 62 nbsp 160 iexcl 161 cent 162 pound 163 curren 164 yen 165 "+
	"brvbar 166 sect 167 uml 168 copy 169 ordf 170 laquo 171 not 172 shy 173 reg 174 macr 175 "+
	"deg 176 plusmn 177 sup2 178 sup3 179 acute 180 micro 181 para 182 middot 183 cedil 184 "+
	"sup1 185 ordm 186 raquo 187 frac14 188 frac12 189 frac34 190 iquest 191 Agrave 192 "+
	"Aacute 193 Acirc 194 Atilde 195 Auml 196 Aring 197 AElig 198 Ccedil 199 Egrave 200 "+
	"Eacute 201 Ecirc 202 Euml 203 Igrave 204 Iacute 205 Icirc 206 Iuml 207 ETH 208 Ntilde 209 "+
	"Ograve 210 Oacute 211 Ocirc 212 Otilde 213 Ouml 214 times 215 Oslash 216 Ugrave 217 "+
	"Uacute 218 Ucirc 219 Uuml 220 Yacute 221 THORN 222 szlig 223 agrave 224 aacute 225 "+
	"acirc 226 atilde 227 auml 228 aring 229 aelig 230 ccedil 231 egrave 232 eacute 233 "+
	"ecirc 234 euml 235 igrave 236 iacute 237 icirc 238 iuml 239 eth 240 ntilde 241 ograve 242 "+
	"oacute 243 ocirc 244 otilde 245 ouml 246 divide 247 oslash 248 ugrave 249 uacute 250 "+
	"ucirc 251 uuml 252 yacute 253 thorn 254 yuml 255 OElig 338 oelig 339 Scaron 352 "+
	"scaron 353 Yuml 376 fnof 402 circ 710 tilde 732 Alpha 913 Beta 914 Gamma 915 Delta 916 "+
	"Epsilon 917 Zeta 918 Eta 919 Theta 920 Iota 921 Kappa 922 Lambda 923 Mu 924 Nu 925 Xi 926 "+
	"Omicron 927 Pi 928 Rho 929 Sigma 931 Tau 932 Upsilon 933 Phi 934 Chi 935 Psi 936 "+
	"Omega 937 alpha 945 beta 946 gamma 947 delta 948 epsilon 949 zeta 950 eta 951 theta 952 "+
	"iota 953 kappa 954 lambda 955 mu 956 nu 957 xi 958 omicron 959 pi 960 rho 961 sigmaf 962 "+
	"sigma 963 tau 964 upsilon 965 phi 966 chi 967 psi 968 omega 969 thetasym 977 upsih 978 "+
	"piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 ndash 8211 "+
	"mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 "+
	"Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 lsaquo 8249 "+
	"rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 real 8476 trade 8482 "+
	"alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 crarr 8629 lArr 8656 "+
	"uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist 8707 empty 8709 "+
	"nabla 8711 isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 "+
	"radic 8730 prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 "+
	"there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 sub 8834 "+
	"sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 sdot 8901 "+
	"lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 spades 9824 "+
	"clubs 9827 hearts 9829 diams 9830");
	while (st.hasMoreTokens()) {
	    String name = st.nextToken();
	    entities.put(name, new Character((char)Integer.parseInt(st.nextToken())));
	}
    }

    private LexCallback cb;
    private Reader reader;
    private String encoding;

    /** For byte input: the stream as read so far, kept for a restart with another encoding. */
    private ByteArrayOutputStream kept;
    private InputStream source;

    /**
     * Each fill reads at most 8192 chars into this buffer, starting at index 0.
     */
    private char[] buf = new char[8192];
    private int pos, len;
    private boolean eof;
    private int total;

    /** Text run being gathered, and whether it is whitespace. */
    private char[] txt = new char[4096];
    private int txtLen;
    private boolean txtWs;

    /** Tag being gathered: its name first, then attribute names and values. */
    private char[] tok = new char[256];
    private int tokLen;
    private int nameLen;
    private int nAttrs;
    /**
     * Five ints per attribute: name offset, name length, prefix length, value offset and value
     * length, all into tok.
     */
    private int[] attrs = new int[40];

    /** Lowercase name of the element whose raw content is being read, or null. */
    private String rawName;

    /**
     * Its 40 chars cap how many digits or letters a reference may have before the read stops.
     */
    private char[] ent = new char[40];

    public Lex2() {
    }

    public void setLexCallback(LexCallback cb) {
	this.cb = cb;
    }

    /**
     * Clearing kept makes applyEncodingChange refuse. It also makes fill skip the stop check and
     * progress reports.
     */
    public void setReader(Reader r) {
	reader = r;
	kept = null;
	encoding = null;
    }

    /**
     * Decodes the stream with enc, or with the default encoding when enc is null or unsupported.
     */
    public void setInputStream(InputStream in, String enc) {
	// Every byte read through source is recorded here, so a restart can replay the whole input. It
	// grows with the input.
	kept = new ByteArrayOutputStream();
	source = new FilterInputStream(in) {
	    public int read() throws IOException {
		int b = super.read();
		if (b >= 0)
		    kept.write(b);
		return b;
	    }
	    // super.read may return -1 at the end; only positive counts are recorded.
	    public int read(byte[] b, int off, int n) throws IOException {
		n = super.read(b, off, n);
		if (n > 0)
		    kept.write(b, off, n);
		return n;
	    }
	};
	reader = null;
	// An unsupported name falls through to ISO-8859-1 without an error.
	if (enc != null) {
	    try {
		reader = createInputStreamReader(source, enc);
		encoding = enc;
	    } catch (UnsupportedEncodingException ex) {
	    }
	}
	if (reader == null) {
	    reader = new InputStreamReader(source, Charset.forName(DEFAULT_ENCODING));
	    encoding = DEFAULT_ENCODING;
	}
    }

    public static Reader createInputStreamReader(InputStream in, String enc)
	throws UnsupportedEncodingException {
	// enc must not be null. Aliases are looked up by lowercase name, and any other name goes to
	// Java as given.
	String name = (String)encodings.get(enc.toLowerCase());
	return new InputStreamReader(in, name != null ? name : enc);
    }

    /** Returns the encoding of byte input, or null for a Reader. */
    public String getEncoding() {
	return encoding;
    }

    /**
     * Restarts decoding from the first byte with the encoding cs, when the input is a byte stream
     * and cs is supported and differs from the current one. The callback gets no new startDocument.
     */
    public boolean applyEncodingChange(String cs) {
	if (kept == null)
	    return false;
	try {
	    // The replay gives the kept bytes first, then the rest of source. Reads from source after
	    // a restart are recorded too, so a second restart still sees everything.
	    InputStreamReader r = (InputStreamReader)createInputStreamReader(
		new SequenceInputStream(new ByteArrayInputStream(kept.toByteArray()), source), cs);
	    // kept is set only by setInputStream, whose reader is always an InputStreamReader. Java's
	    // own names are compared, so two aliases of one encoding count as no change.
	    if (r.getEncoding().equals(((InputStreamReader)reader).getEncoding()))
		return false;
	    reader = r;
	} catch (UnsupportedEncodingException ex) {
	    return false;
	}
	encoding = cs;
	// Text gathered so far is dropped, and total restarts from 0 so progress counts the replay.
	// What the callback has already received is not taken back.
	pos = len = total = txtLen = 0;
	eof = false;
	rawName = null;
	return true;
    }

    /** The rest of the current element, up to its end tag, is raw text. */
    public void reqCdata() {
	// Reads the current name from tok, so it must be called while its startElement is reported,
	// before the next tag overwrites tok.
	rawName = new String(tok, 0, nameLen).toLowerCase();
    }

    public void reqScriptCdata() {
	rawName = "script";
    }

    /**
     * Lexes text ahead of the rest of the input: called while an end tag is reported, it goes right
     * after that tag.
     */
    public void insertGeneratedContent(StringBuffer sb) {
	int n = sb.length();
	// Example: 10 chars of new text with 100 unread chars left gives len 110 and pos 0. The buffer
	// never shrinks below its old size.
	char[] nb = new char[Math.max(buf.length, n + len - pos)];
	sb.getChars(0, n, nb, 0);
	System.arraycopy(buf, pos, nb, n, len - pos);
	len = n + len - pos;
	pos = 0;
	buf = nb;
    }

    public void parse() throws IOException {
	cb.startDocument(this);
	int c;
	while ((c = next()) >= 0) {
	    // Checked before '<', so markup inside script or style stays text.
	    if (rawName != null) {
		raw(c);
	    } else if (c == '<') {
		int c2 = next();
		// (char)-1 is not a letter, so at the end of input this falls to the text branch, where
		// unread(-1) does nothing. "a < b" stays text the same way.
		if (Character.isLetter((char)c2) || c2 == '_') {
		    flushText();
		    // Puts the first name char back so tag() reads the whole name.
		    unread(c2);
		    tag(false);
		} else if (c2 == '/') {
		    c = next();
		    // Only peeks: endTag reads the name from its first char.
		    unread(c);
		    if (Character.isLetter((char)c) || c == '_') {
			flushText();
			endTag(0);
		    } else {
			addText('<', false);
			addText('/', false);
		    }
		} else if (c2 == '!') {
		    flushText();
		    declaration();
		} else if (c2 == '?') {
		    flushText();
		    tag(true);
		} else {
		    addText('<', false);
		    unread(c2);
		}
	    } else if (c == '&') {
		// ent holds either the decoded char(s) or the literal text read.
		int n = entity(false);
		for (int i = 0; i < n; i++)
		    addText(ent[i], false);
	    } else {
		addText((char)c, isSpace(c));
	    }
	}
	flushText();
	cb.endDocument();
    }

    //
    // input

    private int next() throws IOException {
	// Once fill fails, eof stays set and no further read is tried.
	if (pos < len)
	    return buf[pos++];
	if (eof || !fill()) {
	    eof = true;
	    return -1;
	}
	return buf[pos++];
    }

    /** Steps back over the char next() just returned. */
    private void unread(int c) {
	// Steps back one char only, and only right after next(); fill resets pos, so a wider step
	// would read wrong data.
	if (c >= 0)
	    pos--;
    }

    /**
     * Reads the next chunk. Byte input, which is what loads a page, reports progress and stops
     * when a stop is requested.
     */
    private boolean fill() throws IOException {
	// pos and len are reset before the stop check, so a stop leaves nothing buffered. Only byte
	// input, the page load, can be stopped.
	pos = len = 0;
	if (kept != null && cb.isStopRequested())
	    return false;
	int n = reader.read(buf, 0, buf.length);
	// A read of 0 chars is treated as the end of input.
	if (n <= 0)
	    return false;
	len = n;
	total += n;
	if (kept != null) {
	    ProgressDetail detail = new ProgressDetail(buf);
	    detail.startpos = 0;
	    detail.length = n;
	    cb.progress(total, detail);
	}
	return true;
    }

    private static boolean isSpace(int c) {
	return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static boolean isNameEnd(int c) {
	return c < 0 || isSpace(c) || c == '>' || c == '/';
    }

    //
    // text

    private void addText(char c, boolean ws) {
	// A switch between whitespace and text, or a full buffer, sends the current run first.
	if (txtLen > 0 && (ws != txtWs || txtLen == txt.length))
	    flushText();
	txtWs = ws;
	txt[txtLen++] = c;
    }

    private void flushText() {
	if (txtLen == 0)
	    return;
	// The callback gets the shared txt array, which the next run overwrites.
	int n = txtLen;
	txtLen = 0;
	if (txtWs)
	    cb.ignorableWhitespace(txt, 0, n);
	else
	    cb.characters(txt, 0, n);
    }

    /**
     * Content of script or style: everything up to the end tag of rawName goes out as characters.
     */
    private void raw(int c) throws IOException {
	if (c != '<') {
	    addText((char)c, false);
	    return;
	}
	c = next();
	if (c != '/') {
	    addText('<', false);
	    unread(c);
	    return;
	}
	// Compares the chars after "</" with rawName without regard to case. "</SCRIPT>" ends script
	// content, while "</scripts" does not, because 's' is no name end.
	int i = 0;
	for (; i < rawName.length(); i++) {
	    c = next();
	    if (Character.toLowerCase((char)c) != rawName.charAt(i))
		break;
	}
	if (i == rawName.length()) {
	    c = next();
	    if (isNameEnd(c)) {
		unread(c);
		flushText();
		// Rebuilds the name in tok; endTag continues from its end and skips up to '>'.
		tokLen = 0;
		for (i = 0; i < rawName.length(); i++)
		    addTok(rawName.charAt(i));
		// Cleared before endTag, so the callback may request raw content again.
		rawName = null;
		endTag(tokLen);
		return;
	    }
	}
	// The mismatching char goes back. "</" and the matched part of the name are kept as text.
	unread(c);
	addText('<', false);
	addText('/', false);
	for (int j = 0; j < i; j++)
	    addText(rawName.charAt(j), false);
    }

    //
    // tags

    private void addTok(char c) {
	// tok doubles without limit, so a huge tag is held whole.
	if (tokLen == tok.length) {
	    char[] nt = new char[tok.length * 2];
	    System.arraycopy(tok, 0, nt, 0, tokLen);
	    tok = nt;
	}
	tok[tokLen++] = c;
    }

    /**
     * Counts up to and including the first ':'. Example: "svg:rect" gives 4, and a name with no
     * colon gives 0.
     */
    private static int prefixLength(char[] ch, int off, int n) {
	for (int i = 0; i < n; i++) {
	    if (ch[off+i] == ':')
		return i+1;
	}
	return 0;
    }

    /**
     * Reads an end tag whose first n name chars are already in tok, up to its '>'.
     */
    private void endTag(int n) throws IOException {
	tokLen = n;
	int c;
	// The name ends at whitespace, '>' or '/'. Anything after it up to '>' is skipped, so
	// attributes of an end tag are lost.
	while (!isNameEnd(c = next()))
	    addTok((char)c);
	while (c >= 0 && c != '>')
	    c = next();
	cb.endElement(tok, 0, tokLen, prefixLength(tok, 0, tokLen));
    }

    /**
     * Reads a start tag, or with pi a processing instruction, whose name has a leading '?'. The
     * attributes are reported, then the tag.
     */
    private void tag(boolean pi) throws IOException {
	tokLen = 0;
	nAttrs = 0;
	// The leading '?' becomes part of the name, so "<?xml" is reported as "?xml".
	if (pi)
	    addTok('?');
	int c;
	while (!isNameEnd(c = next()))
	    addTok((char)c);
	nameLen = tokLen;
	boolean stc = false;
	for (;;) {
	    while (isSpace(c))
		c = next();
	    if (c < 0 || c == '>')
		break;
	    // A '/' or '?' not followed by '>' is skipped, and the char after it is handled in its
	    // place.
	    if (c == '/' || c == '?') {
		int c2 = next();
		if (c2 == '>') {
		    // Only "/>" marks a self-closing tag; "?>" just ends the tag.
		    stc = c == '/';
		    break;
		}
		c = c2;
		continue;
	    }
	    int a = tokLen;
	    do {
		addTok((char)c);
		c = next();
	    } while (!isNameEnd(c) && c != '=');
	    int aLen = tokLen - a;
	    while (isSpace(c))
		c = next();
	    // With no '=', the value points at the name, so "checked" has the value "checked".
	    int v = a, vLen = aLen;
	    if (c == '=') {
		c = next();
		while (isSpace(c))
		    c = next();
		v = tokLen;
		if (c == '"' || c == '\'')
		    c = value(c);
		else {
		    // Puts the char back for value(-1). With "a=>", value reads '>' at once, giving an
		    // empty value and ending the tag.
		    unread(c);
		    c = value(-1);
		}
		vLen = tokLen - v;
	    }
	    // Grows before a fifth slot could run past the end.
	    if (nAttrs * 5 + 5 > attrs.length) {
		int[] na = new int[attrs.length * 2];
		System.arraycopy(attrs, 0, na, 0, attrs.length);
		attrs = na;
	    }
	    attrs[nAttrs*5] = a;
	    attrs[nAttrs*5+1] = aLen;
	    // Names in a processing instruction have no prefix.
	    attrs[nAttrs*5+2] = pi ? 0 : prefixLength(tok, a, aLen);
	    attrs[nAttrs*5+3] = v;
	    attrs[nAttrs*5+4] = vLen;
	    nAttrs++;
	}
	// Offsets, not array references, are stored, so they stay valid after addTok replaces tok. All
	// attributes come before startElement.
	for (int i = 0; i < nAttrs * 5; i += 5)
	    cb.elementAttribute(tok, attrs[i], attrs[i+1], attrs[i+2], attrs[i+3], attrs[i+4]);
	cb.startElement(tok, 0, nameLen, pi ? 0 : prefixLength(tok, 0, nameLen), stc);
    }

    /**
     * Reads an attribute value into tok, up to the quote q, or with q = -1 up to whitespace or '>'.
     * Line feeds are dropped, carriage returns and tabs become spaces. Returns the char after the
     * value.
     */
    private int value(int q) throws IOException {
	int c;
	for (;;) {
	    c = next();
	    if (c < 0)
		return c;
	    // A quoted value ends only at its own quote, so '>' inside quotes is part of the value.
	    if (q < 0 ? isSpace(c) || c == '>' : c == q)
		break;
	    if (c == '&') {
		int n = entity(true);
		for (int i = 0; i < n; i++)
		    addTok(ent[i]);
	    } else if (c == '\r' || c == '\t') {
		addTok(' ');
	    } else if (c != '\n') {
		addTok((char)c);
	    }
	}
	// A quoted value consumes its closing quote and returns the char after it. An unquoted value
	// returns its terminator for the caller to handle.
	return q < 0 ? c : next();
    }

    /**
     * After "<!": a comment, reported as "!--" once its "-->" is read, or a declaration such as
     * "!DOCTYPE", reported by its name.
     */
    private void declaration() throws IOException {
	tokLen = 0;
	addTok('!');
	int c = next();
	if (c == '-') {
	    c = next();
	    if (c == '-') {
		addTok('-');
		addTok('-');
		int dashes = 0;
		while ((c = next()) >= 0) {
		    // The comment ends at the first '>' after two or more dashes, so "--->" and "<!---->"
		    // both close. Its body is not reported.
		    if (c == '>' && dashes >= 2)
			break;
		    dashes = c == '-' ? dashes + 1 : 0;
		}
		// Makes both loops below stop at once, even at the end of input.
		c = '>';
	    } else {
		// "<!-" without a second dash keeps the dash in the name, and c continues that name.
		addTok('-');
	    }
	}
	while (!isNameEnd(c)) {
	    addTok((char)c);
	    c = next();
	}
	nameLen = tokLen;
	while (c >= 0 && c != '>')
	    c = next();
	// A declaration is reported as a start tag with no attributes, no prefix and no "/>".
	cb.startElement(tok, 0, nameLen, 0, false);
    }

    /**
     * After '&': puts the decoded reference in ent, or the text read when it is none, and returns
     * its length. A named reference needs its ';' when followed by '=' in an attribute value.
     */
    private int entity(boolean inAttr) throws IOException {
	int n = 0;
	ent[n++] = '&';
	int c = next();
	if (c == '#') {
	    ent[n++] = '#';
	    c = next();
	    int radix = 10;
	    if (c == 'x' || c == 'X') {
		ent[n++] = (char)c;
		radix = 16;
		c = next();
	    }
	    int start = n;
	    int code = 0;
	    // code is never above 0x10FFFF before the multiply, so code * 16 + 15 fits in an int. Once
	    // past that limit, code stays -1.
	    while (c >= 0 && Character.digit((char)c, radix) >= 0 && n < ent.length) {
		ent[n++] = (char)c;
		if (code >= 0)
		    code = code * radix + Character.digit((char)c, radix);
		if (code > 0x10ffff)
		    code = -1;
		c = next();
	    }
	    // A ';' is consumed; any other char goes back.
	    if (c != ';')
		unread(c);
	    // A reference with no digits, a value of 0, an out-of-range value or a surrogate is kept
	    // as written. For example, "&#xD800;" stays as text.
	    if (n == start || code <= 0 || (code >= 0xd800 && code <= 0xdfff)) {
		if (c == ';')
		    ent[n++] = ';';
		return n;
	    }
	    // Writes one char, or a surrogate pair for codes of 0x10000 and up, and returns that
	    // count.
	    return Character.toChars(code, ent, 0);
	}
	// Names are matched with case, so "Agrave" and "agrave" are different chars.
	while (c >= 0 && Character.isLetterOrDigit((char)c) && n < ent.length) {
	    ent[n++] = (char)c;
	    c = next();
	}
	Character ch = (Character)entities.get(new String(ent, 1, n - 1));
	// Without ';', a name is still decoded ("&amp" gives "&"), except in an attribute value before
	// '='. So "?a=1&copy=2" keeps "&copy".
	if (ch != null && (c == ';' || !(inAttr && c == '='))) {
	    if (c != ';')
		unread(c);
	    ent[0] = ch.charValue();
	    return 1;
	}
	// An unknown name stays as the text read, and the char that stopped it goes back.
	unread(c);
	return n;
    }
}
