<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  Information page of the workbench's menu tab (FsaMenuServlet op=welcome).
--%><%@ include file="header.jspf" %>
<h2>Welcome</h2>
<p>The workbench edits the repository of this web application: its entities, menus, menu items, UI modules, workflows, transforms and configuration files. Each thing you open gets a tab; close a tab with its x.</p>
<%@ include file="footer.jspf" %>
