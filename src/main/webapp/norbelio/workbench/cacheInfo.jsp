<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, com.evnoria.xpc.XpcConfig"
%><%--
  Cache information (CacheInfoServlet): what the data dictionary and the XPC configuration hold;
  flush forgets them, so the files are read again when next used.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%!
	private static int count(Enumeration<?> e) {
		int n = 0;
		while (e.hasMoreElements()) { e.nextElement(); n++; }
		return n;
	}
%><%
	boolean flushed = request.getParameter("flush") != null;
%>
<h2>Cache</h2>
<% if (flushed) { %><p class="msg">The caches have been flushed and the configuration read again.</p><% } %>
<table class="wbList">
	<tr><th>Entities</th><td><%= count(NorbeLio.getEntitiesInAlphabeticOrder()) %></td></tr>
	<tr><th>Menus</th><td><%= count(NorbeLio.getMenusInAlphabeticOrder()) %></td></tr>
	<tr><th>Menu items</th><td><%= count(NorbeLio.getMenuOptionsInAlphabeticOrder()) %></td></tr>
	<tr><th>UI modules</th><td><%= count(NorbeLio.getUiModulesInAlphabeticOrder()) %></td></tr>
	<tr><th>XPC objects</th><td><%= count(XpcConfig.getXpcObjectTypes()) %></td></tr>
</table>
<p><input type="submit" name="flush" value="Flush the caches"></p>
