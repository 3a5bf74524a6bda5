/*
 * Parses a spaced comma list: percent gives type 1, stars give type 2 with a bare * counting as 1,
 * and plain numbers give type 0.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CoordsListTest {

    @Test
    public void parsesPercentRelativeAndPixelLengths() {
        CoordsList l = new CoordsList(" 30% , * ,100, 2*");
        assertArrayEquals(new int[] {30, 1, 100, 2}, l.getListOfValues());
        assertArrayEquals(new int[] {1, 2, 0, 2}, l.getListOfTypes());
    }
}
