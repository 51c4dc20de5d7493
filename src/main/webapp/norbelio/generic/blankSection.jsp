<%@ page contentType="text/html; charset=UTF-8" %><%-- An empty section. --%>
