/*
 * Keeps an ordered list of medium strings. The list can be set from comma- or whitespace-separated
 * text, read back joined with a comma and a space, and tested against a medium by worksWith.
 */
package ice.pilots.html4;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.stylesheets.MediaList;

public class DMediaList implements MediaList {

  private Vector v = new Vector();

  public DMediaList() {
  }

  public String getMediaText() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      sb.append(v.elementAt(i).toString());
      if (i < v.size() - 1)
        sb.append(", ");
    }
    return sb.toString();
  }

  public void setMediaText(String mediaText) {
    // Tokens are added to the entries already held. For example, screen, print gives two entries,
    // which getMediaText joins back as screen, print.
    StringTokenizer st = new StringTokenizer(mediaText, " \t\n\r\f,");
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      v.addElement(s);
    }
  }

  public String getCssText() {
    return getMediaText();
  }

  public void setCssText(String cssText) {
    setMediaText(cssText);
  }

  public int getLength() {
    return v.size();
  }

  public String item(int index) {
    // Vector.elementAt throws for an index outside the list.
    return ((String) v.elementAt(index));
  }

  public void delete(String oldMedium) {
    // Removes only the first equal entry.
    v.removeElement(oldMedium);
  }

  public void append(String newMedium) {
    v.addElement(newMedium);
  }

  // Non-CSSOM function
  boolean worksWith(String medium) {
    // An empty list matches every medium. Otherwise the list needs an entry that is all or an
    // exact, case-sensitive match.
    if (v.size() == 0)
      return true;
    for (int i = 0; i < v.size(); i++) {
      String s = (String) v.elementAt(i);
      if (s.equals("all") || s.equals(medium))
        return true;
    }
    return false;
  }

  // MediaList members under their final names
  public void deleteMedium(String oldMedium) {
    delete(oldMedium);
  }

  public void appendMedium(String newMedium) {
    append(newMedium);
  }
}
