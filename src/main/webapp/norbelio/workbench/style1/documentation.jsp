<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  Information page of the workbench's menu tab (FsaMenuServlet op=documentation).
--%><%@ include file="header.jspf" %>
<h2>Documentation</h2>
<p>The README of the project describes how to build, start and test the web application; the configuration layout is described in conf/norbelio.xml.</p>
<%@ include file="footer.jspf" %>
