<%@ page contentType="text/html; charset=UTF-8" %><%--
  The mobile (Windows CE) form of login.jsp: the same page.
--%><jsp:include page="login.jsp"/>
