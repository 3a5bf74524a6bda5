/*
 * Exposes a window of a character buffer, set by startpos and length, that callers copy out.
 */
package ice.pilots.html4;

public class ProgressDetail {
  private char[] buf;
  int startpos;
  int length;

  ProgressDetail(char[] buf) {
    this.buf = buf;
  }

  public int getNumCharacters() {
    return length;
  }

  public void copyCharacters(char[] buf) {
    System.arraycopy(this.buf, startpos, buf, 0, length);
  }
}
