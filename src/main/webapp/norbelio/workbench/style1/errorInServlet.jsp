<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  A workbench servlet failed (FsaTab.handleException): session attribute "exception".
--%><%@ include file="header.jspf" %><%
	Throwable exception = (Throwable) session.getAttribute("exception");
	java.io.StringWriter trace = new java.io.StringWriter();
	if (exception != null) exception.printStackTrace(new java.io.PrintWriter(trace));
%>
<h2>Error</h2>
<p class="error"><%= h(exception) %></p>
<pre class="trace"><%= h(trace) %></pre>
<% if (currentTab != null && !"FSA Menu".equals(currentTab.getString(FsaTab.LABEL_VARIABLE))) { %>
<p><a href="<%= ctx %>/servlet/<%= currentTab.getUim() %>?tabId=<%= u(currentTab.getId()) %>&amp;closeErrorTab=Y">Close this tab</a></p>
<% } %>
<%@ include file="footer.jspf" %>
