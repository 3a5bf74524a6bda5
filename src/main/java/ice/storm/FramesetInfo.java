package ice.storm;

import java.util.Vector;

/**
 * A frameset of a viewport: its rows and columns, and the frames
 * (viewports) and nested framesets filling its cells row by row.
 * The sizes are values with types: 0 = pixels, 1 = percent,
 * 2 = relative (the value is the weight of "*", "2*").
 */
class FramesetInfo {

    private int[] colValues, colTypes, rowValues, rowTypes;
    private FramesetInfo parent;
    private Vector children = new Vector();

    FramesetInfo(int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes) {
        this.colValues = colValues;
        this.colTypes = colTypes;
        this.rowValues = rowValues;
        this.rowTypes = rowTypes;
    }

    void addChild(FramesetInfo child) {
        // Only nested framesets get a parent. Viewport children do not.
        child.parent = this;
        children.addElement(child);
    }

    void addChild(Viewport v) {
        children.addElement(v);
    }

    FramesetInfo getParent() {
        return parent;
    }

    boolean canAddChild() {
        // The number of cells is columns times rows. For example, 2 columns and 3 rows take 6
        // children.
        return children.size() < colValues.length * rowValues.length;
    }

    void dispose() {
        for (int i = 0; i < children.size(); i++) {
            // Nested framesets are disposed recursively. Viewport children are only dropped from
            // the list.
            Object o = children.elementAt(i);
            if (o instanceof FramesetInfo)
                ((FramesetInfo)o).dispose();
        }
        children.removeAllElements();
        parent = null;
    }

    /**
     * Places the children in their cells; children past the last cell
     * are not laid out.
     */
    void layout(int x, int y, int width, int height) {
        int[] w = split(colValues, colTypes, width);
        int[] h = split(rowValues, rowTypes, height);
        int n = Math.min(children.size(), w.length * h.length);
        int cy = y;
        for (int i = 0; i < n; i++) {
            int c = i % w.length;
            int r = i / w.length;
            // At the start of each row after the first, y moves down by the height of the row
            // above. x restarts at the left every cell.
            if (c == 0 && r > 0)
                cy += h[r - 1];
            int cx = x;
            for (int j = 0; j < c; j++)
                cx += w[j];
            Object o = children.elementAt(i);
            if (o instanceof Viewport)
                ((Viewport)o).viewportLayout(cx, cy, w[c], h[r]);
            else
                ((FramesetInfo)o).layout(cx, cy, w[c], h[r]);
        }
    }

    /**
     * Pixels and percents first, the rest shared by the relative
     * weights; the last cell takes what is left so the cells fill
     * the extent.
     */
    private static int[] split(int[] values, int[] types, int total) {
        // values and types must have the same length.
        int[] s = new int[values.length];
        int left = total;
        int weights = 0;
        for (int i = 0; i < s.length; i++) {
            // In the first pass, relative cells only add their weight. If the total weight is 0,
            // relative cells stay 0 unless they are last.
            if (types[i] == 2) {
                weights += values[i];
                continue;
            }
            // Percentages round down. For example, 33% of 500 is 165.
            s[i] = types[i] == 1 ? total * values[i] / 100 : values[i];
            left -= s[i];
        }
        int used = 0;
        for (int i = 0; i < s.length; i++) {
            if (types[i] == 2 && left > 0 && weights > 0)
                s[i] = left * values[i] / weights;
            if (i == s.length - 1)
                s[i] = Math.max(0, total - used);
            used += s[i];
        }
        return s;
    }
}
