/*
 * Resolves DOM nodes to their CSS layout boxes and answers geometry, focus and inline-style
 * requests through those boxes. getCSSBox remembers each lookup in a table, and every other
 * node-based method starts from it. changeStyle writes a chain of style declarations straight into
 * a box's computed CSS, then asks the layout's listener for a repaint. Document width and height
 * come from the layout itself.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class TheView implements AbstractView {


    private DDocument doc;
    private CSSLayout cssLayout;

    /**
     * Maps each DNode to its CSSBox; it is emptied by clear, by dispose, and by getCSSBox when the
     * mutation counts differ.
     */
    private Hashtable cache=new Hashtable();
    private int mutation;


    TheView(DDocument _doc,CSSLayout _cssLayout) {
        this.doc=_doc;
        this.cssLayout=_cssLayout;
    }

    void clear() {
        cache.clear();
    }

    void dispose() {
      if (cache!=null) cache.clear();
      doc=null;
      cssLayout=null;
    }


    public DocumentView getDocument() {
        return doc;
    }


    int getDocumentWidth() {
        return cssLayout.getWidth();
    }

    int getDocumentHeight() {
        return cssLayout.getHeight();
    }

    public void findBoundingBox(DNode node,Rectangle rect) {
         CSSBox box=getCSSBox(node);
        if (box!=null)
            box.findBoundingBox(rect);
    }
    public void findPosition(DNode node,java.awt.Point point) {
        CSSBox box=getCSSBox(node);
        if (box!=null)
            box.findAbsolutePosition(point);
    }

    public void giveFocus(DElement element) {
        // A null element is passed on to the focus manager too, not only focusable ones.
        if (element==null || element.isFocusable()){
            FocusManager man=cssLayout.getFocusManager();
            if (man!=null){
              man.setFocusedBox(element);
            }
        }
    }

    /**
     * Returns false when the node has no box or when applying a declaration throws.
     */
    boolean changeStyle(DElement element,CSSDecl style) {
      boolean refresh=true;
      try{
        CSSBox box=getCSSBox(element);
        if (box==null) return false;
        CSSAttribs parentCss=null;
        if (box.getParentBox()!=null) {
            parentCss=box.getParentBox().css;
        }


        while (style!=null) {
            // Top and left are saved before apply so the box origin shifts by the change; for
            // example, left going from 10 to 25 moves ox by 15.
            int oy,ox;
            oy=box.css.top;
            ox=box.css.left;

            CSSLookup.apply (box.css, style, cssLayout.getZoom(), parentCss);

        // Once id 39 or 46 clears refresh, it stays false for the rest of the chain, so no repaint
        // is requested.
        switch(style.id){
            case 39:
                refresh=false;
                break;
            case 46:
                refresh=false;
                break;
            case 52:
                //move the box by the change of left
                box.ox+=box.css.left-ox;
                break;
            case 94:
                //move the box by the change of top
                box.oy+=box.css.top-oy;
                break;
         }

            style=style.next;
        }

        if (refresh ) {
            if( cssLayout.listener!=null)
                cssLayout.listener.reqRepaint();
        }
        return refresh;
    }catch(Exception e){
        System.out.println("style not changed");
        refresh=false;
    }
      return refresh;
    }

 //method: getCSSBox(DNode source)
 //call CSSLayout.findCSSBox to find the visible box for the given dnode, if such box exists return it otherwise null.
  final CSSBox getCSSBox(DNode source) {
    // Cached boxes are dropped whenever the document's mutation count differs from the stored one.
    if (doc.mutation!=mutation)
        cache.clear();

    CSSBox box=(CSSBox) cache.get(source);
    if (box==null) {
        box =cssLayout.findCSSBox(source);
        if (box!=null)
            cache.put(source,box);
    }
    return box;
  }

}
