<%@ taglib uri="http://cj.com/digg" prefix="digg" %>
<% String cond = request.getParameter("cond"); %>
<html><body>
<p>Written: <digg:DiggUrl appkey='<%= request.getParameter("appkey") %>'
	cond='<%= cond == null || Boolean.parseBoolean(cond) %>'
	proxyHost='<%= request.getParameter("proxyHost") %>'
	proxyPort='<%= request.getParameter("proxyPort") %>'>${param.url}</digg:DiggUrl></p>
<digg:DiggUrl id="shortUrl" appkey='<%= request.getParameter("appkey") %>'
	cond='<%= cond == null || Boolean.parseBoolean(cond) %>'
	proxyHost='<%= request.getParameter("proxyHost") %>'
	proxyPort='<%= request.getParameter("proxyPort") %>'>${param.url}</digg:DiggUrl>
<p>Through the variable: <%= shortUrl %></p>
</body></html>
