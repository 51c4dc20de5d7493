<%@ page contentType="text/html; charset=UTF-8" %><%--
  The webapp's logoutUrl (norbelio.xml), shown by LoginDirector?op=logout: ends the session and
  offers the login form again.
--%><%
	session.invalidate();
%><!DOCTYPE html>
<html>
<head>
<title>Logged out</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
</head>
<body>
<h1>Log in</h1>
<p class="ttMessage">You have logged out.</p>
<%@ include file="loginForm.jspf" %>
</body>
</html>
