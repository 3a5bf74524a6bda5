package ice.storm;

import java.awt.Graphics;

/**
 * Lays out and prints a pilot's content page by page.
 *
 * @see Pilot#createPrinter()
 */
public interface StormPrinter {

    /**
     * Set before layoutNextPage, which lays pages out to this size.
     */
    void setPageSize(int pageWidth, int pageHeight);

    /** Lays out the next page; false when there is none left. */
    boolean layoutNextPage();

    /**
     * Prints the page laid out by the last layoutNextPage.
     */
    void printPage(Graphics g);

    void dispose();
}
