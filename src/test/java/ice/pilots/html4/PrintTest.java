package ice.pilots.html4;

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
                BufferedImage page = new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB);
                Graphics g = page.getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, 400, 500);
                printer.printPage(g);
                g.dispose();
                int[] rgb = page.getRGB(0, 0, 400, 500, null, 0, 400);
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
}
