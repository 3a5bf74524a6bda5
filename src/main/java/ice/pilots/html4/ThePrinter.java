package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

//////////////////////////////////////////////////////////
//  This class lays out the document for printing and splits it into pages,
//  preferring page breaks in between blocks and table rows.
//////////////////////////////////////////////////////////
class ThePrinter extends CSSLayout implements StormPrinter {
    private int pageWidth;
    private int pageHeight;

    private int startPageY = -1;
    private int endPageY;
    private boolean done = false;
    private DDocument doc;
    private int startx=12;
    private int starty=5;

    private Vector naturalPageBreaks=new Vector();
    private Vector forcedPageBreaks=new Vector();

    ThePrinter(DDocument doc, CSSMatcher matcher) {
      super(doc,matcher);
        this.doc=doc;
        System.out.println("Print ver.2 in use...URL:"+doc.baseURL);
    }

//lays out the document for the given page size and gathers the possible page breaks.
    public void setPageSize(int _pageWidth, int _pageHeight) {
        // The printable area is the page size less a 20 pixel horizontal and 10 pixel vertical
        // margin; layout and page slicing both use these reduced sizes, and printPage draws the
        // slice startx, starty into the page, within those margins.
        this.pageWidth = _pageWidth-20;
        this.pageHeight = _pageHeight-10;
      layout(pageWidth, pageHeight);

      record_r(topBox);//collect the y positions of block and row boundaries starting at topBox

      //naturalPageBreaks now has absolute y positions of begin and ends of the recorded blocks. sort the list.
        for (int i=naturalPageBreaks.size()-1;i>=0;i--){
         boolean nochange=true;
          for (int j=0;j<i;j++){
              Integer p1=(Integer)naturalPageBreaks.elementAt(j);
              Integer p2=(Integer)naturalPageBreaks.elementAt(j+1);
             int y1=p1.intValue();
             int y2=p2.intValue();
             if (y1>y2){
              naturalPageBreaks.removeElementAt(j);
              naturalPageBreaks.insertElementAt(new Integer(y2),j);
              naturalPageBreaks.removeElementAt(j+1);
              naturalPageBreaks.insertElementAt(new Integer(y1),j+1);
              nochange=false;
             }
          }
            if (nochange) break;
        }

    }

/**
 * Constructs the list of y values of possible page breaks.
 * For each block the absolute top and bottom are recorded, and pure blocks are
 * peeled off into their children. For tables the top and bottom of each row are
 * recorded, and tables nested in cells are handled the same way.
 * Blocks requesting a page break before or after them are recorded as forced breaks.
 */
  private void record_r(CSSBox box){
    if(box instanceof TableBox) {
        for (CSSBox rowGroup = ((TableBox)box).getfirstRowGroup(); rowGroup != null; rowGroup = rowGroup.next) {
            // A group that is not a row group ends the whole table scan, including any later row
            // groups.
            if (!(rowGroup instanceof TableRowGroupBox)) return;
            for (CSSBox row = ((TableRowGroupBox)rowGroup).firstRow; row != null; row = row.next) {
                Point rpoint = new Point();
                row.findAbsolutePosition(rpoint);
                naturalPageBreaks.addElement(new Integer(rpoint.y));
                naturalPageBreaks.addElement(new Integer(rpoint.y+row.height));
                //look for nested tables in the cells of the row
                for (CSSBox cellBox = (BlockBox) row.getFirstChild(); cellBox != null; cellBox = cellBox.next) {
                    for (CSSBox inlineBox = ((BlockBox) cellBox).first; inlineBox != null; inlineBox = inlineBox.next) {
                        if(inlineBox!=null && inlineBox instanceof TableBox){
                          record_r(inlineBox);
                    }
                    }
                }
            }//end rows for loop
        }//end tablerowgroup loop
    }//if box tablebox
    else if(box instanceof BlockBox){
        BlockBox block=(BlockBox)box;
          // Index 0 asks for the before setting and index 1 for the after setting; only the value
          // 1 is recorded as a forced break.
          int mustBreakBefore = block.css.getPageBreak(0);
          int mustBreakAfter = block.css.getPageBreak(1);
          if (mustBreakBefore != 0 || mustBreakAfter != 0) {
              Point point = new Point();
              block.findAbsolutePosition(point);
              // Both the forced and the natural breaks are taken from the outer edge of the top
              // border, so a cut lands above the border rather than through it.
              point.y -= block.css.border_top_width;
              if (mustBreakBefore == 1)
                  forcedPageBreaks.addElement(new Integer(point.y));
              if (mustBreakAfter == 1)
                  forcedPageBreaks.addElement(new Integer(point.y+block.height));
          }
        Point point = new Point();
        block.findAbsolutePosition(point);
        point.y -= block.css.border_top_width;
        naturalPageBreaks.addElement(new Integer(point.y));
        naturalPageBreaks.addElement(new Integer(point.y+block.height));
        //peel off pure blocks into their children
          if (block.isPureBlock){
              CSSBox childbox=block.first;
              while(childbox!=null){
                  record_r(childbox);
                  childbox=childbox.next;
              }//end while
        }//end if ispureBlock
    } //end if box instanceof blockbox
  }

/**records the page breaks of the children and of the nested first blocks */
  private void doList_r(BlockBox box) {
		CSSBox child = box.first;
		while (child != null) {
			record_r(child);
			if (child instanceof BlockBox) {
				CSSBox grandChild = ((BlockBox)child).first;
				if (grandChild instanceof BlockBox) {
					doList_r((BlockBox)grandChild);
				}

			}
			child = child.next;
		}
	}

    public boolean layoutNextPage() {
      if (done) return false;

      // Each page starts where the previous one ended; endPageY is 0 before the first call, so the
      // first page starts at the top.
      startPageY = endPageY;
      endPageY = findPageBreak (startPageY, pageHeight);

      // A break at or past the document height ends the run, so the next call returns false.
      if (endPageY >= getHeight()) {
    	  endPageY = getHeight();
    	  done=true;
      };
      return true;
    }
    public void printPage(Graphics g1) {
      Graphics g = g1.create(startx, starty, pageWidth, pageHeight);

      // The clip height is the real slice height, so content below the chosen break is not drawn
      // twice at the bottom of this page.
      g.setClip(0, 0, pageWidth, endPageY-startPageY);
      // Shifting up by startPageY makes the slice begin at the top of the page.
      g.translate(0, -startPageY);
      paint(g);
      g.dispose();
    }
    public void dispose() {
      clear();
    }
  public void paintCallback(Graphics g,ObjectPainter painter){
    if(painter instanceof Component){
        ((Component)painter).printAll(g);
    }
    else
        super.paintCallback(g,painter);
  }


///////////////
//private search methods
    private int findPageBreak(int start, int offset) {
         // With forced breaks, the first one down the page inside (start, start+offset] ends the
         // page, wherever it stands in the unsorted list; otherwise a break is searched in the
         // layout tree.
         if (forcedPageBreaks.size()>0){
         int forced=-1;
         for (int i=0;i<forcedPageBreaks.size();i++){
             Integer integer=(Integer)forcedPageBreaks.elementAt(i);
             int pos=integer.intValue();
             if (pos>start && pos<=start+offset && (forced<0 || pos<forced))
                forced=pos;
        }
        if (forced>=0) return forced;
      int pos=find_break_r(topBox,start,offset);
      System.out.println("smart: "+pos+" "+start+" "+offset);
      // A search that did not move past start falls back to a full page so the loop always
      // advances.
      if (pos>start) return pos;
      return start+offset;
        }//end if size
        else{
      ((Integer)naturalPageBreaks.elementAt(naturalPageBreaks.size()-1)).intValue();
	        for (int i = 0; i < naturalPageBreaks.size() - 1;i++){
		    Integer p1=(Integer)naturalPageBreaks.elementAt(i);
		    Integer p2=(Integer)naturalPageBreaks.elementAt(i+1);
		     int y1=p1.intValue();
		     int y2=p2.intValue();

		   // Cuts before a boundary that lies within the page, below its start, when the next
		   // boundary crosses the page end but lies less than a further page height beyond it.
		   // Example: start 0, offset 1000, boundaries 900 and 1200 give a break at 900.
		   if (y1>start && y1<start+offset && y2>start+offset && y2<start+offset+offset)
		    return y1;
	   }
         //trivial stepped page break
         return start+offset;
      }
    }


     int find_break_r(CSSBox box,int start,int offset){
    int ret=start;
       if (box instanceof BlockBox){
        BlockBox block=(BlockBox)box;
        if (block.isPureBlock){
            System.out.println("checking pureBlock "+block);
            CSSBox child=block.first;
            while (child!=null){
              //skip children that end above the current position
              if (child.oy+child.height>ret){
                if (child.oy+child.height>=ret+offset){
                    //child reaches past the page end, look for a break inside it
                     int xstart=ret-child.oy;
                     int xoffset=offset;
                     System.out.println("  going into "+child);
                     System.out.println("      at "+xstart+" "+xoffset);
                    // When the child begins below ret, the part of the page before it is taken off
                    // the offset and the search inside it starts at its top. Example: ret 100,
                    // child.oy 150 gives xstart 0 and offset reduced by 50.
                    if (xstart<0){
                      xoffset+=xstart;
                      xstart=0;
                    }
                    int result=find_break_r(child,xstart,xoffset);
                    if (result>xstart){
                      // The cut inside the child is moved into this block's coordinates.
                      ret=child.oy+result;
                    }
                    break;
                }
                else{
                    //whole child fits, move past it
                    int xoffset= (child.oy+child.height)-ret;
                    ret=child.oy+child.height;
                    offset-=xoffset;
                 }
              }
              child=child.next;
            }
             System.out.println("checking pureBlock "+ret+" "+start);
            return ret;
        }
        else{
          System.out.println("checking block "+block);
          System.out.println("   -> "+start+" "+offset);

                //foreach line
                int lines[]=block.lines;
                int size=block.sizeLines;
                // y runs down the line bottoms; the lines begin below the top border and padding
                int y=block.css.border_top_width+block.css.padding_top;
                for (int i=0;i<size;i+=3){
                    //how many pixels this line takes vertically
                      int height=(lines[i+2]&0xffff)+(lines[i+2]>>16);
                      System.out.println("    "+height);
                    y+=height;
                    // lines ending at or above start were printed on earlier pages
                    if (y<=start) continue;
                    // A line that would reach the page end is left for the next page, so the break
                    // falls above it.
                    if (y>=(start+offset))
                    {
                      System.out.println(">>> broke on "+i);
                      break;
                    }
                    ret=y;
                }
        }
          System.out.println("checking block "+ret+" "+start);
        return ret;
    }
    else{
        return ret;
    }

    }


}
