<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  Information page of the workbench's menu tab (FsaMenuServlet op=gettingStarted).
--%><%@ include file="header.jspf" %>
<h2>Getting started</h2>
<p>Choose a menu above. The Database menu lists the entities; select one to open the entity editor. The Menus menu lists menus and menu items; the UI modules menu lists the UI module definitions. Saves go to the top configuration layer.</p>
<%@ include file="footer.jspf" %>
