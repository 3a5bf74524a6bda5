package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

 //
 // Class for painting the outlines of collections of rectangles
 // The tricky part is, that adjacent rectangles can touch each other
 // In this case, the line between them won't be drawn
 // The aim is to detect theses adjacencies and only draw those parts
 // of the lines, which are not shared between rectangles
 //
class OutlinePainter {
	
	//////////////////////////////////////////////////////////////////////
	//
	// small wrapper class for containing lines
	//
	//////////////////////////////////////////////////////////////////////
	
	class MyLine {
		/**
		 * The no-argument constructor leaves both points null, and such a line must not reach the
		 * alignment or cutting code, which reads their coordinates.
		 */
		private Point P1;
		private Point P2;
		
		public MyLine() {
			P1 = null;
			P2 = null;
		}
		
		/**
		 * The given Points are stored, not copied, so lines built from the same Point objects
		 * share them.
		 */
		public MyLine(Point p1, Point p2) {
			P1 = p1;
			P2 = p2;
		}
		
		public MyLine(int x1, int y1, int x2, int y2) {
			P1 = new Point(x1, y1);
			P2 = new Point(x2, y2);
		}
		
		public Point getP1() {
			return P1;
		}
		
		public Point getP2() {
			return P2;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// Inner class for calculating the outlines of a collection of rectangles
	//
	//////////////////////////////////////////////////////////////////////
	
	class LineComputer {
		// the list of lines read out of digest()
		Vector lines;
		// the finished result, the list of all the lines left after
		// computeLines()
		Vector outline;
		// ranges for recognizing offsets in rectangles
		// if rectangles are offset up to yoffset/xoffset i will assume they're in the same line
		int xoffset = 5;
		/**
		 * Parallel edges whose coordinates differ by up to these amounts count as one edge, and an
		 * edge no longer than the offset never pairs; e.g. with 5, long overlapping edges at x=10
		 * and x=15 pair up, while x=10 and x=16 do not.
		 */
		int yoffset = 5;
		
		public LineComputer() {}
		
		/**
		 * With a null vector both lists stay null.
		 */
		public LineComputer(Vector rectangles) {
			if (rectangles != null) {
				lines = digest(rectangles);

				outline = computeLines(lines);
			} else {
				System.out.println("rectangle vector is null");
			}
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// read a vector of rectangles and make a list of all the lines
		// contained
		//
		//////////////////////////////////////////////////////////////////////
		
		Vector digest(Vector rectangles) {
			// Each rectangle yields four edges in the order top, bottom, left, right, each with
			// new Points; e.g. (0,0,10,5) gives (0,0)-(10,0), (0,5)-(10,5), (0,0)-(0,5) and
			// (10,0)-(10,5). computeLines seeds its outline with the first four entries, which are
			// the first rectangle's edges. A negative width or height gives backward edges; the
			// alignment and cutting code sorts endpoints, so either order is accepted.
			Vector out = null;
			Vector helpVector = new Vector();
			
			Enumeration elements = rectangles.elements();
			while (elements.hasMoreElements()) {
				Rectangle rectangle = (Rectangle)elements.nextElement();
				
				helpVector.addElement(new MyLine(rectangle.x,
												 rectangle.y,
												 rectangle.x+rectangle.width,
												 rectangle.y));
				
				helpVector.addElement(new MyLine(rectangle.x,
												 rectangle.y+rectangle.height,
												 rectangle.x+rectangle.width,
												 rectangle.y+rectangle.height));

				helpVector.addElement(new MyLine(rectangle.x,
												 rectangle.y,
												 rectangle.x,
												 rectangle.y+rectangle.height));

				helpVector.addElement(new MyLine(rectangle.x+rectangle.width,
												 rectangle.y,
												 rectangle.x+rectangle.width,
												 rectangle.y+rectangle.height));												

			}
			// this is for debugging!
		Enumeration HelpE = helpVector.elements();
		while (HelpE.hasMoreElements()) {
			MyLine dummy = (MyLine)HelpE.nextElement();
		}
			return helpVector;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// read a vector of lines and return a vector of the lines that
		// make up the outline of the rectangle vector
		//
		//////////////////////////////////////////////////////////////////////
		
		Vector computeLines(Vector di) {
			// set out to null, as this is the indicator for no outlines
			// created
			outline = null;
			
			// this is our status variable
			// it indicates if we were able to make changes to the outline
			// in one iteration
			boolean changed = true;
			
			// as long as we made any changes, we have to go through the
			// list again
			while (changed) {
				// reset changed to false
				changed = false;
				
				// Each pass takes every line of di and pairs it with the first outline line on the
				// same notional line. That pair is replaced by the up to four pieces the cut
				// returns, and an unpaired line is kept as it is. Passes repeat until one pass
				// pairs nothing. The working list is the field outline, so the result also stays
				// in that field. An empty di leaves it null.
				Enumeration lines = di.elements();
				while (lines.hasMoreElements()) {
					// holds the up to 4 lines resulting from a cut
					MyLine Lines[] = new MyLine[4];
					
					// Only true on the first pass, because later passes start with an empty
					// vector. di must hold at least four lines here, or nextElement throws
					// NoSuchElementException; digest gives four per rectangle. With a single
					// rectangle, these four lines are the whole result.
					if (outline == null) {
						outline = new Vector();
						for (int i=0;i<4;i++) {
							MyLine line = (MyLine)lines.nextElement();
							outline.addElement(line);
						}
					}
					
					// Needed when the seeding above consumed the last lines.
					if (!lines.hasMoreElements()) break;
					
					MyLine line = (MyLine)lines.nextElement();
					boolean found = false;
					
					// as long as we haven't found a connection and
					// there are lines left in the outline,
					// search for connections
					Enumeration outlineFirst = outline.elements();
					while (outlineFirst.hasMoreElements() && !found) {
						// we have to compare line to every Element
						// in outline
						MyLine aLine = (MyLine)outlineFirst.nextElement();
						
						// check if we can aLine can cut while having the
						// same supporting line
						// this is called in both ways
						if (verticallyAligned(line, aLine)) {
							// this is only s precondition
							// so we have to go through the cutting
							// procedure
							found = true;
							
							// if one of the lines in outlineFirst is cut,
							// it has to be removed
							outline.removeElement(aLine);
							// Both paired lines leave the outline: aLine is removed above and line
							// is never added. Only the returned pieces go back, so an all-null
							// result erases a shared edge.
							Lines = cutVerticalLines(line, aLine);
						} else if (horizontallyAligned(line, aLine)) {
							found = true;
							outline.removeElement(aLine);
							Lines = cutHorizontalLines(line, aLine);
						}
					}
					
					if (!found) {
						// if there wasn't any aligned line found,
						// add line to the outline unchanged
						outline.insertElementAt(line,0);
					} else {
						// we found a connection and changed something
						// in the outline, so we probably have to go
						// through the outlines one more time
						changed = true;
						
						// we found a connection and changed something
						// in outline, so we add the new lines to outline
						for (int i=0;i<Lines.length;i++) {
							if (Lines[i] != null) {
								// Pieces go to the front, so the following lines of this pass meet
								// them first.
								outline.insertElementAt(Lines[i],0);
							}
						}
					}
				}
				
				// there was a change in the available lines,
				// so we go through all the lines again
				if (changed) {
					// The next pass walks this pass's result. The new, non-null outline keeps the
					// seeding step from running again.
					di = outline;
					outline = new Vector();
				}
			}
			
			return outline;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// check if the two lines are offset, but can be treated as one
		//
		//////////////////////////////////////////////////////////////////////
		
		boolean verticallyAligned(MyLine A, MyLine B) {
			// we check if A and B are on the same line
			// both have to be vertical and their x-coordinates may
			// differ by at most xoffset
			if ( ( A.getP1().x == A.getP2().x) &&
				 ( B.getP1().x == B.getP2().x) &&
				 ( Math.abs(A.getP1().x-B.getP1().x) <= xoffset ) ) {
				
				// if they are on the same notional line, we have
				// to check if they are even in the neighborhood
				// of each other
				
				// sort coordinates of the lines
				int A11 = A.getP1().y;
				// A pair passes only if both lines are vertical, their x values are at most
				// xoffset apart, each is longer than xoffset, and their y ranges overlap with ends
				// included. E.g. x=10 y 0..20 and x=12 y 15..40 pass, but a line spanning y 0..4
				// never pairs, since 4 is not above 5.
				int A12 = A.getP2().y;
				if (A12 < A11) {
					int temp = A12;
					A12 = A11;
					A11 = temp;
				}
				int B11 = B.getP1().y;
				int B12 = B.getP2().y;
				if (B12 < B11) {
					int temp = B12;
					B12 = B11;
					B11 = temp;
				}
				
				// if (A12|B12)-(A11|B11) is <= xoffset, we don't
				// want them because they are too small
				if (((A12-A11)<=xoffset)|((B12-B11)<=xoffset)) return false;
				
				// the lines have to overlap; if they only touch at
				// their ends while being offset, we don't want to
				// create rubbish
				if ((        A11 <= B11 && B11 <= A12) |
					(B11 <  A11           && A11 <= B12)) {
					
					// Lines at different x that meet only end to end are refused. At the same x,
					// touching ends pass and the cut joins them into one line.
					if ( (xoffset > 0) && (A.getP1().x != B.getP1().x) &&
						 (( B11 == A12) | (A11 == B12)) ) {
						return false;
					}
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Same rules as verticallyAligned, with x and y exchanged and yoffset as the tolerance.
		 */
		boolean horizontallyAligned(MyLine A, MyLine B) {
			// we check if A and B are on the same line
			// both have to be horizontal and their y-coordinates may
			// differ by at most yoffset
			if ( (A.getP1().y == A.getP2().y) &&
				 (B.getP1().y == B.getP2().y) &&
				 (Math.abs(A.getP1().y-B.getP1().y) <= yoffset) ) {
				
				// if they are on the same notional line, we have
				// to check if they are even in the neighborhood
				// of each other
				
				// sort coordinates of the lines
				int A11 = A.getP1().x;
				int A12 = A.getP2().x;
				// we want A11 to be the smaller coordinate
				if (A12 < A11) {
					int temp = A12;
					A12 = A11;
					A11 = temp;
				}
				int B11 = B.getP1().x;
				int B12 = B.getP2().x;
				if (B12 < B11) {
					int temp = B12;
					B12 = B11;
					B11 = temp;
				}
				
				// if (A12|B12)-(A11|B11) is <= yoffset, we don't
				// want them because they are too small
				if (((A12-A11)<=yoffset)|((B12-B11)<=yoffset)) return false;
				
				// the lines have to overlap; if they only touch at
				// their ends while being offset, we don't want to
				// create rubbish
				if ((        A11 <= B11 && B11 <= A12) |
					(B11 <  A11           && A11 <= B12)) {
					
					// offset lines that only touch at their ends
					// would leave leftovers, so we have to compare
					// A's end with B's start and B's end with A's start
					if ( (yoffset > 0) && (A.getP1().y != B.getP1().y) &&
						 (( B11 == A12) | (A11 == B12)) ) {
						return false;
					}
					
					return true;
				}
			}
			
			return false;
		}
		
//////////////////////////////////////////////////////////////////////
//
// cutVerticalLines takes two vertically aligned lines and cut
// them to result in a new outline
//
//////////////////////////////////////////////////////////////////////
		
		MyLine[] cutVerticalLines(MyLine A, MyLine B) {
			// we have up to four new lines at the end
			// so we set this as the upper limit 
			MyLine resultLines[] = new MyLine[4];
			
			// make A the longer of the two lines
			if (Math.abs(A.getP2().y-A.getP1().y)<Math.abs(B.getP2().y-B.getP1().y)) {
				// After the swap A is at least as long as B, which the case analysis below
				// assumes.
				MyLine temp = A;
				A = B;
				B = temp;
			}
			
			// cheat a little, we don't want no dirty MyLine stuff
			Point A1 = A.getP1();
			Point A2 = A.getP2();
			Point B1 = B.getP1();
			Point B2 = B.getP2();
			Point temp;
			
			// sort A1/A2 B1/B2 top to bottom
			if (A1.y>A2.y) {
				temp = A1;
				A1 = A2;
				A2 = temp;
			}
			if (B1.y>B2.y) {
				temp = B1;
				B1 = B2;
				B2 = temp;
			}
			
			// all Points are sorted now
			// use y-coordinates for faster access
			int A1y = A1.y;
			int A2y = A2.y;
			int B1y = B1.y;
			int B2y = B2.y;
			
			// initialize the resultLines array
			for (int i=0;i<resultLines.length;i++) {
				resultLines[i] = null;
			}
			
			// computeLines calls this only after verticallyAligned, so the y ranges overlap and
			// one of the two outer branches applies. The returned pieces replace both lines, and a
			// null slot means no piece.
			if ((A1y <= B1y) && (B1y <= A2y)) {
				// we have three possibilities now
				// either A1 & B1 are the same Point
				if (B1y == A1y) {
					// both lines start at the same Y level
					if (B2y == A2y) {
						// we have a perfect match
						// leaving the lines unchanged
						// only one thing might be left out
						// and that's if both lines reach in the same direction
						if ((xoffset > 0) && (A1.x != B1.x)) {
							// Equal spans at the same x return nothing, so a wall shared by two
							// rectangles disappears; e.g. the right edge of (0,0,10,10) and the
							// left edge of (10,0,10,10). At different x, only the two horizontal
							// caps joining their ends remain.
							resultLines[0] = new MyLine(
													 A1.x, A1.y, B1.x, B1.y);
							resultLines[1] = new MyLine(
												   A2.x,A2.y, B2.x, B2.y);
						}
					} else {
						if ((xoffset > 0) && (A1.x != B1.x)) {
							// if they are not at the same x-coordinate,
							// either of the lines is a kind of long Z
							resultLines[1] = new MyLine(
												   A1.x, A1.y, B1.x, B1.y);
							resultLines[2] = new MyLine(
												   B2.x, B2.y, A2.x, B2.y);
							resultLines[3] = new MyLine(
												   A1.x, B2.y, A2.x, A2.y);
						} else {
							// Same top and same x: only the part of A below B's end is left; e.g.
							// A y 0..20 with B y 0..8 leaves 8..20.
							resultLines[0] = new MyLine(B2,A2);
						}
					}
					// or they are different
				} else if (B1y == A2y) {
					// and that'd be a tricky one
					// B1 is the same as A2
					// depending on offset, they're either the same point
					// or two different ones and we wouldn't have a 
					// preventable outline
					if ((xoffset > 0 ) && (A1.x != B1.x)) {
						// if they are not at the same level, the outline is
						// kind of a big U
						// I'd love to set it up for you, but IRIX Explorer
						// doesn't do ASCII art!
					} else {
						// At the same x the lines are joined end to end into A1..B2.
						resultLines[0] = new MyLine(A1,B2);
					}
				} else {
					// and sadly enough it's the default case
					if ((xoffset > 0) && (A1.x != B1.x)) {
						// if the lines don't start from the same x,
						// we're going to have lines on either side running
						// from top to bottom we have line(A1,B1)
						// which will be called resultLines[0]
						resultLines[0] = new MyLine(A1.x, A1.y, A1.x, B1.y);
						// then the horizontal line between B1 and E1,
						// the enclosing point
						resultLines[1] = new MyLine(B1.x, B1.y, A1.x, B1.y);
						if (A2y > B2y) {
							// if A ends after B, it's going down to in line
							// with the end of A
							resultLines[2] = new MyLine(B2.x, B2.y, A1.x, B2.y);
							// and then to the bottom
							resultLines[3] = new MyLine(A1.x, B2.y, A2.x, A2.y);
						} else {
							// if B is longer its horizontal line is already
							// behind the end of A and it reaches to the right
							// of it
							resultLines[2] = new MyLine(A2.x, A2.y, B2.x, A2.y);
							// and that's too small for their standards
							if (A2y != B2y) {
								// add it if it's needed
								resultLines[3] = new MyLine(B2.x, A2.y, B2.x, B2.y);
							}
						}
					} else {
						// given that the lines do reach from the same 
						// x-coordinate, the outline is going to be a 
						// nice rectangle
						resultLines[0] = new MyLine(A1,B1);
						// At the same x, what remains is the part covered by one line only. E.g. A
						// y 0..20 with B y 5..15 gives 0..5 and 20..15; with equal ends only the
						// upper piece is left.
						if (A2y == B2y) {
							resultLines[1] = null;
						} else {
							resultLines[1] = new MyLine(A2,B2);
						}
					}
				}
			} else if ((B1y < A1y) && (A1y <= B2y)) {
				if (A1y == B2y) {
					// B ends exactly as where A begins
					if (xoffset > 0 && A1.x != B1.x) {
						// if they start from different points, they have a
						// tough time holding their shape
						// I'd love to describe how it looks, but my
						// applications guide doesn't do ASCII art either!
					} else {
						// B ends where A starts at the same x, so they are joined into B1..A2.
						resultLines[0] = new MyLine(B1,A2);
					}
				} else {
					// otherwise, we'll probably have a more complex result
					if (yoffset > 0 && A1.x != B1.x) {
						// if they do not start from the same point,
						// we'll have a somewhat funny rectangle
						resultLines[0] = new MyLine(B1.x, B1.y, B1.x, A1.y);
						resultLines[1] = new MyLine(B1.x, A1.y, A1.x, A1.y);
						resultLines[2] = new MyLine(B2.x, B2.y, A2.x, B2.y);
						resultLines[3] = new MyLine(A2.x, B2.y, A2.x, A2.y);
					} else {
						// if they do reach from the same point
						// we'll have some exciting large rectangle
						resultLines[0] = new MyLine(B1,A1);
						// B starts above A and, being shorter, also ends above A's end; e.g. B y
						// 0..10 with A y 5..20 leaves 0..5 and 10..20.
						resultLines[1] = new MyLine(B2,A2);
					}
				}
			}
			
			return resultLines;
		}
		
//////////////////////////////////////////////////////////////////////
//
// cutHorizontalLines takes two horizontally aligned lines and cut
// them to result in a new outline
//
//////////////////////////////////////////////////////////////////////

MyLine[] cutHorizontalLines(MyLine A, MyLine B) {
	// we have up to four new lines at the end
	// so we set this as the upper limit 
	MyLine resultLines[] = new MyLine[4];
	
	// make A the longer of the two lines
	if (Math.abs(A.getP2().x-A.getP1().x)<Math.abs(B.getP2().x-B.getP1().x)) {
		// This method mirrors cutVerticalLines, with x in place of y and yoffset as the tolerance;
		// the same worked examples hold along x.
		MyLine temp = A;
		A = B;
		B = temp;
	}
	
	// cheat a little, we don't want no dirty MyLine stuff
	Point A1 = A.getP1();
	Point A2 = A.getP2();
	Point B1 = B.getP1();
	Point B2 = B.getP2();
	Point temp;
	
	// sort A1/A2 B1/B2 left to right
	if (A1.x>A2.x) {
		temp = A1;
		A1 = A2;
		A2 = temp;
	}
	if (B1.x>B2.x) {
		temp = B1;
		B1 = B2;
		B2 = temp;
	}
	
	// all Points are sorted now
	// use x-coordinates for faster access
	int A1x = A1.x;
	int A2x = A2.x;
	int B1x = B1.x;
	int B2x = B2.x;
	
	// initialize the resultLines array
	for (int i=0;i<resultLines.length;i++) {
		resultLines[i] = null;
	}
	
	if ((A1x <= B1x) && (B1x <= A2x)) {
		// we have three possibilities now
		// either A1 & B1 are the same Point
		if (B1x == A1x) {
			// both lines start in the same column
			if (B2x == A2x) {
				// we have a perfect match
				// leaving the lines unchanged
				// only one thing might be left out
				// and that's if both lines reach in the same direction
				if (yoffset > 0 && A1.y != B1.y) {
					resultLines[0] = new MyLine(
											 A1.x, A1.y, B1.x, B1.y);
					resultLines[1] = new MyLine(
											 A2.x,A2.y, B2.x, B2.y);
				}
			} else {
				if (yoffset > 0 && A1.y != B1.y) {
					resultLines[1] = new MyLine(A1.x,A1.y,B1.x,B1.y);
					resultLines[2] = new MyLine(B2.x,B2.y,B2.x,A2.y);
					resultLines[3] = new MyLine(B2.x,A2.y,A2.x,A2.y);
				} else {
					resultLines[0] = new MyLine(B2,A2);
				}
			}
		} else if (B1x == A2x) {
			// B1 is the same as A2
			// depending on offset, they're either the same point
			// or two different ones and we wouldn't have a 
			// preventable outline
			if ((yoffset <= 0) || (A1.y == B1.y)) {
				resultLines[0] = new MyLine(A1,B2);
			}
		} else {
				if ((yoffset > 0) && (A1.y != B1.y)) {
					resultLines[0] = new MyLine(A1.x,A1.y,B1.x,A1.y);
					resultLines[1] = new MyLine(B1.x,A1.y,B1.x,B1.y);
					if (A2x > B2x) {
						resultLines[2] = new MyLine(B2.x,B2.y,B2.x,A2.y);
						resultLines[3] = new MyLine(B2.x,A2.y,A2.x,A2.y);
					} else {
						resultLines[2] = new MyLine(A2.x,A2.y,A2.x,B2.y);
						if (A2x != B2x) {
							resultLines[3] = new MyLine(A2.x,B2.y,B2.x,B2.y);
						}
				}
			} else {
					resultLines[0] = new MyLine(A1,B1);
					if (A2x == B2x) {
						resultLines[1] = null;
					} else {
						resultLines[1] = new MyLine(A2,B2);
				}
			}
		}
	} else if ((B1x < A1x) && (A1x <= B2x)) {
		if (A1x == B2x) {
			// A begins behind B
			if ((yoffset > 0) && (A1.y != B1.y)) {
				resultLines[0] = A;
				resultLines[1] = B;
			} else {
				resultLines[0] = new MyLine(B1,A2);
			}
		} else {
			if (yoffset > 0 && A1.y != B1.y) {
				resultLines[0] = new MyLine(B1.x,B1.y,A1.x,B1.y);
				resultLines[1] = new MyLine(A1.x,B1.y,A1.x,A1.y);
				resultLines[2] = new MyLine(B2.x,B2.y,B2.x,A2.y);
				resultLines[3] = new MyLine(B2.x,A2.y,A2.x,A2.y);
			} else {
				resultLines[0] = new MyLine(B1,A1);
				resultLines[1] = new MyLine(B2,A2);
			}
		}
	}
	
	return resultLines;
}	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// Inner class for building polygons out of a collection of outline lines
	//
	//////////////////////////////////////////////////////////////////////
	
	public class Polygons {
		// the polygons built out of the lines
		private Vector polys;
		// holds all the points we've encountered inside the lines
		private Hashtable points;
		
		// inner class for containing points
		// to enable faster access to our Points, we are storing
		// all of them in a hashtable
		// to be able to travel along them and build around the
		// available lines, we have to know where we came from
		// as each point can be reached only by two lines,
		// we're storing both locations
		class PointNode {
			// part of a hashtable so we need a key
			// which is a String representation of x and y
			String location;
			/**
			 * Holds the far ends of the outline lines meeting at this point. The first line fills
			 * slot 0 and every later one overwrites slot 1, so only two neighbours are ever kept.
			 */
			Point endpoints[];
			
			// cheat a little with the free public values
			public PointNode(String L) {
				location = L;
				endpoints = new Point[2];
			}
		}
		
		/**
		 * initializePoints must run first, because buildPol walks the filled table. A null vector
		 * leaves getPolygons returning null.
		 */
		public Polygons(Vector lines) {
			if (lines != null) {
				// initialize points
				initializePoints(lines);
				// create Polygons in polys
				buildPol(lines);
			}
		}
		
		public Polygons() {}
		
		public Vector getPolygons() {
			return polys;
		}
		
		private void buildPol(Vector lines) {
			// create polyons out of the list of lines
			// we can't just start right at the start of lines
			// but have to search for a line whose start point
			// references its end point
			// as each point has a pair of points reachable, each
			// start/endpoint is referenced from two hashtable-nodes
			polys = new Vector();
			
			Enumeration elements = lines.elements();
			if (!elements.hasMoreElements()) return;
			
			// take the first line as the start of the search
			MyLine startSearch = (MyLine)elements.nextElement();
			
			// All polygons share one enumeration, so each start search resumes after the line the
			// previous polygon began from. The loop ends when the lines run out or every point has
			// been used.
			while (elements.hasMoreElements() && !points.isEmpty()) {
				// search a Point that we can use as a start
				
				// start and end of our searched line
				Point start;
				Point end;
				
				// flag that marks us as having checked enough
				boolean stillSearching = true;
				
				while (stillSearching && elements.hasMoreElements()) {
					// create null String
					String endKey = new String();
					// get Points from the current line
					Point targetStart = startSearch.getP1();
					// and manually create a String from
					// start.x & start.y
					endKey = endKey.concat(String.valueOf(targetStart.x) + ",");
					endKey = endKey.concat(String.valueOf(targetStart.y));
					
					// check if this point is already in Points
					if (points.containsKey(endKey)) {
						// if it is and the one one of the reachable
						// values is exactly targetEnd
						// we're fixed
						if (((PointNode)points.get(endKey)).endpoints[0].equals(startSearch.getP2())) {
							// A start needs a line whose end is slot 0 of its start point's node,
							// which is the first line recorded at that point.
							stillSearching = false;
							continue;
						}
					}
					
					// advance in lines
					startSearch = (MyLine)elements.nextElement();
				} 
				
				// startSearch should now contain valid lines defining a polygon
				// we have to follow these lines and store them
				// find out where we start
				start = startSearch.getP1();
				// and where we can end up later
				end = startSearch.getP2();
				// create references to the hashtable entries
				// assemble the keys
				String startKey = new String();
				startKey = startKey.concat(String.valueOf(start.x) + ",");
				startKey = startKey.concat(String.valueOf(start.y));
				String endKey = new String();
				endKey = endKey.concat(String.valueOf(end.x) + ",");
				endKey = endKey.concat(String.valueOf(end.y));
				// get our node
				PointNode input = (PointNode)points.get(endKey);
				// now create a new polygon
				Polygon newP = new Polygon();
				
				// add our start to the polygon
				newP.addPoint(start.x,start.y);
				// remove it from points
				points.remove(startKey);
				
				Point parent;
				
				// The walk stops at a point already removed, normally the start, so the start is
				// stored once; java.awt.Polygon treats its point list as closed.
				while (input != null) {
					// put the end in the polygon
					newP.addPoint(end.x,end.y);
					// remove it from points
					points.remove(endKey);
					
					// end becomes new start
					parent = end;
					// Of the two neighbours, take the one we did not come from; e.g. arriving at
					// (10,0) from (0,0) with neighbours (0,0) and (10,5), go on to (10,5).
					if (!input.endpoints[0].equals(start)) {
						// if the next in line (yikes!)
						// is not identical with the last one
						// place it as next
						end = input.endpoints[0];
					} else {
						// we're going back one point
						// so place the other endpoint as next
						end = input.endpoints[1];
					}
					// the last node is now the start
					start = parent;
					
					// refresh end
					endKey = new String();
					endKey = endKey.concat(String.valueOf(end.x) + ",");
					endKey = endKey.concat(String.valueOf(end.y));
					
					// reference the current point
					input = (PointNode)points.get(endKey);
				}
				
				// when know that we have a polygon ready
				// so add it to polys
				polys.addElement(newP);
			}
		}
		
		/**
		 * Each line registers both of its ends, each pointing at the other; e.g. (0,0)-(10,0)
		 * stores (10,0) under (0,0) and (0,0) under (10,0).
		 */
		private void initializePoints(Vector lines) {
			// fill the hashtable points with PointNodes
			//
			// as each point can be reached from and goes to two lines,
			// we reference it from both ways
			points = new Hashtable();
			
			Enumeration elements = lines.elements();
			while (elements.hasMoreElements()) {
				MyLine line = (MyLine)elements.nextElement();
				
				// get the points from the line
				Point startPoint = line.getP1();
				Point endPoint = line.getP2();
				
				// create a String with the coordinates of the point
				// String for lazy people
				String start = new String();
				start = start.concat(String.valueOf(startPoint.x) + ",");
				start = start.concat(String.valueOf(startPoint.y));
				
				// if the node for this point exists already, add point2 as
				// its other reference
				if (points.containsKey(start)) {
					((PointNode)points.get(start)).endpoints[1] = endPoint;
				} else {
					PointNode New = new PointNode(start);
					New.endpoints[0] = endPoint;
					points.put(start,New);
				}
				
				String end = new String();
				end = end.concat(String.valueOf(endPoint.x) + ",");
				end = end.concat(String.valueOf(endPoint.y));
				
				PointNode New = null;
				if (points.containsKey(end)) {
					// if we already have such a point,
					// refresh it
					((PointNode)points.get(end)).endpoints[1] = startPoint;
				} else {
					New = new PointNode(end);
					New.endpoints[0] = startPoint;
					points.put(end,New);
				}
			}
		}
		
		//////
		//
		// remake a polygon's lines so we can draw them
		//
		//////
		
		public Vector getPolyLines(Polygon poly) {
			Vector returnLines = new Vector();
			
			// Fewer than two points give no lines.
			if (poly.npoints < 2) return returnLines;
			
			// fill returnLines with all the Lines of poly
			for (int i=1;i<poly.npoints;i++) {
				returnLines.addElement(new MyLine(poly.xpoints[i-1],poly.ypoints[i-1],
												  poly.xpoints[i],poly.ypoints[i]));
			}
			// we only went up to poly.npoints, so we have to put in the last one
			// as an independent case
			// that last line connects the last point to the first
			returnLines.addElement(
				new MyLine(poly.xpoints[poly.npoints-1],poly.ypoints[poly.npoints-1],
						   poly.xpoints[0],poly.ypoints[0]));
			
			return returnLines;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// StyleNode class which contains all values that differ in
	// borders and all rectangles that need this set
	//
	//////////////////////////////////////////////////////////////////////
	
	class StyleNode {
		// a few values to identify this combination of border-values
		int style;
		/**
		 * Red and width 1 are only defaults; the constructor overwrites all three values.
		 */
		Color color = Color.red;
		int width = 1;
		// the collection of rectangels that have this distinctive style
		Vector rectangles;
		
		public StyleNode(int s, Color c, int w) {
			style = s;
			color = c;
			width = w;
			rectangles = new Vector();
		}
		
		public void addPointer(Rectangle r) {
			rectangles.addElement(r);
		}
		
		/**
		 * This overloads rather than overrides equals(Object), so collections never call it;
		 * addRectangle matches styles by a string key instead.
		 */
		public boolean equals(StyleNode s) {
			if ((style == s.style) &&
				(color.equals(s.color)) &&
				(width == s.width)) {
				return true;
			}
			return false;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// actual class data
	//
	//////////////////////////////////////////////////////////////////////
	
	// this is the vector of all rectangles added, translated
	private Vector rectangles = new Vector();
	
	// the component that will compute our outlines
	private LineComputer outlineComputer = new LineComputer();
	
	// we keep a list of all the styles for lines in the collection
	private Hashtable styles = new Hashtable();
	// we keep the maximum line width handy
	private int maxStrokewidth;
	
	/**
	 * These offsets sum all translate calls and are applied once, when a rectangle is added.
	 */
	private int transX;
	private int transY;
	
	/**
	 * True once any rectangle was added; emptying the per-style lists in computeOutline does not
	 * reset it.
	 */
	boolean hasOutline() {
		if (rectangles.isEmpty()) return false;
		return true;
	}
	
	void paint(Graphics g) {
		if (hasOutline()) {
			// go through styles one by one
			Enumeration curStyleNodes = styles.elements();
			while (curStyleNodes.hasMoreElements()) {
				// Each style node is outlined and drawn separately, so touching rectangles of
				// different styles keep their shared edges.
				StyleNode curNode = (StyleNode)curStyleNodes.nextElement();
				
				// calculate the outline
				Vector outlines = computeOutline(curNode.rectangles);
				
				// make a vector of polygons
				Vector polygons = new Polygons(outlines).getPolygons();
				
				if (polygons == null) continue;
				outlines = null;
				// set color
				g.setColor(curNode.color);
				
				// get line-width & style size- and style-wise
				// save some lookups
				int curW = curNode.width;
				int curS = curNode.style;
				
				for (int i=0;i<polygons.size();i++) {
					Polygon currentPolygon = (Polygon)polygons.elementAt(i);
					// fill outlines with an all the lines of current Polygon
					outlines = new Polygons().getPolyLines(currentPolygon);
					// draw the self-cutting outlines
					// first, loop through the vector
					Enumeration elements = outlines.elements();
					while (elements.hasMoreElements()) {
						MyLine currentLine = (MyLine)elements.nextElement();
						// variables for containing the coordinates
						// of the line segments to draw
						int x1 = currentLine.getP1().x;
						int x2 = currentLine.getP2().x;
						int y1 = currentLine.getP1().y;
						int y2 = currentLine.getP2().y;
						// the steps we have to go to the next vertical or 
						// horizontal line; default to +1 each
						int xlev = 1;
						int ylev = 1;
						
						// if we have a big enough width we need to draw lines
						if (curW > 1) {
							// only thick lines have to be offset under some
							// conditions,
							// which render them all that more complex
							if (x1 == x2) {
								// if currentLine is vertical
								// if the polygon has the point one to the right
								// of the line at its center
								// we draw the thicker parts to the left
								if (currentPolygon.contains(
											 (x1+1),((y1+y2)/2))) {
									// The interior lies right of this vertical edge, so extra
									// strokes grow leftward, away from it. The probe uses the
									// integer midpoint, e.g. y 0..9 probes y 4.
									xlev = -1;
								}
							} else {
								// the same thing for horizontal lines
								if (currentPolygon.contains(
											 ((x1+x2)/2),(y1+1))) {
									// The interior lies below this horizontal edge, so extra
									// strokes grow upward.
									ylev = -1;
								}
							}
						}
						

						// these styles are drawn by CSSUtil with the full width
						if ((curS == 148) | (curS == 149)) {
							int xcut = 0;
							int ycut = 0;
							// Growth toward negative x or y shifts the full-width line back by
							// curW so it lies outside; e.g. width 3 at x=10 moves it to x=7.
							if (xlev == -1) xcut = -curW;
							if (ylev == -1) ycut = -curW;
							CSSUtil.drawStyledLine(g,x1+xcut,y1+ycut,
												   x2+xcut,y2+ycut,
												   curS,curW);
						} else {
						
							// draw first line in less than pen-width cases
							CSSUtil.drawStyledLine(g,x1,y1,x2,y2,curS);
							
							// if the width is big enough
							// draw parallel lines one pixel further across from
							// the outline each
							
							for (int curlevel=1;
								 curlevel<curW;
								 curlevel++) {
								
								// if currentLine is vertical
								if (x1 == x2) {
									// Each extra stroke moves one pixel outward. It also grows one
									// pixel at each end unless the next pixel is inside the
									// polygon, which fills the outer corners. E.g. width 3 on a
									// top edge x 0..10 at y=0 with the interior below draws y=0,
									// -1, -2, the last spanning -2..12.
									x1 = x1 + xlev;
									x2 = x2 + xlev;
									// is it more alone to the top or bottom?
									if (y1<y2) {
										// we're going down from top to bottom
										// so extend the ends unless they meet the
										// polygon(=already existing outline)
										if (!currentPolygon.contains(x1,y1-1)) {
											y1--;
										}
										if (!currentPolygon.contains(x2,y2+1)) {
											y2++;
										}
									} else {
										// it's turned the other way round
										if (!currentPolygon.contains(x1,y1+1)) {
											y1++;
										}
										if (!currentPolygon.contains(x2,y2-1)) {
											y2--;
										}
									}
									
									// vertical lines done
								} else {
									// that all gets horribly boring
									y1= y1 + ylev;
									y2= y2 + ylev;
									
									if (x1<x2) {
										if (!currentPolygon.contains(x1-1,y1)) {
											x1--;
										}
										if (!currentPolygon.contains(x2+1,y2)) {
											x2++;
										}
									} else {
										if (!currentPolygon.contains(x1+1,y1)) {
											x1++;
										}
										if (!currentPolygon.contains(x2-1,y2)) {
											x2--;
										}
									}
								}
								
								// draw this new line
								CSSUtil.drawStyledLine(g,x1,y1,x2,y2,curS);
							}

						}
					}
				}
				
				// dump outlines
				outlines = null;
			}
		}
	}
	
//////////////////////////////////////////////////////////////////////
//
// Add this rectangle to the colletion that gets outline computed
// We group the rectangles by style
//
//////////////////////////////////////////////////////////////////////
	
	void addRectangle(CSSBox box,
					  int x, int y, int width, int height,
					  int strokewidth, Color color, int style) {
		
		// set maxStrokewidth if the submitted rectangle has a larger one
		if (strokewidth > maxStrokewidth) {
			maxStrokewidth = strokewidth;
		}
		
		// create rectangle to add to collection
        Rectangle pRec = new Rectangle(x, y, width, height);
		
		// we keep a list of all rectangles to be evaluated per style
		// as the addressing will be pretty convoluted, we fall back on a
		// hashtable
		
		// create a string with all style specifics to be used as the key
		StringBuffer keyBuf = new StringBuffer();
		// The key is the style digits, the colour's toString text and the width, so rectangles
		// differing in any of the three land in separate nodes.
		keyBuf.append(style);
		String colorString = (color != null) ? color.toString() : "null";
		keyBuf.append(colorString);
		keyBuf.append(strokewidth);
		String searchKey = keyBuf.toString();
		
		StyleNode curStyle;
			
		// instantiate styles if null. Otherwise try to get an existing
		// style node from the table
		if (styles == null) {	
			styles = new Hashtable();
			curStyle = new StyleNode(style,color,strokewidth);
		} else {
			// this replaces the current node
			// or makes it if keys differ
			curStyle = (StyleNode)styles.remove(searchKey);
			if (curStyle == null) {
				curStyle = new StyleNode(style,color,strokewidth);
			}
		}
		
		// add the rectangle to its collection
		curStyle.addPointer(pRec);
		
		// put the StyleNode into styles
		styles.put(searchKey,curStyle);

		// pRec is the same object the style node holds, so this translation also moves the
		// rectangle used for the outline.
		pRec.x += transX;
		pRec.y += transY;
		rectangles.addElement(pRec);
	}
	
//////////////////////////////////////////////////////////////////////
//
// read a vector of rectangles and return a vector of lines that
// make up the outline
//
//////////////////////////////////////////////////////////////////////
	
	Vector computeOutline(Vector rects) {
		// The shared LineComputer's outline field is overwritten on each call. hasOutline checks
		// all added rectangles, not rects, so an empty rects still passes and yields null.
		Vector out = null;
		
		if (hasOutline()) {
			out = outlineComputer.computeLines(outlineComputer.digest(rects));
			// Emptying the style node's list means its outline is drawn by one paint only, until
			// more rectangles are added.
			rects.removeAllElements();
		}
		
		return out;
	}

	public int getMaxStrokewidth() {
		return maxStrokewidth;
	}

	/**
	 * Only rectangles added after this call are shifted; earlier ones keep their position.
	 */
	void translate(int x, int y) {
		transX += x;
		transY += y;
	}
}
