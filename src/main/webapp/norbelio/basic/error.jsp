<%@ page contentType="text/html; charset=UTF-8" %><%--
  Shown by UiModule.handleException (TtConfig error URL): request attribute "errorMessage".
--%><%
	Object message = request.getAttribute("errorMessage");
%><!DOCTYPE html>
<html>
<head>
<title>Error</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
</head>
<body>
<h1>Error</h1>
<p class="ttError"><%= com.evnoria.data.XData.htmlString(message == null ? "An error occurred." : message.toString()) %></p>
<p><a href="<%= request.getContextPath() %>/servlet/norbelio.basic.MenuStartServlet">Back to the menu</a>
 | <a href="<%= request.getContextPath() %>/servlet/norbelio.basic.LoginDirector?op=login">Log in</a></p>
</body>
</html>
