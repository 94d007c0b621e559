/*
 * Treats the trimmed tag body as a URL and, when cond is true, sends it with an app key to a
 * remote short-URL endpoint, then pulls the short_url value out of the reply; when cond is false
 * the body passes through unchanged. doAfterBody captures and clears the body, and doEndTag does
 * the work and then either stores the result as a page-scope attribute named by id or writes it to
 * the page. dropData then resets every attribute, so a reused tag instance starts from defaults.
 * getUrl returns an empty string on any failure or non-text reply, and the output is then empty.
 */
package com.cj.digg;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Class for providing a small tag that will fetch regular urls and turn them into short urls using Digg api.
 */
public class DiggUrlTag extends BodyTagSupport {
	/**
	 * When set, names the page-scope attribute that receives the result instead of writing it to
	 * the page.
	 */
	private String id = null;
	private String proxyHost = null;	
	private String proxyPort = null;
	private String appkey = null;
	/**
	 * False skips the remote call and outputs the trimmed body as is.
	 */
	private boolean cond = true;
	/**
	 * Filled in doAfterBody; it stays null if the body is never evaluated, and doEndTag treats
	 * null as empty.
	 */
	private String sBody = null;
	
	public DiggUrlTag() {
		super();
	}
	
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}
	
	public String getAppkey() {
		return appkey;
	}	
			
	public void setCond(boolean b) {
		cond = b;
	}
	
	public boolean getCond() {
		return cond;
	}		

	public void setProxyHost(String host) {
		proxyHost = host;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}	

	public void setProxyPort(String port) {
		proxyPort = port;
	}
	
	public String getProxyPort() {
		return proxyPort;
	}	

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return(id);
	}	
	
	/**
	 * Captures the body once and clears it so the raw URL is not also written to the page;
	 * returning SKIP_BODY stops further body evaluation.
	 */
	public int doAfterBody() throws JspException {
		BodyContent bc = getBodyContent();
		
		if (bc == null) {
			sBody = "";	
		} else {
			sBody = bc.getString();
			if (sBody == null) {
				sBody = "";
			}
			bc.clearBody();
		}
		
		return(SKIP_BODY);
	}
	
	public int doEndTag() throws JspException {
		if (sBody == null) {
			sBody = "";
		} else {
			sBody = sBody.trim();
		}
		
		String sOut = "";
			
		if (sBody.length() != 0) {
			if (cond) {
				String sURL = sBody;
				String sKey = appkey;
				if (sKey == null) {
					ServletRequest request = pageContext.getRequest();
					sKey = "http://"+ request.getServerName();
				}
				try {
					sURL = URLEncoder.encode(sBody, "UTF-8");
					sKey = URLEncoder.encode(sKey, "UTF-8");
				} catch (Exception ignore) {}
				String sResult = getUrl("http://services.digg.com/url/short/create"+
										"?url="+ sURL +
										"&appkey="+ sKey,
					proxyHost, proxyPort).trim(); 
				// extract the value of short_url="..." from the response
				int i = sResult.indexOf("short_url=");
				if (i > 0) {
					sResult = sResult.substring(i + 10);
					if (sResult.startsWith("\"")) {
						sResult = sResult.substring(1);
					}
					i = sResult.indexOf("\"");
					if (i > 0) {
						sResult = sResult.substring(0, i);
					}
				}
				sOut = sResult;
			} else {
				sOut = sBody;
			}
		}
		
		if (id != null)	{
			pageContext.setAttribute(id, sOut , PageContext.PAGE_SCOPE);
		} else {
			try {
				pageContext.getOut().write(sOut);
			} catch (Exception e) {
				throw new JspException("Could not Digg URL: "+  e.getMessage());
			}
		}
		
		// Resetting after output keeps attributes from this use out of the next use of a pooled
		// instance.
		dropData();
		
		return(EVAL_PAGE);
	}
	
	public void release() {
		dropData();
	}	
	
	private void dropData() {
		id = null;
		proxyHost = null;
		proxyPort = null;
		sBody = null;
		cond = true;
		appkey = null;
	}
	
	/**
	 * Reads the reply byte by byte, each byte becoming one char, and only when the content type is
	 * missing or starts with "text"; connection errors, read errors and non-text replies all yield
	 * "".
	 */
	private String getUrl(String sURL, String proxyHost, String proxyPort) {
		BufferedInputStream bufIn = null;
		URLConnection con = null;
		StringBuffer strResult = new StringBuffer("");
		
		try {
			setProxy(proxyHost, proxyPort);
			con = new URL(sURL).openConnection();
			con.setDoInput(true);
			con.setUseCaches(false);
		} catch (Exception e) {
			return "";
		}
		
		try {
			String contentType = con.getContentType();
			
			boolean isText = contentType == null || contentType.startsWith("text");
				
			if (isText) {
				
				try {
					bufIn = new BufferedInputStream(con.getInputStream());
						
					int nByte = -1;
					while ((nByte = bufIn.read()) >= 0) {
						strResult.append((char)nByte);
					}
				} catch (Exception e) {
					if (bufIn	  != null) {	bufIn.close();			}
					return "";
				}
				
			} else {
				return "";			
			}
			
			if (bufIn	  != null) {	bufIn.close();			}
			
		} catch (Exception e)
		{ 
			return "";
		}
		
		return strResult.toString();

	}	

	/**
	 * Writes the proxy into JVM-wide system properties, so it stays set for later connections in
	 * the process; if host or port is missing, the properties are left as they are.
	 */
	private void setProxy(String host, String port) {
		if (host == null || port == null) {
			return;
		}
		
		Properties props = System.getProperties();
		props.put("proxySet", "true");
		props.put("proxyHost", host);
		props.put("proxyPort", port);
		System.setProperties(props);
	}
	
}
