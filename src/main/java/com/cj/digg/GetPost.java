/*
 * Fetches a URL by GET or by form-encoded POST and returns the response text, optionally also
 * saving the raw response bytes to a file under localPath. doAction applies timeout and proxy
 * settings as JVM system properties, stores the timeout for the per-connection setters, then
 * dispatches to doGet or doPost, which share the same read and save loop. Failures are not thrown;
 * they come back as descriptive strings in place of the body. When localPath is relative,
 * setContext must be called first, because lookupFile resolves it against the web application's
 * real root path.
 */
package com.cj.digg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Class for fetching a url by GET or POST.
 */

public class GetPost  {
	private String NEWLINE = "\n";
	/**
	 * File or directory to save responses into; when null, responses are only returned and a
	 * non-text response becomes the string "non-text data".
	 */
	private String localPath = null;
	private ServletContext context = null;
	/**
	 * Milliseconds, overwritten by each doAction call; doGet and doPost apply it to the connection
	 * only when positive.
	 */
	private int timeout = 0;

	public GetPost() {
		NEWLINE = System.getProperty("line.separator");
	}
	
	public void setLocalPath(String path) {
		localPath = path;
	}
	
	public String getLocalPath() {
		return localPath;
	}	

	public void setContext(ServletContext c) {
		context = c;
	}
	
	public ServletContext getContext() {
		return context;
	}	
		
	
	/**
	 * Any type other than GET, compared case-insensitively, is treated as POST, and a null type
	 * throws NullPointerException; reqs and body are used only for POST.
	 */
	public String doAction(String type, String url, 
			Hashtable reqs, Hashtable headers, String body,
			int timeout, String proxyHost, String proxyPort) {
		// Sets JVM-wide default connect and read timeouts in milliseconds, and the same timeouts on
		// this request's connection. A value of zero or less leaves the current defaults in place.
		this.timeout = timeout;
		if (timeout > 0) {
			Properties props = System.getProperties(); 
			props.put("sun.net.client.defaultConnectTimeout", ""+ timeout);
			props.put("sun.net.client.defaultReadTimeout", ""+ timeout);
			System.setProperties(props);
		}
		// Proxy settings apply only when both host and port are given, and they remain set for
		// later requests in the JVM.
		if (proxyHost != null && proxyPort != null) {
			Properties props = System.getProperties();
			props.put("proxySet", "true");
			props.put("proxyHost", proxyHost);
			props.put("proxyPort", proxyPort);
			System.setProperties(props);
		}
		if ("GET".equals(type.toUpperCase())) {
			return doGet(url, headers);
		} else {
			return doPost(url, reqs, headers, body);
		}
	}
	
	private String doPost(String sURL, Hashtable reqs, Hashtable headers, String defBody) {
		PrintWriter pw = null;
		BufferedInputStream bufIn = null;
		BufferedOutputStream bufOut = null;
		URLConnection con = null;
		String sBody = "";	 
		StringBuffer strResult = new StringBuffer("");
		
		// Joins key=value pairs with "&", URL-encoding values with the platform default charset
		// but not keys, in Hashtable enumeration order; e.g. {a: "x y"} gives "a=x+y". Keys and
		// values must be Strings or the casts throw.
		if (reqs != null) {
			Enumeration e = reqs.keys();
			while(e.hasMoreElements()) {
				if (sBody.length() > 0) {
					sBody += "&";
				}
				String strKey = (String)e.nextElement();
				sBody += strKey +"=";
				sBody += URLEncoder.encode((String)reqs.get(strKey));
			}
		}
		
		// The explicit body is used only when reqs is null or empty, so any form fields override
		// it.
		if (sBody.length() == 0 && defBody != null) {
			sBody = defBody;
		}
		
		try {
			con = new URL(sURL).openConnection();
			if (timeout > 0) {
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
			}
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			// Set before the caller's headers, so a caller header with the same name replaces this
			// default.
			con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			if (headers != null) {
				Enumeration e = headers.keys();
				while(e.hasMoreElements()) {
					String strKey = (String)e.nextElement();
					con.setRequestProperty(strKey, (String)headers.get(strKey));
				}
			}
		
			// Writing the body sends the request; the response is read afterwards, starting with
			// getContentType.
			pw = new PrintWriter(con.getOutputStream());
			pw.print(sBody);
			pw.close();
			
		} catch (Exception e) {
			return "Could not post data to "+ sURL;
		}
		
		try {
			String contentType = con.getContentType();
			
			// A missing content type counts as text; non-text data is only saved to file, with
			// "non-text data" returned in place of the body.
			boolean isText = contentType == null || contentType.startsWith("text");
				
			if (!isText && localPath == null) {
				return "non-text data";
			}
			
			if (!isText) {
				strResult.append("non-text data");	
			}
	
			try {
				bufIn = new BufferedInputStream(con.getInputStream());
				
				if (localPath != null) {
					File saveTo = getFile(sURL, contentType, localPath);
					bufOut = new BufferedOutputStream(new FileOutputStream(saveTo));
				}
				
				// Each byte is appended as one char, and every byte, text or not, is copied to the
				// save file when one is open.
				int nByte = -1;
				while ((nByte = bufIn.read()) >= 0) {
					if (isText) {
						strResult.append((char)nByte);
					}
					if (localPath != null) {
						bufOut.write(nByte);
					}
				}
			} catch (Exception e) {
				if (bufIn	  != null) {	bufIn.close();			}
				if (bufOut != null) {	bufOut.close();			}
				return "Could not read/save response from "+ sURL;
			}
				
			if (bufIn	  != null) {	bufIn.close();			}
			if (bufOut != null) {
				bufOut.flush();
				bufOut.close();
			}
			
		} catch (Exception e)
		{ 
			return "Could not read response from "+ sURL;
		}
		
		return strResult.toString();

	}	
	
	/**
	 * Uses the same read and save path as doPost but sends no body, so any query parameters must
	 * already be part of sURL.
	 */
	private String doGet(String sURL, Hashtable headers) {
		BufferedInputStream bufIn = null;
		BufferedOutputStream bufOut = null;
		URLConnection con = null;
		StringBuffer strResult = new StringBuffer("");
		
		try {
			con = new URL(sURL).openConnection();
			if (timeout > 0) {
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
			}
			con.setDoInput(true);
			con.setUseCaches(false);

			if (headers != null) {
				Enumeration e = headers.keys();
				while(e.hasMoreElements()) {
					String strKey = (String)e.nextElement();
					con.setRequestProperty(strKey, (String)headers.get(strKey));
				}
			}
		
		} catch (Exception e) {
			return "Could not connect to "+ sURL;
		}
		
		try {
			String contentType = con.getContentType();
			
			boolean isText = contentType == null || contentType.startsWith("text");
				
			if (!isText && localPath == null) {
				return "non-text data";
			}
			
			if (!isText) {
				strResult.append("non-text data");	
			}
	
			try {
				bufIn = new BufferedInputStream(con.getInputStream());
				
				if (localPath != null) {
					File saveTo = getFile(sURL, contentType, localPath);
					bufOut = new BufferedOutputStream(new FileOutputStream(saveTo));
				}
				
				int nByte = -1;
				while ((nByte = bufIn.read()) >= 0) {
					if (isText) {
						strResult.append((char)nByte);
					}
					if (localPath != null) {
						bufOut.write(nByte);
					}
				}
			} catch (Exception e) {
				if (bufIn	  != null) {	bufIn.close();			}
				if (bufOut != null) {	bufOut.close();			}
				return "Could not read/save response from "+ sURL;
			}
				
			if (bufIn	  != null) {	bufIn.close();			}
			if (bufOut != null) {
				bufOut.flush();
				bufOut.close();
			}
			
		} catch (Exception e)
		{ 
			return "Could not read response from "+ sURL;
		}
		
		return strResult.toString();

	}	
	
	private File getFile(String sURL, String strType, String filePath) {
		File oFile = lookupFile(context, filePath);
		
		if (oFile.isDirectory()) {
			// derive the file name from the last URL segment, without query string; a trailing
			// slash is dropped first
			String strFileName = sURL.endsWith("/") ? sURL.substring(0, sURL.length()-1) : sURL;
			// The part after the last slash becomes the name, e.g. "img?x=1"; the query is then
			// cut at "?", giving "img".
			int nTest = strFileName.lastIndexOf("/");
			if (nTest > 0 && nTest != strFileName.length()-1) {
				strFileName = strFileName.substring(nTest + 1);
			}
			
			if ((nTest = strFileName.indexOf("?")) > 0) {
				strFileName = strFileName.substring(0, nTest);
			}
			
			// no extension: use the content type's subtype
			if (strFileName.indexOf(".") < 0) {
				if (strType != null) {
					// The subtype after "/" becomes the extension, e.g. "image/png" adds ".png"; a
					// type without a subtype adds nothing.
					if ((nTest = strType.indexOf("/")) > 0 && nTest != strType.length()-1) {
						strFileName  += "."+ strType.substring(nTest +1);
					}
				}
			}
			
			String strDirectory = filePath;
			String strFileSep = System.getProperty("file.separator");
			// A separator is added unless the directory already ends with the platform separator
			// or "/", so the name is joined exactly once.
			if (!strDirectory.endsWith(strFileSep) &&
					!strDirectory.endsWith("/")) {
				strDirectory += strFileSep;
			}
				
			oFile = lookupFile(context, strDirectory + strFileName);
			
		}	
			
		return oFile;
		
	}	
	
	/**
	 * Absolute paths are used as is; relative ones are resolved under the context's real root
	 * path, which needs a non-null context.
	 */
	private File lookupFile(ServletContext context, String path) {
		File file = new File(path);
		return (file.isAbsolute()) 
		? file
		: new File(context.getRealPath("/"), path);
	}	
	
}
