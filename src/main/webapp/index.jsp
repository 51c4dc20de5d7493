<%@ page contentType="text/html; charset=UTF-8" %><%--
  The application's start: the login page.
--%><% response.sendRedirect(request.getContextPath() + "/servlet/norbelio.basic.LoginDirector?op=login"); %>
