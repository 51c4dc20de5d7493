<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  Information page of the workbench's menu tab (FsaMenuServlet op=architecture).
--%><%@ include file="header.jspf" %>
<h2>Architecture</h2>
<p>The repository (the data dictionary) is read from the configuration layers named in conf/norbelio.xml, bottom layer first; an upper layer hides what a lower one defines. The workbench saves into the top layer.</p>
<ul>
<li><b>Database</b>: entities (tables, types, layouts), schema updates, XMI export, link checks.</li>
<li><b>Menus</b>: menus and the menu items (options) on them.</li>
<li><b>UI modules</b>: the definitions of the UI modules, their pages and panels, and their tests.</li>
<li><b>Utilities</b>: configuration files, the cache, plugin archives.</li>
<li><b>Data</b>: transforms and XPC.</li>
<li><b>Footprints</b>: the workflow definitions.</li>
</ul>
<%@ include file="footer.jspf" %>
