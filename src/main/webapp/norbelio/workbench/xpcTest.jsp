<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="norbelio.workbench.FsaTab"
%><%--
  The XPC test (XpcTestServlet), inside the tab's form: the login (userType, username, password)
  and the request; run sends it and shows the reply (tab values reply, error).
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String error = tab.getString("error");
	String reply = tab.getString("reply");
%>
<h2>XPC test</h2>
<table>
	<tr><td>User type</td><td><input type="text" name="userType" value="<%= h(tab.getString("userType")) %>" size="15"></td></tr>
	<tr><td>User</td><td><input type="text" name="username" value="<%= h(tab.getString("username")) %>" size="20"></td></tr>
	<tr><td>Password</td><td><input type="password" name="password" value="<%= h(tab.getString("password")) %>" size="20"></td></tr>
	<tr><td>Request</td><td><textarea class="wbFile" name="request" rows="10" cols="80"><%= h(tab.getString("request")) %></textarea></td></tr>
</table>
<p><input type="submit" name="run" value="Run"></p>
<% if (error != null) { %><p class="error"><%= h(error) %></p><% } %>
<% if (reply != null) { %><h3>Reply</h3><pre class="wbFile" id="reply"><%= h(reply) %></pre><% } %>
