/*
 * Describes one piece of content to render, made from a URL, a spec resolved against a context
 * URL, an open URLConnection, or a URL plus a ready stream. The getters open the connection lazily
 * through make() when a value they need is missing. make sends the referer and any POST body, then
 * fills in the type, stream, final URL and location. Errors are stored with setException rather
 * than thrown, and once one is stored make does nothing.
 */
package ice.storm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
  * <code>ContentLoader</code> emulate the content of a web page
  * and allows its content to be rendered.
  *
  * @see	Pilot
  */

public
class ContentLoader 
{
  /**
   * Set from the connection's URL after connecting, or to the raw spec when that spec could not be
   * parsed.
   */
  private String	location;
  private URL		url;
  private URLConnection	uc;
  private String	type;
  private InputStream	inputStream;
  private Hashtable	params;
  private String	referer;
  private String	postType;
  private byte[]	postData;
  private Exception	exceptionObject;
  
  public ContentLoader(URL url, String type) {
    this.url = url;
    this.type = type;
  }
  
  public ContentLoader(URL context, String spec, String type) {
    try {
      if (context != null)
        this.url = new URL(context, spec);
      else
        this.url = new URL(spec);
    } catch (Exception e) {
      // url stays null here, so getURL returns null and getLocation returns the spec.
      setException(e);
      location = spec;
    }
    this.type = type;
  }
  
  public ContentLoader(URLConnection uc, String type) {
    this.uc = uc;
    this.type = type;
  }
  public ContentLoader(URL url, InputStream inputStream, String type) {
    this.url = url;
    this.inputStream = inputStream;
    this.type = type;
  }
  
  private void make() {
    if (url == null && uc == null)
      return;
    
    if (getException() != null)
      return;
    
    try {
      // A connection passed to the constructor is used as it is; referer and POST data apply only
      // to connections opened here.
      if (uc == null) {
        uc = url.openConnection();
        try {
	  if (referer != null)
	    uc.setRequestProperty("Referer", referer);
	  // A body is sent only when both a type and bytes are set; failures while setting headers or
	  // writing are ignored, and loading goes on.
	  if (postType != null && postData != null) {
	    uc.setDoOutput(true);
	    uc.setRequestProperty("Content-type", postType);
	    OutputStream outputStream = uc.getOutputStream();
	    try {
	      outputStream.write(postData);
	      outputStream.flush();
	    } finally {
	      outputStream.close();
	    }
	  }
        } catch (Exception e) { 
	}
      }
      // A type from the constructor or from setContentType takes precedence over the server's
      // header.
      if (type == null)
        type = uc.getContentType();
      if (inputStream == null)
        inputStream = uc.getInputStream();
      // The location is rebuilt from the connection's own URL, which may differ from the requested
      // one after redirects.
      url = uc.getURL();
      location = url.toExternalForm();
    } catch (Exception e) {
      setException(e);
    }
  }
  
  void setContentType(String type) {
    this.type = type;
  }
  
  public void setReferer(String referer) {
    this.referer = referer;
  }

  public String getReferer() {
    return referer;
  }
  
  /**
   * PostType determines how the post data is interpreted. 
   * Defaults to application/x-www-form-urlencoded.
   */
  public void setPostData(String postType, byte[] postData) {
    if (postType == null)
      postType = "application/x-www-form-urlencoded";
    this.postType = postType;
    this.postData = postData;
  }
  
  public byte[] getPostData() {
    return postData;
  }
  
  /**
   * Never returns null: "content/unknown" stands in when neither the caller nor the connection
   * supplied a type.
   */
  public String getContentType() {
    if (type == null)
      make();
    if (type == null)
      type = "content/unknown";
    return type;
  }
  
  /**
   * With the URLConnection constructor this call opens the connection to learn the URL.
   */
  public URL getURL() {
    if (url == null)
      make();
    return url;
  }
  
  public URLConnection getURLConnection() {
    if (uc == null)
      make();
    return uc;
  }
  
  public InputStream getInputStream() {
    if (inputStream == null) 
      make();
    return inputStream;
  }
  
  /**
   * Does not connect, so before make runs this reflects the requested URL.
   */
  public String getLocation() {
    if (location == null && url != null) {
      location = url.toExternalForm();
    }
    return location;
  }
  
  public void setParams(Hashtable params) {
    this.params = params;
  }
  
  public Hashtable getParams() {
    return params;
  }
  
  public void setException(Exception exceptionObject) {
    this.exceptionObject = exceptionObject;
  }
  
  public Exception getException() {
    return exceptionObject;
  }
}
