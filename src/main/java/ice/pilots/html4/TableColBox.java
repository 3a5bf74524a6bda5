/*
 * Builds the box for a table column or column group: it records how many columns it spans and, for
 * a group, keeps a linked list of its column boxes, which cells reach through
 * TableCellBox.setCellColBox to inherit background, alignment and width.
 */
package ice.pilots.html4;

class TableColBox extends CSSBox {
    private DElement element;
    CSSBox firstCol;
    CSSBox lastCol;
    boolean isColGroup = false;
    int span = 1;

    TableColBox(DElement element, CSSAttribs css,
                 CSSLayout cssLayout, boolean isColGroup) {
        super(css, cssLayout);
        this.element = element;
        this.isColGroup = isColGroup;
        // Values of 0 or below give 1 and values above 1000 are capped at 1000.
        int i = element.getAttributeAsInt("span");
        if (i <= 0)
            span = 1;
        else if (i > 1000)
            span = 1000;
        else
            span = i;
        if (isColGroup) {
            // A colgroup with col children spans as many columns as they do,
            // regardless of its own span attribute.
            int length = 0;
            // Each child with tagId 20 adds its own span, clamped the same way; e.g. spans 2, 0
            // and 3 give a group span of 6.
            for (DNode n = element.getFirstChildImpl(); n != null; n = n.next)
                if (n instanceof DElement && ((DElement) n).tagId == 20) {
                    i = ((DElement) n).getAttributeAsInt("span");
                    length += i <= 0 ? 1 : Math.min(i, 1000);
                }
            if (length > 0)
                span = length;
        }
    }
    /**
     * Disposes each column child before dropping the list ends.
     */
    void dispose() {
        CSSBox box = firstCol;
        while (box != null) {
            CSSBox next = box.next;
            box.dispose();
            box = next;
        }
        lastCol = null;
        firstCol = null;
        super.dispose();
        element = null;
    }
    CSSBox getFirstChild() {
        return firstCol;
    }
    DNode getDomNode() {    
        return element;
    }
    CSSBox addChild(CSSBox child) {
        // Only plain column boxes are linked, and only into a group; anything else is dropped and
        // the group is still returned.
        if (!(child instanceof TableColBox) || !isColGroup || 
                ((TableColBox) child).isColGroup)
            return this;
        if (firstCol == null) {
            lastCol = child;
            firstCol = lastCol;
            child.next = null;
        }
        else {
            lastCol.next = child;
            child.next = null;
            lastCol = child;
        }
        child.setParentBox(this);
        return this;
    }
    public String toString() {
        return "tablecol" + super.toString();
    }
}
