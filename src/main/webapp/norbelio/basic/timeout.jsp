<%@ page contentType="text/html; charset=UTF-8" %><%--
  Shown when a module is called without a logged-in session (TtConfig timeout URL).
--%><!DOCTYPE html>
<html>
<head>
<title>Session timed out</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
</head>
<body>
<h1>Session timed out</h1>
<p class="ttMessage">Your session has ended or timed out. Please log in again.</p>
<p><a href="<%= request.getContextPath() %>/servlet/norbelio.basic.LoginDirector?op=login">Log in</a></p>
</body>
</html>
