<%@ taglib uri="http://cj.com/digg" prefix="digg" %>
<% String cond = request.getParameter("cond");
	boolean shorten = cond == null || Boolean.parseBoolean(cond); %>
<html><body>
<p>Written: <digg:DiggUrl appkey='<%= request.getParameter("appkey") %>'
	cond='<%= shorten %>'
	proxyHost='<%= request.getParameter("proxyHost") %>'
	proxyPort='<%= request.getParameter("proxyPort") %>'>${param.url}</digg:DiggUrl></p>
<digg:DiggUrl id="shortUrl" appkey='<%= request.getParameter("appkey") %>'
	cond='<%= shorten %>'
	proxyHost='<%= request.getParameter("proxyHost") %>'
	proxyPort='<%= request.getParameter("proxyPort") %>'>${param.url}</digg:DiggUrl>
<p>Through the variable: <%= shortUrl %></p>
</body></html>
