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
            int height = ((CSSLayout) printer).getHeight();
            Vector pages = new Vector();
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
            assertEquals(0, sheet.getRGB(200, 480) & 0xffffff);
            for (int y = 500; y < 520; y++)
                assertEquals("row " + y, 0xffffff, sheet.getRGB(200, y) & 0xffffff);
        } finally {
            view.close();
        }
    }
}
