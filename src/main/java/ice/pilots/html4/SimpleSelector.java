/*
 * Holds one simple selector: an element name id, an optional id, attribute selectors and
 * pseudo-classes. Pseudo-class names are sorted into state bits in pseudo, a first-child flag, and
 * link, visited, first-letter and first-line bits in special. match checks tag, first-child
 * position, link or visited state, id and each attribute selector in that order, failing at the
 * first mismatch. computeWeight gives its specificity.
 */
package ice.pilots.html4;

import java.util.Vector;

class SimpleSelector
{
	private static final int S_PSEUDO_LINK = 1;
	private static final int S_PSEUDO_VISITED = 2;
	private static final int S_PSEUDO_FIRST_LETTER = 4;
	private static final int S_PSEUDO_FIRST_LINE = 8;

	/**
	 * Positive values name one tag; zero matches any tag and prints as "*"; negative values never
	 * match.
	 */
	int elementNameId;
	String idString;
	Vector attributeSelectors = new Vector();
	/**
	 * Counts every addPseudoSelector call, including names that set no bit, and feeds the
	 * specificity.
	 */
	private int pseudoCount;
	
	byte pseudo;
	boolean isFirstChild = false;
	private byte special;
	
	SimpleSelector(int id) {
		elementNameId = id;
	}
	
	void addPseudoSelector(String ps)
	{
		if(ps.equalsIgnoreCase("hover")) {
			pseudo |= CSSLayout.PSEUDO_HOVER;
		}
		else if(ps.equalsIgnoreCase("active")) {
			pseudo |= CSSLayout.PSEUDO_ACTIVE;
		}
		else if(ps.equalsIgnoreCase("focus")) {
			pseudo |= CSSLayout.PSEUDO_FOCUS;
		}
		else if(ps.equalsIgnoreCase("before")) {
			pseudo |= CSSLayout.PSEUDO_BEFORE;
		}
		else if(ps.equalsIgnoreCase("after")) {
			pseudo |= CSSLayout.PSEUDO_AFTER;
		}
		else if(ps.equalsIgnoreCase("first-child")) {
			isFirstChild = true;
		}
		else if(ps.equalsIgnoreCase("link")) {
			special |= S_PSEUDO_LINK;
		}
		else if(ps.equalsIgnoreCase("visited")) {
			special |= S_PSEUDO_VISITED;
		}
		else if(ps.equalsIgnoreCase("first-letter")) {
			special |= S_PSEUDO_FIRST_LETTER;
		}
		else if(ps.equalsIgnoreCase("first-line")) {
			special |= S_PSEUDO_FIRST_LINE;
		}
		pseudoCount++;
	}
	
	void addAttributeSelector(AttributeSelector as) 
	{
		attributeSelectors.addElement(as);
	}

	void setIDSelector(String id)
	{
		idString = id;
	}
	
	int computeWeight() 
	{
		int a=0, b=0, c=0;
		if(elementNameId > 0) a=1;
		b = attributeSelectors.size()+pseudoCount;
		if(idString != null) c++;
		
		// A tag counts 1, each attribute selector or pseudo-class 10, and an id 100: e.g. a tag,
		// one attribute, :hover and an id give 1 + 20 + 100 = 121.
		return a*1 + b*10 + c*100;
	}
	
	boolean match(DElement el) 
	{
		if(elementNameId > 0 && elementNameId != el.tagId) {
			return false;
		}
		if(elementNameId < 0) {
			return false;
		}
		
		if(isFirstChild)
		{
			// Any element sibling before el fails the test; text and other non-element siblings
			// are skipped.
			DNode sibling = (DNode)el.getParentNode().getFirstChild();
			while(sibling != null && sibling != el)
			{
				if(sibling instanceof DElement)
				{
					return false;
				}
				sibling = sibling.next;
			}
			if(sibling != el)
			{
				return false;
			}
		}
		
		if(special != 0)
		{
			// 0x03 is the link and visited bits together, so a selector carrying only first-letter
			// or first-line never matches.
			if(0==(special&0x03))
			{
				return false;
			}
			if(0!=(special&S_PSEUDO_LINK))
			{
				// :link requires tag id 1, attribute 46 present, a DAnchorElement and an unvisited
				// state; :visited needs only a visited DAnchorElement.
				if(el.tagId != 1)
				{
					return false;
				}
				if(el.getAttribute(46) == null)
				{
					return false;
				}
				if(!(el instanceof DAnchorElement))
				{
					return false;
				}
				DAnchorElement anchor = (DAnchorElement)el;
				if(anchor.getVisited())
				{
					return false;
				}
			}
			if(0!=(special&S_PSEUDO_VISITED))
			{
				if(!(el instanceof DAnchorElement))
				{
					return false;
				}
				DAnchorElement anchor = (DAnchorElement)el;
				if(!anchor.getVisited())
				{
					return false;
				}
			}
		}
		
		if(idString != null)
		{
			String id = el.getId();
			// Elements without an id never match an id selector.
			if(id == null)
			{
				return false;
			}
			if(!id.equals(idString))
			{
				return false;
			}
		}
		
		for(int i=0; i<attributeSelectors.size(); i++)
		{
			AttributeSelector as = (AttributeSelector)attributeSelectors.elementAt(i);
			if(!as.match(el))
			{
				return false;
			}
		}
		return true;
	}
	
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		
		String tag = "*";
		if(elementNameId > 0) {
			tag = Names.instance.getTagName(elementNameId);
		}
		buf.append(tag);
		
		int sz = attributeSelectors.size();
		for(int i=0; i<sz; i++) 
		{
			AttributeSelector as = (AttributeSelector)attributeSelectors.elementAt(i);
			buf.append(as.toString());
		}
		
		if(idString != null) 
		{
			buf.append("#");
			buf.append(idString);
		}
		
		// State pseudo-classes print in a fixed order; first-letter and first-line are not
		// printed.
		if(0 != (pseudo&CSSLayout.PSEUDO_HOVER)) 
		{
			buf.append(":hover");
		}
		if(0 != (pseudo&CSSLayout.PSEUDO_ACTIVE)) 
		{
			buf.append(":active");
		}
		if(0 != (pseudo&CSSLayout.PSEUDO_FOCUS)) 
		{
			buf.append(":focus");
		}
		if(0 != (pseudo&CSSLayout.PSEUDO_BEFORE)) 
		{
			buf.append(":before");
		}
		if(0 != (pseudo&CSSLayout.PSEUDO_AFTER)) 
		{
			buf.append(":after");
		}
		if(isFirstChild)
		{
			buf.append(":first-child");
		}
		if(0 != (special&S_PSEUDO_LINK)) 
		{
			buf.append(":link");
		}
		if(0 != (special&S_PSEUDO_VISITED)) 
		{
			buf.append(":visited");
		}
		
		return buf.toString();
	}
}
