package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The printer of a shown page lays it out in pages of the given size.
 */
public class PrintTest {

    /** The printer's current page on a white sheet 400 pixels wide. */
    private static BufferedImage sheet(StormPrinter printer, int height) {
        // Filled white first, so anything the printer leaves undrawn reads as white.
        BufferedImage sheet = new BufferedImage(400, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = sheet.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, height);
        printer.printPage(g);
        g.dispose();
        return sheet;
    }

    @Test
    public void printsAsManyPagesAsTheContentNeeds() throws Exception {
        RenderTest.View view = new RenderTest.View(400, 300);
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 60; i++)
                sb.append("<p>paragraph ").append(i).append("</p>");
            view.show(sb.append("<table border=1><tr><td>last</td></tr></table>").toString());

            StormPrinter printer = view.pilot.createPrinter();
            printer.setPageSize(400, 500);
            // Height of the laid-out page, used to bound the page count.
            int height = ((CSSLayout) printer).getHeight();
            Vector pages = new Vector();
            // Capped at 100 so a printer that never finishes fails the test instead of looping.
            while (printer.layoutNextPage() && pages.size() < 100) {
                int[] rgb = sheet(printer, 500).getRGB(0, 0, 400, 500, null, 0, 400);
                pages.addElement(rgb);
            }
            printer.dispose();
            // pages are 490 pixels high and break between blocks, never after the content
            assertTrue(pages.size() >= (height + 489) / 490);
            assertTrue(pages.size() <= height / 400 + 1);
            for (int i = 0; i < pages.size(); i++) {
                int[] rgb = (int[]) pages.elementAt(i);
                int dark = 0;
                for (int j = 0; j < rgb.length; j++)
                    if ((rgb[j] & 0xff) < 128)
                        dark++;
                assertTrue("page " + i + " is blank", dark > 100);
                if (i > 0)
                    assertFalse(Arrays.equals(rgb, (int[]) pages.elementAt(i - 1)));
            }
        } finally {
            view.close();
        }
    }

    @Test
    public void aBlockPastThePageEndStillEndsThePrinting() throws Exception {
        RenderTest.View view = new RenderTest.View(400, 300);
        try {
            // no forced break, and the block ends less than a page past the first page end
            view.show("<div style=\"height: 700px; background: black\"></div>");
            StormPrinter printer = view.pilot.createPrinter();
            printer.setPageSize(400, 500);
            int pages = 0;
            // Capped at 10 so that a printer which never stops gives a count instead of hanging; a
            // 700 px block needs at most 3 pages.
            while (printer.layoutNextPage() && pages < 10)
                pages++;
            printer.dispose();
            assertTrue("pages: " + pages, pages <= 3);
        } finally {
            view.close();
        }
    }

    /**
     * Prints a page of red image lines ending in a forced break and checks that every image
     * shows whole, once: the breaks fall between lines, never through one.
     */
    private static void assertLinesWhole(RenderTest.View view, String lines, int images) throws Exception {
        view.png("r.png");
        view.show("<body style=\"margin: 0\">" + lines
                + "<div style=\"page-break-before: always\">end</div>");
        StormPrinter printer = view.pilot.createPrinter();
        printer.setPageSize(400, 500);
        int seen = 0;
        for (int page = 0; printer.layoutNextPage() && page < 20; page++) {
            BufferedImage sheet = sheet(printer, 500);
            int run = 0;
            for (int y = 0; y < 500; y++) {
                // Column 30 lies inside every 50 px wide image, because the body margin is 0. A
                // run of red rows is one image, and only 40 or 100 rows means it is whole. A run
                // is counted only when a non-red row ends it.
                if ((sheet.getRGB(30, y) & 0xffffff) == 0xff0000) {
                    run++;
                } else if (run > 0) {
                    assertTrue("page " + page + ": an image cut to " + run + " rows", run == 40 || run == 100);
                    run = 0;
                    seen++;
                }
            }
        }
        printer.dispose();
        assertEquals(images, seen);
    }

    @Test
    public void pagesBreakBetweenLines() throws Exception {
        RenderTest.View view = new RenderTest.View(400, 300);
        try {
            // Each image is followed by text and a br, so each image sits on a line of its own.
            String img = "<img src=r.png width=50 height=40> x<br>";
            StringBuffer sb = new StringBuffer();
            // paragraphs set apart by margins
            for (int i = 0; i < 8; i++)
                sb.append("<p style=\"margin: 30px 0\">").append(img).append(img).append(img).append("</p>");
            // Eight paragraphs of three images each make 24.
            assertLinesWhole(view, sb.toString(), 24);
            // one paragraph over several pages whose first line is taller than the others
            sb.setLength(0);
            // A 100 px first line followed by thirty 40 px lines makes 31 images.
            sb.append("<p><img src=r.png width=50 height=100> x<br>");
            for (int i = 0; i < 30; i++)
                sb.append(img);
            assertLinesWhole(view, sb.append("</p>").toString(), 31);
        } finally {
            view.close();
        }
    }

    @Test
    public void aFullPageFitsOnItsSheet() throws Exception {
        RenderTest.View view = new RenderTest.View(400, 300);
        try {
            view.show("<div style=\"height: 2000px; background: black\"></div>");
            StormPrinter printer = view.pilot.createPrinter();
            printer.setPageSize(400, 500);
            printer.layoutNextPage();
            // drawn on a taller sheet, nothing of the 500 pixel page falls below it
            BufferedImage sheet = sheet(printer, 520);
            printer.dispose();
            // Row 480 is near the bottom of the page and still inside the black block; rows 500 to
            // 519 must stay white.
            assertEquals(0, sheet.getRGB(200, 480) & 0xffffff);
            for (int y = 500; y < 520; y++)
                assertEquals("row " + y, 0xffffff, sheet.getRGB(200, y) & 0xffffff);
        } finally {
            view.close();
        }
    }
}
