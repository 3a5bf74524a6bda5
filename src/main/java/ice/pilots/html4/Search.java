/*
 * Searches the document's text by copying every text node's characters, in document order, into
 * one flat array with each node's starting offset. findNext and findPrevious scan that array from
 * the shared cursor searchPos. On a hit, select maps the character range back to node/offset
 * pairs, sets the layout selection and scrolls if needed. The copy is rebuilt whenever
 * doc.mutation differs from the value saved at the last rebuild.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

public class Search 
{
	private DDocument doc;
	private CSSLayout cssLayout;
	private int mutation;
	
	private char[] searchText;
	private char[] lowerCaseSearchText;

	private boolean caseSensitive = false;
	
	private char[] allChars;
	private int numChars;
	/**
	 * charIndex[k] is the offset in allChars where nodes[k] begins; both arrays are filled up to
	 * numNodes.
	 */
	private int[] charIndex;
	private DTextNode[] nodes;
	private int numNodes;
	
	/**
	 * Start offset for the next scan; findNext moves it past each hit and findPrevious moves it
	 * before each hit.
	 */
	private int searchPos;
	
	
	Search(DDocument doc, CSSLayout cssLayout) 
	{
		this.doc = doc;
		this.cssLayout = cssLayout;
		record();
	}

	public void dispose()
	{
		cssLayout.clearSelection();
		searchPos = 0;
	}
	
	public void setSearchPosToStart()
	{
		searchPos = 0;
	}
	
	public void setSearchText(String str)
	{
		searchText = str.toCharArray();
		lowerCaseSearchText = str.toLowerCase().toCharArray();
	}

	public void setMatchCase(boolean val)
	{
		caseSensitive = val;
	}

	public boolean getMatchCase()
	{
		return caseSensitive;
	}
	
	public boolean findNext()
	{
		if(searchText == null)
		{
			return false;
		}
		
		if(doc.mutation != mutation)
		{
			record();
		}
		
		// With 10 chars and a 3-char pattern, pos runs 0..7, so a match may end at the last character.
		for(int pos=searchPos; pos<=numChars-searchText.length; pos++)
		{
			int i;
			if(caseSensitive)
			{
				for(i=0; i<searchText.length; i++)
				{
					if(allChars[pos+i] != searchText[i])
					{
						break;
					}
				}
			}
			else
			{
				for(i=0; i<searchText.length; i++)
				{
					if(Character.toLowerCase(allChars[pos+i]) != lowerCaseSearchText[i])
					{
						break;
					}
				}
			}
			if(i == searchText.length)
			{
				select(pos, pos+searchText.length);
				// Set one past the match start, so overlapping matches are found too: "aa" in
				// "aaa" hits at 0, then at 1.
				searchPos = pos+1;
				return true;
			}
		}
		// After the last match the cursor wraps to 0, so the next call searches again from the
		// top.
		cssLayout.clearSelection();
		searchPos = 0;
		return false;
	}
	
	public boolean findPrevious()
	{
		if(searchText == null)
		{
			return false;
		}
		
		if(doc.mutation != mutation)
		{
			record();
		}
		
		for(int pos=searchPos; pos>=0; pos--)
		{
			int i;
			if(caseSensitive)
			{
				for(i=0; i<searchText.length; i++)
				{
					if(allChars[pos+i] != searchText[i])
					{
						break;
					}
				}
			}
			else
			{
				for(i=0; i<searchText.length; i++)
				{
					if(Character.toLowerCase(allChars[pos+i]) != lowerCaseSearchText[i])
					{
						break;
					}
				}
			}
			if(i == searchText.length)
			{
				select(pos, pos+searchText.length);
				searchPos = pos-1;
				return true;
			}
		}
		cssLayout.clearSelection();
		// With no match before the cursor, the next call restarts at the last start position where
		// the whole pattern still fits.
		searchPos = numChars-searchText.length;
		return false;
	}
	
	private final void select(int startChar, int endChar)
	{
		DTextNode startNode=null, endNode=null;
		int startPos=0, endPos=0;
		// Linear pass over all nodes; e.g. nodes "abc" at 0 and "de" at 3 with range 2..4 give
		// start (first node, 2) and end (second node, 1).
		for(int node=0; node<numNodes; node++)
		{
			DTextNode t = nodes[node];
			int pos = charIndex[node];
			if(startChar >= pos && startChar < pos+t.text.length)
			{
				startNode = t;
				startPos = startChar-pos;
			}
			// endChar is exclusive, so a match ending at a node boundary ends at the length of the
			// node before it.
			if(endChar > pos && endChar <= pos+t.text.length)
			{
				endNode = t;
				endPos = endChar-pos;
			}
		}
		
		if(startNode != null && endNode != null)
		{
			// Check whether the area is visible
			TheView theView = (TheView)doc.getDefaultView();
			if(theView != null)
			{
				Rectangle rect = new Rectangle();
				theView.findBoundingBox(startNode, rect);
				if(rect.width > 0)
				{
					DocumentView docView = (DocumentView)cssLayout.listener;
					// Scrolls when either the top-left or the bottom-right corner of the start
					// node's box is off screen, moving the scroll position to the box's top-left.
					if(!docView.isVisibleOnScreen(rect.x, rect.y) || !docView.isVisibleOnScreen(rect.x+rect.width, rect.y+rect.height))
					{
						 docView.setScrollPosition(rect.x, rect.y);
					}
				}
			}
			cssLayout.selection.setRange(startNode, startPos, endNode, endPos);
			cssLayout.somethingSelected = true;
			cssLayout.listener.reqRepaint();
		}
	}
	
	private final void record()
	{
		mutation = doc.mutation;
		
		allChars = new char[1024];
		numChars = 0;
	
		charIndex = new int[16];
		nodes = new DTextNode[16];
		numNodes = 0;
		
		record_r((DNode)doc.getDocumentElement());
	}

	private final void record_r(DNode node)
	{
		if(node instanceof DTextNode)
		{
			// nodes and charIndex grow together; charIndex is sized from the already doubled nodes
			// length, so it is never shorter than nodes.
			if(numNodes >= nodes.length)
			{
				DTextNode c[] = new DTextNode[nodes.length*2];
				System.arraycopy(nodes, 0, c, 0, numNodes);
				nodes = c;
	
				int a[] = new int[nodes.length*2];
				System.arraycopy(charIndex, 0, a, 0, numNodes);
				charIndex = a;
			}
			nodes[numNodes] = (DTextNode)node;
			charIndex[numNodes] = numChars;
			numNodes++;
			
		    char[] text = ((DTextNode)node).text;
			// Growth doubles until the size is strictly larger than needed: a 1024-char array
			// holding 1000 chars plus a 100-char node grows to 2048.
			if(numChars+text.length >= allChars.length)
			{
				int size = allChars.length*2;
				while(numChars+text.length >= size)
				{
					size = size * 2;
				}
				char c[] = new char[size];
				System.arraycopy(allChars, 0, c, 0, allChars.length);
				allChars = c;
			}
			System.arraycopy(text, 0, allChars, numChars, text.length);
			numChars += text.length;
			return;
		}
		
		DNode child = node.getFirstChildImpl();
		while(child != null)
		{
			record_r(child);
			child = child.next;
		}
	}
}
