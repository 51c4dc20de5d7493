<%@ page contentType="text/html; charset=UTF-8" %><%--
  The login page: the webapp's loginUrl (norbelio.xml), shown by LoginDirector?op=login and by
  LoginServlet when no account or password was given.
--%><!DOCTYPE html>
<html>
<head>
<title>Log in</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
</head>
<body>
<h1>Log in</h1>
<%@ include file="loginForm.jspf" %>
</body>
</html>
