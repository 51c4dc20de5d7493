<%@ page contentType="text/html; charset=UTF-8" %><%--
  Shown by LoginServlet when the account or password is refused (TtConfig bad-login URL).
--%><!DOCTYPE html>
<html>
<head>
<title>Login failed</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
</head>
<body>
<h1>Log in</h1>
<p class="ttError">Login failed: the account or the password is not correct.</p>
<%@ include file="loginForm.jspf" %>
</body>
</html>
