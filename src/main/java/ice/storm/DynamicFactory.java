package ice.storm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

class DynamicFactory extends SimpleFactory {

    /**
     * Loads the file "storm" from the working directory, with that directory as base URL. A
     * missing property, a missing file or any error leaves only what SimpleFactory provides.
     */
    DynamicFactory() {
	String user_dir = null;

	/* Local file web access. 
	 */
	try {
	    user_dir = System.getProperty("user.dir");
	} catch (RuntimeException e) {}

	if (user_dir == null)
	    return;

	File userDir = new File(user_dir);
	if (userDir.isDirectory() == true) {
	    try {
	    	String path = userDir.getAbsolutePath();
		String urlStr;
		if (File.separatorChar == '\\') {
	            String curPath = path.replace('\\', '/');
		    urlStr = "file://localhost/" + curPath;
		} else {
		    urlStr = "file://localhost" + path;
		}
		// The trailing slash makes relative names resolve inside the directory.
		if (!urlStr.endsWith("/")) {
		    urlStr = urlStr + "/";
		}
		URL userURL = new URL(urlStr);
		File pFile = new File(userDir, "storm");
		InputStream pStream = new FileInputStream(pFile);
		try {
                    cache.loadInfos(pStream, userURL);
                } finally {
                    pStream.close();
		}
	    } catch (Exception e) {}
	}
    }
}
