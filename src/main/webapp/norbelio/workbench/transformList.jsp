<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.workbench.FsaTab, norbelio.misc.TtConfig, norbelio.misc.NorbelioConfigFile"
%><%--
  The transform batches (TransformListServlet): transform/*.transform of every layer;
  select + batchName opens the batch's versions tab.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.TransformListServlet?tabId=" + u(tab.getId());
%>
<h2>Transform batches</h2>
<table class="wbList">
	<tr><th>Batch</th><th>Layer</th></tr>
<%
	Enumeration<NorbelioConfigFile> files = TtConfig.cfgFiles("transform", null, ".transform");
	while (files.hasMoreElements()) {
		NorbelioConfigFile f = files.nextElement();
		String name = f.getName().substring(0, f.getName().length() - ".transform".length());
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;batchName=<%= u(name) %>"><%= h(name) %></a></td><td><%= h(f.getLayer().getName()) %></td></tr>
<% } %>
</table>
