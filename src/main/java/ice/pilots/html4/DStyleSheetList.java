/*
 * Implements StyleSheetList over an ordered, growable array of sheets. addStyleSheet appends,
 * removeStyleSheet closes the gap and keeps the order, and clear empties the list but keeps the
 * capacity.
 */
package ice.pilots.html4;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class DStyleSheetList implements StyleSheetList
{
    private DStyleSheet[] ss;
    /**
     * Starting capacity; it doubles whenever the array is full, so 8 becomes 16, then 32.
     */
    private int maxNum=8;
    private int num;

    DStyleSheetList()
    {
        ss=new DStyleSheet[maxNum];
    }

    void clear()
    {
        // Slots are nulled so that dropped sheets are no longer referenced; the array size is
        // kept.
        for (int i=0;i<num;i++) {
            ss[i]=null;
        }
        num=0;
    }

    void addStyleSheet(DStyleSheet sheet)
    {
        if (num==maxNum) {
            maxNum=maxNum*2;
            DStyleSheet[] elems=new DStyleSheet[maxNum];
            System.arraycopy(ss,0,elems,0,num);
            ss=elems;
        }
        ss[num++]=sheet;
    }

    /**
     * Removes only the first slot holding this exact object (compared by ==). Later duplicates
     * stay, and a sheet that is not in the list leaves it unchanged.
     */
    void removeStyleSheet(DStyleSheet sheet)
    {
        int i=0;
        while (i<num) {
            if (ss[i]==sheet) {
                break;
            }
            i++;
        }
        if (i<num) {
            // Shifts the later sheets one slot left, then clears the old last slot.
            while (i<(num-1)) {
                ss[i]=ss[i+1];
                i++;
            }
            ss[i]=null;
            num--;
        }		
    }

    // --- StyleSheetList ---

    public int getLength()
    {
        return num;
    }

    public StyleSheet item(int index)
    {
        // An index outside 0..num-1 gives null.
        if (index<0 || index>=num) return null;
        return ss[index];
    }
}
