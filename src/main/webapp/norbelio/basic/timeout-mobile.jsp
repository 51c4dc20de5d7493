<%@ page contentType="text/html; charset=UTF-8" %><%--
  The mobile (Windows CE) form of timeout.jsp: the same page.
--%><jsp:include page="timeout.jsp"/>
