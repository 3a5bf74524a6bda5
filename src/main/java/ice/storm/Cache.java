/*
 * Keeps the registries that the factories consult: an ordered list of pilot infos, a list of
 * scripter infos with a lookup table keyed by alias, and a table that maps file extensions to
 * content types. loadInfos parses a properties stream and adds the new pilots ahead of the current
 * last entry, so that entry stays last. A loader's content type is taken from what it reports, or
 * from its location's extension when it reports none or an "unknown" type. That type is then
 * matched against each enabled pilot's patterns, where a "*" group or subtype acts as a wildcard.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Cache {

    /**
     * Base URLs whose properties were already loaded; loadInfos checks this table so that one URL
     * is parsed only once.
     */
    Hashtable hashPropURLs = new Hashtable();
    private Vector pilotInfos = new Vector();
    private Vector scripterInfos = new Vector();
    /**
     * Lookups lowercase the requested alias, so an alias stored with capital letters is never
     * found.
     */
    private Hashtable hashByScripterAlias = new Hashtable();
    /**
     * Filled by StormPropertiesLoader; keys are compared with extractFileExtension's result, which
     * includes the leading dot, e.g. ".html".
     */
    Hashtable fileExtToContentType = new Hashtable();

    void addPilotInfo(PilotInfo info) {
	pilotInfos.addElement(info);
    }

    void removePilotInfo(PilotInfo info) {
	pilotInfos.removeElement(info);
    }

    void addScripterInfo(ScripterInfo info) {
	// An info with no aliases is ignored completely and never appears in getAllScripterInfos.
	if (info.aliases == null || info.aliases.length <= 0)
	    return;
	scripterInfos.addElement(info);
	// A later info that shares an alias replaces the earlier one in the lookup table, though both
	// stay in the list.
	for (int i=0; i < info.aliases.length; i++)
	    hashByScripterAlias.put(info.aliases[i], info);
    }

    void removeScripterInfo(ScripterInfo info) {
	// Aliases are dropped only if the info was actually in the list.
	if (! scripterInfos.removeElement(info))
	    return;
	for (int i=0; i < info.aliases.length; i++)
	    hashByScripterAlias.remove(info.aliases[i]);
    }

    Enumeration getAllPilotInfos() {
	return pilotInfos.elements();
    }

    Enumeration getAllScripterInfos() {
	return scripterInfos.elements();
    }

    /**
     * Returns null for an unknown alias and also for a disabled info, so callers cannot tell the
     * two cases apart.
     */
    ScripterInfo getScripterInfo(String alias) {
	ScripterInfo info = (ScripterInfo)
		hashByScripterAlias.get(alias.toLowerCase());
	if (info != null && info.enabled == false)
	    info = null;
	return info;
    }

    /**
     * Result follows registration order and may be empty; an info appears once per pattern of its
     * own that matches.
     */
    PilotInfo[] getPilotInfos(String contentType) {
	Vector	vector = new Vector();
	addInfosByContentType(vector, contentType);
	PilotInfo[] infos = new PilotInfo[vector.size()];
	vector.copyInto(infos);
	return infos;
    }

    /**
     * May also rewrite the loader's content type through extractContentType.
     */
    PilotInfo[] getPilotInfos(ContentLoader loader) {
	Vector	vector = new Vector();
	String contentType = extractContentType(loader);
	addInfosByContentType(vector, contentType);
	PilotInfo[] infos = new PilotInfo[vector.size()];
	vector.copyInto(infos);
	return infos;
    }

    /**
     * "text/html; charset=UTF-8" becomes "text/html". A null type or one containing "unknown"
     * (such as "content/unknown", which ContentLoader reports when it has no type) is replaced by
     * the extension-based type, and that type is written back into the loader.
     */
    private String extractContentType(ContentLoader loader) {
	String contentType = loader.getContentType();
	String typeFromExt = null;

	if (contentType == null)
	    typeFromExt = getExtensionBasedType(loader.getLocation());
	else {
	    int scpos = contentType.indexOf(';');
	    if (scpos >= 0)
		contentType = contentType.substring(0, scpos).trim();
	    else {
		if (contentType.indexOf("unknown") >= 0) {
		    typeFromExt = getExtensionBasedType(loader.getLocation());
		} else if (contentType.equalsIgnoreCase("text/html") ||
				contentType.equalsIgnoreCase("text/plain")) {
		}
	    }
	}

	// getExtensionBasedType never returns null, so once it has run the loader's type is
	// overwritten, if need be with "content/unknown".
	if (typeFromExt != null) {
	    contentType = typeFromExt;
	    loader.setContentType(typeFromExt);
	}
	return contentType;
    }

    private String getExtensionBasedType(String location) {
	String contentType = "content/unknown";
	String extension = extractFileExtension(location);
	if (extension != null) {
	    String type = (String)fileExtToContentType.get(extension);
	    if (type != null)
		contentType = type;
	}
	return contentType;
    }

    private String extractFileExtension(String location) {
	if (location == null)
	    return null;
	int spos = location.lastIndexOf('/');
	if (spos < 0)
	    return null;
	int a = location.indexOf('#', spos + 1);
	int b = location.indexOf('?', spos + 1);
	int len = location.length();
	// Stop at the fragment or query, whichever comes first.
	if (a >= 0 && (b < 0 || a <= b))
	    len = a;
	else if (b >= 0)
	    len = b;
	// Searching back from len - 1 keeps dots inside the query or fragment out of the result.
	int dotpos = location.lastIndexOf('.', len  - 1);
	if (dotpos <= spos || dotpos == len - 1)
	    return null;
	return location.substring(dotpos, len);
    }

    /**
     * Parameters after ';' are stripped here too, because getPilotInfos(String) passes the
     * caller's type unchanged.
     */
    private void addInfosByContentType(Vector vector, String contentType) {
	int spos = contentType.indexOf(';');
	if (spos > 0) {
	    contentType = contentType.substring(0, spos);
	}
	for (int i = 0; i < pilotInfos.size(); i++) {
	    PilotInfo info = (PilotInfo)pilotInfos.elementAt(i);
	    if (!info.enabled)
	    	continue;
	    for (int j = 0; j < info.supportedContentTypes.length; j++) {
		if (matchContentType(info.supportedContentTypes[j],
				     contentType)) {
		    vector.addElement(info);
		}
	    }
	}
    }

    private boolean matchContentType(String pattern, String contentType) {
        if (pattern.indexOf('*') < 0) {
            return (pattern.equals(contentType));
        }
        int spos = pattern.indexOf('/');
        if (spos < 0) {
            if (pattern.length() == 1)
                return true;
            return false;
        }
        String group = pattern.substring(0, spos);
        String subtype = pattern.substring(spos + 1);
        if (!(group.equals("*") || contentType.startsWith(group)))
            return false;
        if (!(subtype.equals("*") || contentType.endsWith(subtype)))
            return false;
        return true;
    }
  
    /**
     * True only if an enabled info names this pilot's exact class and has a pattern that matches
     * the type. A null type is derived from the loader, which may update the loader.
     */
    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, 
				   String contentType) 
    {
      	String pilotName = pilot.getClass().getName();
      
      	if (contentType == null)
	  contentType = extractContentType(loader);
	int spos = contentType.indexOf(';');
	if (spos > 0)
	  contentType = contentType.substring(0, spos).trim();
      
	// The last pilot is the fallback and is never reused for other content.
       	int limit = pilotInfos.size() - 1;
	// With zero or one registered pilot the loop body never runs and the method returns false.
	for (int i = 0; i < limit; i++) {
	    PilotInfo info = (PilotInfo) pilotInfos.elementAt(i);
	    if (!info.enabled || !pilotName.equals(info.className))
		continue;
	    String[] supportedContentTypes = info.supportedContentTypes;
	    for (int j = 0, mlen = supportedContentTypes.length; 
		 j != mlen; j++) 
	    {
		if (matchContentType(supportedContentTypes[j], 
				     contentType))
		    return true;
	    }
	}
      	return false;
    }

    void loadInfos(InputStream inStream, URL baseURL) {
	try {
	    StormPropertiesLoader propsLoader;
	    // The URL is marked before parsing, so a load that fails is not tried again for that URL;
	    // a null base URL is never deduplicated.
	    if (baseURL != null) {
		if (hashPropURLs.get(baseURL) != null)
		    return;
		hashPropURLs.put(baseURL, "loaded");
	    }
	    propsLoader = new StormPropertiesLoader();
	    propsLoader.loadProperties(inStream, baseURL, fileExtToContentType);
	    recordPilotInfos(propsLoader.infos);
	    recordScripterInfos(propsLoader.scripters);
	} catch (Exception e) {}
    }

    private void recordScripterInfos(Vector infos) {
	for (int i = 0; i < infos.size(); i++) {
	    ScripterInfo info = (ScripterInfo)infos.elementAt(i);
	    addScripterInfo(info);
	}
    }

    /**
     * Existing [A, B, Last] plus new [C, D] gives [A, B, C, D, Last]. On the first load the list
     * is empty, so the last new info ends up last.
     */
    private void recordPilotInfos(Vector infos) {
	Object lastInfo = null;
	int idx = pilotInfos.size();
	if (idx > 0) {
	    lastInfo = pilotInfos.elementAt(idx - 1);
	    pilotInfos.removeElementAt(idx - 1);
	}
	for (int i = 0; i < infos.size(); i++) {
	    pilotInfos.addElement(infos.elementAt(i));
	}
	if (lastInfo != null) {
	    pilotInfos.addElement(lastInfo);
	}
    }
}
