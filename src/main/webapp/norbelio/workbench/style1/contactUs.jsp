<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  Information page of the workbench's menu tab (FsaMenuServlet op=contactUs).
--%><%@ include file="header.jspf" %>
<h2>Contact us</h2>
<p>Questions about this installation go to its administrator.</p>
<%@ include file="footer.jspf" %>
