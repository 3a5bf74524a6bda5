package ice.pilots.html4;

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

	/**
	 * An absent attribute never matches. A null value turns the selector into a plain presence
	 * test.
	 */
	boolean match (DElement e) {
		String attrVal = e.getAttribute(attributeNameId);
		if (attrVal == null) {
			return false;
		}
		if (value == null) {
			return true;
		}
		if(mode == MATCH_EXACT){
			if (attrVal.equals(value)) return true;
		} else if (mode == MATCH_IN_SPACE_SEPARATED_LIST){
			// Only the first occurrence of value is checked. It matches when each side is
			// whitespace or an end of the string, e.g. "b" in "a b c".
			int idx = attrVal.indexOf(value);
			boolean bl = true, br = true;
			if (idx > 0) {
				char left = attrVal.charAt(idx - 1);
				bl = left == ' ' || left == '\t' || left == '\n' || left == '\r';
			}
			if (idx >= 0 && idx + value.length() < attrVal.length()) {
				char right = attrVal.charAt(idx + value.length());
				br = right == ' ' || right == '\t' || right == '\n' || right == '\r';
			}
			if (idx >= 0 && bl && br) {
				return true;
			}
		} else if (mode == MATCH_IN_HYPHEN_SEPARATED_LIST){
			// A hyphen must follow the prefix directly: "en" matches "en-GB" but not "en".
			if (attrVal.startsWith(value) && value.length() < attrVal.length() && attrVal.charAt(value.length()) == '-') {
				return true;
			}
		}
		return false;
	}

	public String toString () {
		String attr = Names.instance.getAttrName(attributeNameId);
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
