<%@ page contentType="text/html; charset=UTF-8" %><%--
  The mobile (Windows CE) form of badLogin.jsp: the same page.
--%><jsp:include page="badLogin.jsp"/>
