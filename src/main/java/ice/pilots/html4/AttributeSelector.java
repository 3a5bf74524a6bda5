/*
 * Tests one attribute condition of a selector against an element, and prints it back in selector
 * syntax. The attribute is identified by a numeric id. A null value turns the test into a presence
 * check; otherwise mode picks an exact, whitespace-list or hyphen-prefix comparison.
 */
package ice.pilots.html4;

import java.util.StringTokenizer;

class AttributeSelector {
	final static int MATCH_EXACT = 0;
	final static int MATCH_IN_SPACE_SEPARATED_LIST = 1;
	final static int MATCH_IN_HYPHEN_SEPARATED_LIST = 2;

	private int attributeNameId;
	private String value;
	private int mode;

	AttributeSelector(int attributeNameId, String value, int mode) {
		this.attributeNameId = attributeNameId;
		this.value = value;
		this.mode = mode;
	}

	boolean match (DElement e) {
		String attrVal = e.getAttribute(attributeNameId);
		// An element without the attribute never matches, whatever the mode or value.
		if (attrVal == null) {
			return false;
		}
		if (value == null) {
			return true;
		}
		if(mode == MATCH_EXACT){
			if (attrVal.equals(value)) return true;
		} else if (mode == MATCH_IN_SPACE_SEPARATED_LIST){
			// Each whitespace-separated token is tried, e.g. "b" in "a b c".
			StringTokenizer tokens = new StringTokenizer(attrVal, " \t\n\r");
			while (tokens.hasMoreTokens()) {
				if (tokens.nextToken().equals(value)) return true;
			}
		} else if (mode == MATCH_IN_HYPHEN_SEPARATED_LIST){
			// The value itself, or the value followed by a hyphen: "en" matches "en" and "en-GB".
			if (attrVal.equals(value) || attrVal.startsWith(value + "-")) {
				return true;
			}
		}
		// A mode outside the three constants falls through to here and never matches.
		return false;
	}

	public String toString () {
		String attr = Names.instance.getAttrName(attributeNameId);
		// A null value prints as a bare presence test such as [attr]; each mode prints its own
		// operator, =, ~= or |=.
		if (value == null) {
			return "["+attr+"]";
		}
		if(mode == MATCH_EXACT){
			// 21 is the class attribute
			if(attributeNameId == 21)
			return "."+value;
			return "["+attr+"="+value+"]";
		} else if (mode == MATCH_IN_SPACE_SEPARATED_LIST){
			return "["+attr+"~="+value+"]";
		} else if (mode == MATCH_IN_HYPHEN_SEPARATED_LIST){
			return "["+attr+"|="+value+"]";
		}
		// An unknown mode prints as an empty string.
		return "";
	}
}
