package ice.pilots.html4;

import java.util.StringTokenizer;

/**
 * Parses a frameset rows or cols value, a comma separated list of lengths: "150" is 150 pixels
 * (type 0), "30%" is 30 percent (type 1), "2*" a relative share of weight 2 (type 2; a bare "*"
 * has weight 1).
 */
class CoordsList {

    private int[] values;
    private int[] types;

    /**
     * An empty list gives empty arrays. A token with no digits and no suffix, such as "auto", is 0
     * pixels.
     */
    CoordsList(String list) {
        StringTokenizer st = new StringTokenizer(list, ",");
        int n = st.countTokens();
        values = new int[n];
        types = new int[n];
        for (int i = 0; i < n; i++) {
            String s = st.nextToken().trim();
            // Only the leading digits count, so "33.3%" is 33 percent.
            int v = 0;
            int k = 0;
            while (k < s.length() && Character.isDigit(s.charAt(k))) {
                v = v * 10 + (s.charAt(k) - '0');
                k++;
            }
            if (s.endsWith("*")) {
                types[i] = 2;
                // A bare "*" has no digits (k == 0) and weighs 1, while "0*" keeps weight 0.
                values[i] = (k == 0) ? 1 : v;
            } else if (s.endsWith("%")) {
                types[i] = 1;
                values[i] = v;
            } else {
                types[i] = 0;
                values[i] = v;
            }
        }
    }

    /**
     * Returns the array itself, so a change by the caller changes this list.
     */
    int[] getListOfValues() {
        return values;
    }

    int[] getListOfTypes() {
        return types;
    }
}
