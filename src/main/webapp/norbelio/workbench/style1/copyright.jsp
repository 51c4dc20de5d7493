<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  Information page of the workbench's menu tab (FsaMenuServlet op=copyright).
--%><%@ include file="header.jspf" %>
<h2>Copyright</h2>
<p>The copyright of this software belongs to its authors.</p>
<%@ include file="footer.jspf" %>
