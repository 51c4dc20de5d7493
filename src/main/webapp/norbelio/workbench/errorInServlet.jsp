<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  A workbench servlet failed (FsaTab.handleException without a look and feel): session
  attribute "exception".
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	Throwable exception = (Throwable) session.getAttribute("exception");
	java.io.StringWriter trace = new java.io.StringWriter();
	if (exception != null) exception.printStackTrace(new java.io.PrintWriter(trace));
%><!DOCTYPE html>
<html><head><title>Error</title></head>
<body>
<h2>Error</h2>
<p class="error"><%= h(exception) %></p>
<pre><%= h(trace) %></pre>
<p><a href="<%= request.getContextPath() %>/servlet/norbelio.workbench.FsaMenuServlet">Workbench menu</a></p>
</body></html>
