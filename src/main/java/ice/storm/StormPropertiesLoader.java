/*
 * Parses a line-oriented plugin description into three results: extension-to-content-type pairs
 * written into the caller's table, PilotInfo records appended to infos, and ScripterInfo records
 * appended to scripters. loadProperties walks the lines once and tracks the current section from
 * header lines ending in a colon. It collects key=value pairs into local variables. When a logical
 * line ends, it either writes table entries or builds a record, provided the section's required
 * keys are present, and then clears most of the collected values. Comma lists are turned into
 * space lists and split by parseList. Both vectors keep growing across calls on the same instance.
 */
package ice.storm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class StormPropertiesLoader {
        
        /**
         * Pilot records gathered from every completed pilot record, in file order; never cleared
         * here, so repeated loads append to it.
         */
        Vector infos = new Vector();
        /**
         * Scripter records gathered from scripter sections that supply name, classname and
         * aliases.
         */
        Vector scripters = new Vector();
        
        /**
         * Reads the stream to its end and closes it. Relative entries in urls are resolved against
         * baseURL; with a null baseURL each entry must be an absolute URL. An extension seen twice
         * keeps the content type from the last put.
         */
        void loadProperties(InputStream inStream, URL baseURL, Hashtable table) throws IOException {
                String      name = null;
                String   version = null;
                String    author = null;
                String description = null;
                String contenttypes = null;
                String fileextensions = null;
                String classname = null;
                String urls = null;
                String aliases = null;
                int section = 0; // 0 = global, 1 = pilot, 2 = scripter
                BufferedReader in;
                // Decodes each byte as one character; the platform default charset is used only if
                // the JVM rejects that charset name.
                try {
                     in = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-1"));
                } catch (UnsupportedEncodingException e) {
                     in = new BufferedReader(new InputStreamReader(inStream));
                }
                for (String curline = in.readLine(); curline != null; curline = in.readLine()) {
                        if (curline.startsWith("#")) continue;
                        boolean logical_end = true;
                        // A trailing backslash continues the record onto the next line, so keys
                        // from several physical lines accumulate until a line without it.
                        // Everything from the first semicolon on is cut, otherwise just the
                        // backslash: name=Foo; \ becomes name=Foo after trimming.
                        if (curline.endsWith("\\")) {
                                logical_end = false;
                                int semi_pos = curline.indexOf(";");
                                if (semi_pos < 0) {
                                        curline = curline.substring(0, curline.length()-1);
                                } else {
                                        curline = curline.substring(0, semi_pos);
                                }
                        }
                        curline = curline.trim();
                        // A header such as text/html: opens a global section whose name becomes
                        // the content type for a following file_extensions key; pilot and scripter
                        // switch to those sections instead.
                        if (curline.endsWith(":")) {
                                String sectionstr = curline.substring(0, curline.length()-1);
                                if (sectionstr.equals("pilot")) section = 1;
                                else if (sectionstr.equals("scripter")) section = 2;
                                else {
                                        section = 0;
                                        contenttypes = sectionstr;   // any other section name is taken as a content type
                                }
                        } else {
                                // Lines with neither a trailing colon nor an equals sign are
                                // ignored, even when they end a logical line, so they build no
                                // record.
                                int i = curline.indexOf('=');
                                if (i >= 0) {
                                        String value = curline.substring(i+1).trim();
                                        // Keys are matched by prefix in this order, so any key
                                        // beginning with name also sets name, and a key valid only
                                        // in another section is dropped. Commas become spaces so
                                        // that parseList splits html,htm into html and htm.
                                        if (curline.startsWith("file_extensions") && section == 0) fileextensions = value.replace(',', ' ');
                                        else if (curline.startsWith("description"))    description = value;
                                        else if (curline.startsWith("name") && section > 0)    name = value;
                                        else if (curline.startsWith("version") && section > 0) version = value;
                                        else if (curline.startsWith("author") && section > 0)  author = value;
                                        else if (curline.startsWith("classname") && section > 0) classname = value;
                                        else if (curline.startsWith("urls") && section > 0) urls = value.replace(',', ' ');
                                        else if (curline.startsWith("content_types") && section == 1) contenttypes = value.replace(',', ' ');
                                        else if (curline.startsWith("aliases") && section == 2) aliases = value.replace(',', ' ');
                                        // Records are checked only here, after the last physical
                                        // line of a key=value logical line, never at a section
                                        // header.
                                        if (logical_end) {
                                             // Example: after text/html:, the line
                                             // file_extensions=html,htm puts html and htm into the
                                             // table, both mapped to text/html.
                                             if (section == 0 && contenttypes != null && fileextensions != null) {
                                                        String [] n = parseList(fileextensions);
                                                        for (int j=0; j<n.length; j++) {
                                                                table.put(n[j],contenttypes);
                                                        }
                                                 } else if (section == 1 && name != null && classname != null && contenttypes != null) {
                                                        // Only name, classname and content_types are
                                                        // required; missing optional values get these
                                                        // defaults.
                                                        if (version == null) version = "0";
                                                        if (author == null) author = "";
                                                        if (description == null) description = "";
                                                        PilotInfo pi = new PilotInfo();
                                                        pi.name = name;
                                                        pi.version = version;
                                                        pi.author = author;
                                                        pi.description = description;
                                                        pi.className = classname;
                                                        pi.supportedContentTypes = parseList(contenttypes);
                                                        // parseList(null) yields no tokens, so a pilot
                                                        // without urls gets an empty codeBaseURLs array.
                                                        String [] urlTokens = parseList(urls);
                                                        Vector urlVector = new Vector();
                                                        for (int j=0; j<urlTokens.length; j++) {
                                                                try {
                                                                        URL u;
                                                                        if (baseURL != null) {
                                                                                u = new URL(baseURL, urlTokens[j]);
                                                                        } else {
                                                                                u = new URL(urlTokens[j]);
                                                                        }
                                                                        urlVector.addElement(u);
                                                                } catch (Exception e) {
                                                                }
                                                        }
                                                        pi.codeBaseURLs = new URL[urlVector.size()];
                                                        urlVector.copyInto(pi.codeBaseURLs);
                                                        infos.addElement(pi);
                                                 } else if (section == 2 && name != null && classname != null && aliases != null) {
                                                        if (version == null) version = "0";
                                                        if (author == null) author = "";
                                                        if (description == null) description = "";
                                                        ScripterInfo si = new ScripterInfo();
                                                        si.name = name;
                                                        si.version = version;
                                                        si.author = author;
                                                        si.description = description;
                                                        si.className = classname;
                                                        si.aliases = parseList(aliases);
                                                        String [] urlTokens = parseList(urls);
                                                        Vector urlVector = new Vector();
                                                        for (int j=0; j<urlTokens.length; j++) {
                                                                try {
                                                                        URL u;
                                                                        if (baseURL != null) {
                                                                                u = new URL(baseURL, urlTokens[j]);
                                                                        } else {
                                                                                u = new URL(urlTokens[j]);
                                                                        }
                                                                        urlVector.addElement(u);
                                                                } catch (Exception e) {
                                                                }
                                                        }
                                                        si.codeBaseURLs = new URL[urlVector.size()];
                                                        urlVector.copyInto(si.codeBaseURLs);
                                                        scripters.addElement(si);
                                                 }
                                                 // Clearing the collected values keeps one record's
                                                 // keys from leaking into the next; contenttypes is
                                                 // cleared too, so a global header maps only the
                                                 // first completed key=value logical line after it.
                                                 name = null;
                                                 version = null;
                                                 author = null;
                                                 description = null;
                                                 contenttypes = null;
                                                 fileextensions = null;
                                                 classname = null;
                                                 urls = null;
                                        }
                                }
                        }
                }
                in.close();
        }
        
        /**
         * Splits on StringTokenizer's default whitespace delimiters; the double space left by a, b
         * produces no empty token, and null gives an empty array.
         */
        private String [] parseList(String tokens) {
                if (tokens == null) return new String [0];
                StringTokenizer st = new StringTokenizer(tokens);
                String [] n = new String[st.countTokens()];
                int j=0;
                while (st.hasMoreTokens()) {
                        n[j] = st.nextToken();
                        j++;
                }
                return n;
        }
        
}
