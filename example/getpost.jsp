<%@ page import="java.util.Enumeration,java.util.Hashtable" %>
<jsp:useBean id="getPost" class="com.cj.digg.GetPost" />
<jsp:setProperty name="getPost" property="localPath" param="localPath" />
<%
	getPost.setContext(application);
	Hashtable reqs = new Hashtable();
	Hashtable headers = new Hashtable();
	Enumeration names = request.getParameterNames();
	while (names.hasMoreElements()) {
		String name = (String)names.nextElement();
		if (name.startsWith("field.")) {
			reqs.put(name.substring(6), request.getParameter(name));
		} else if (name.startsWith("header.")) {
			headers.put(name.substring(7), request.getParameter(name));
		}
	}
	String timeout = request.getParameter("timeout");
%><%= getPost.doAction(request.getParameter("type"), request.getParameter("url"), reqs, headers,
	request.getParameter("body"), timeout == null ? 0 : Integer.parseInt(timeout),
	request.getParameter("proxyHost"), request.getParameter("proxyPort")) %>
