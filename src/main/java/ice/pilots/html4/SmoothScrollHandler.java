/*
 * Animates scrolling of a DocumentView on its own thread, which the constructor starts.
 * scrollRequest(int) only stores a request code; run polls every 50 ms, takes and clears the
 * pending code under the object lock, and doScrollRequest plays it out as a series of one-pixel
 * setScrollPosition steps with sleeps between them. scrollRequest(int, int) instead animates on
 * the caller's thread. dispose stops the loop once the current pause or animation ends.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

public class SmoothScrollHandler extends Thread implements ScrollHandler
{
	DocumentView theDocView;
	volatile boolean keep_running = false;
	
public SmoothScrollHandler(DocumentView dv)
{

	theDocView = dv;
	keep_running = true;
	start();
}
	 
private final static int UP = 1;
private final static int DOWN = 2;
private final static int LEFT = 3;
private final static int RIGHT = 4;
private final static int PAGEUP = 5;
private final static int PAGEDOWN = 6;
private final static int HOME = 7;
private final static int END = 8;
final int stepDelay = 15;

/**
 * -1 means no pending request; a newer code overwrites one not yet taken, so only the latest is
 * played.
 */
volatile int theRequest = -1;
public synchronized void scrollRequest(int rq)
{
	theRequest = rq;
}

private void doScrollRequest(int rq)
{
	Point pt = new Point();
	theDocView.getScrollPosition(pt);

	Dimension dim = new Dimension();
	theDocView.getViewDimension(dim);
	
	switch(rq)
	{
		case UP:
			// The offset grows by one per step, so the view ends 49 pixels from where it started,
			// after about 750 ms.
			for(int i=0; i<50; i++)
			{
				theDocView.setScrollPosition(pt.x, pt.y-i);
				try {Thread.sleep(stepDelay);} catch(Exception e) {}
			}
			break;
		case DOWN:
			for(int i=0; i<50; i++)
			{
				theDocView.setScrollPosition(pt.x, pt.y+i);
				try {Thread.sleep(stepDelay);} catch(Exception e) {}
			}
			break;
		case LEFT:
			for(int i=0; i<50; i++)
			{
				theDocView.setScrollPosition(pt.x-i, pt.y);
				try {Thread.sleep(stepDelay);} catch(Exception e) {}
			}
			break;
		case RIGHT:
			for(int i=0; i<50; i++)
			{
				theDocView.setScrollPosition(pt.x+i, pt.y);
				try {Thread.sleep(stepDelay);} catch(Exception e) {}
			}
			break;
		case PAGEUP:
			// One step per pixel of view height: a 600-pixel view takes 600 steps of 15 ms, about
			// 9 seconds.
			for(int i=0; i<dim.height; i+=1)
			{
				theDocView.setScrollPosition(pt.x, pt.y-i);
				try {Thread.sleep(stepDelay);} catch(Exception e) {}
			}
			break;
		case PAGEDOWN:
			for(int i=0; i<dim.height; i+=1)
			{
				theDocView.setScrollPosition(pt.x, pt.y+i);
				try {Thread.sleep(stepDelay);} catch(Exception e) {}
			}
			break;
		case HOME:
			int x = pt.x;
			int y = pt.y;
			int inc = 0;
			
			// Steps each axis down by one every 10 ms until both reach zero; from (0, 300) that is
			// 300 steps.
			while(x>0 || y>0)
			{
				inc = 0;
				if(x > 0)
				{
					x -= 1;
					inc += 2;
				}

				if(y > 0)
				{
					y -= 1;
					inc += 2;
				}
				theDocView.setScrollPosition(x, y);
				try {Thread.sleep(10);} catch(Exception e) {}
			}
			break;
		case END:
			// Steps x and y up by one pixel each until both reach the far end of the document.
			Dimension end = theDocView.getDocumentDimension(new Dimension());
			for(x = pt.x, y = pt.y; x < end.width-dim.width || y < end.height-dim.height;)
			{
				if(x < end.width-dim.width) x += 1;
				if(y < end.height-dim.height) y += 1;
				theDocView.setScrollPosition(x, y);
				try {Thread.sleep(10);} catch(Exception e) {}
			}
			break;
	}
}

private boolean isVisible(int x, int y)
{
    Point pt = new Point();
    theDocView.getScrollPosition(pt);

    Dimension dim = new Dimension();
    theDocView.getViewDimension(dim);
	
	// Edges count as visible: an x equal to pt.x + width passes.
	if((x < pt.x) || (x > (pt.x + dim.width))) return false;
	if((y < pt.y) || (y > (pt.y + dim.height))) return false;
	
	return true;
}

/** Smooth scrolls the view to a new position
 */
public void scrollRequest(int toX, int toY) 
{
	Point pt = new Point();
	theDocView.getScrollPosition(pt);
	
	Dimension dim = new Dimension();
	theDocView.getViewDimension(dim);
	
	int x = toX;
	int y = toY;
	while(!isVisible(x, y))
	{
		if(x < pt.x) x += 1;
		else x -= 1;
		
		if(y < pt.y) y += 1;
		else y -= 1;
		
		theDocView.setScrollPosition(x, y);
		try
		{
			yield();
			sleep(2);
		}
		catch(Exception e) {}
	}
}


public void run()
{
	while(keep_running)
	{
		try
		{
			sleep(50);
		}
		catch(Exception e) {}
		
		if(theRequest != -1)
		{
			int rq;
			// Reading and clearing under the same lock that scrollRequest holds keeps a code
			// stored between the two steps from being erased unread.
			synchronized(this)
			{
				rq = theRequest;
				theRequest = -1;
			}
			doScrollRequest(rq);
		}
	}
}

public void dispose()
{
	keep_running = false;	
}
}
