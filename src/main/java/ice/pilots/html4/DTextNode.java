/*
 * Holds a text node's own copy of its characters, along with break offsets that are recomputed on
 * construction and on every setData. Preformatted text breaks only after newlines. Other text also
 * breaks after each run of spaces, or at word boundaries for the locale string checked in init.
 * appendData and insertData rebuild the whole string through setData, which also bumps the
 * document's mutation counter. The node has no children, so child operations return null.
 */
package ice.pilots.html4;

import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
* Text node of the document; the text is scanned for break offsets
* which the layout engine uses to break lines.
* A negative offset marks a line break after a newline character.
*/
public class DTextNode extends DNode implements Text,CharacterData
{
    /**
     * Chosen at construction and carried over by cloneNode.
     */
    private boolean isPre = false;

    char[] text;

    /**
     * numBreaks is the array length. In init it is counted before the offsets are collected, and a
     * run of spaces then takes one slot, so slots past the last collected offset stay 0.
     */
    int[] breakOffset;
    int numBreaks;

    DTextNode(DDocument doc, char[] chars, int offset, int len, boolean isPre)
    {
        super(doc);
        this.isPre = isPre;

        // A copy, so later changes to the caller's buffer do not reach this node.
        text=new char[len];
        System.arraycopy(chars,offset,text,0,len);
        if (isPre) {
            initPre();
        } else {
            init();
        }
    }

    /**
     * The first pass counts the newlines and the second fills offsets. Newline i becomes -(i+1),
     * so "a\nb\n" gives -2 and -4, and no entry is ever 0.
     */
    private final void initPre()
    {
        // scan the text for \n chars
        numBreaks = 0;
        int count = 0;
        for (int i=0; i<text.length; ++i)
            if (text[i] == '\n')
                ++numBreaks;
        breakOffset = new int[numBreaks];
        for (int i=0; i<text.length; ++i)
            if (text[i] == '\n')
                breakOffset[count++] = -i - 1;
    }

    /**
     * Word boundaries from a BreakIterator are used only for the locale string tested below. Any
     * other locale counts each space and each newline as one possible break.
     */
    private final void init()
    {
        numBreaks = 0;

        Locale locale = Locale.getDefault();
        BreakIterator bi = BreakIterator.getWordInstance(locale);

        if (locale.toString().equals("zh_ZN")) {
            // calculate the number of breaks from the word boundaries:
            bi.setText(new String(text));
            bi.first();
            while (bi.next()!=BreakIterator.DONE) {
                ++numBreaks;
            }
            // One boundary fewer is kept than next() reported.
            if (numBreaks > 0)
                --numBreaks;
        } else {
            for (int i=0; i<text.length; ++i) {
                if (text[i] == ' ' || text[i] == '\n') {
                    ++numBreaks;

                }
            }
        }

        // now collect the offsets
        breakOffset = new int[numBreaks];
        int count=0;
        int p0 = 0;
        bi.setText(new String(text));
        while (p0 < text.length) {
            int p1;

            if (locale.toString().equals("zh_ZN")) {

                if ((p1=bi.next())==BreakIterator.DONE)
                    break;
                p0 = p1;
            } else {

                // Advances p0 to the next space or newline, or to the end of the text.
                while (p0 < text.length)
                {
                    if (text[p0]==' ') {
                        break;
                    } else if (text[p0]=='\n') {
                        break;
                    }
                    p0++;
                }
            }
            if (p0 >= text.length)
                break;

            // The stored offset is the position just after the newline, negated.
            if (text[p0]=='\n') { // BREAK
                breakOffset[count++]=-(++p0);
            } else {
                // Skips the whole run of spaces, so "ab  cd" yields the single offset 4. A
                // trailing space yields an offset equal to the text length.
                while (p0<text.length) {
                    if (text[p0]==' ') {
                        p0++;
                    } else {
                        break;
                    }
                }
                breakOffset[count++]=p0;
            }

        }
    }

    public int getNameId()
    {
        return 92;
    }

    /**
     * True only for text made of one single space.
     */
    boolean isEmpty()
    {
        boolean isEmpty=false;
        if (text.length==1 && text[0]==' ') {
            isEmpty=true;
        }
        return isEmpty;
    }

    // Node

    public short getNodeType()
    {
        return Node.TEXT_NODE;
    }

    public String getNodeName()
    {
        return "#text";
    }

    public String getNodeValue()
    {
        // Builds a new String on each call.
        return new String(text);
    }

    /**
     * Text nodes take no children: this and the next three child methods change nothing and return
     * null.
     */
    public Node appendChild(Node newChild)
    {
        return null;
    }

    public Node removeChild(Node oldChild)
    {
        return null;
    }

    public Node getFirstChild()
    {
        return null;
    }

    public Node getLastChild()
    {
        return null;
    }

    // ------- CharacterData

    public String getData()
    {
        return new String(text);
    }

    public void setData(String newData)
    {
        // The new array replaces the old one, and the break offsets are rebuilt for the whole
        // text.
        text=newData.toCharArray();
        // redo the break offsets
        if (isPre) {
            initPre();
        } else {
            init();
        }
        doc.mutation++;
    }

    public int getLength()
    {
        return text.length;
    }

    public String substringData(int offset,int count)
    {
        // The String constructor throws when offset and count fall outside the text.
        return new String(text,offset,count);
    }

    public void appendData(String newData)
    {
        setData(getData()+newData);
    }

    public void insertData(int offset,String newData)
    {
        String data=getData();
        // offset must lie in 0..length, or substring throws before anything is changed.
        setData(data.substring(0,offset)+newData+data.substring(offset));
    }

    public void deleteData(int offset,int count)
    {
        // TODO
    }

    public void replaceData(int offset,int count,String newData)
    {
        // TODO
    }

    // -------  Text

    public Text splitText(int offset)
    {
        // TODO
        return null;
    }

    public Node cloneNode(boolean deep)
    {
        // Copies the text and the pre flag; deep makes no difference because there are no
        // children.
        return new DTextNode(doc,text,0,text.length, isPre);
    }

    public String toString()
    {
        return getData();
    }

    // DOM Level 3 members
    public boolean isElementContentWhitespace()
    {
        return false;
    }

    public String getWholeText()
    {
        return getData();
    }

    public Text replaceWholeText(String content)
    {
        return null;
    }
}
