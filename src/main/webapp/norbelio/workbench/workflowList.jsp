<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.workbench.FsaTab, norbelio.misc.TtConfig, norbelio.misc.NorbelioConfigFile"
%><%--
  The workflow definitions (WorkflowListServlet): conf-workflow/*.workflow of every layer;
  select + name opens the workflow designer, newWorkflow a new definition (named in the designer).
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.WorkflowListServlet?tabId=" + u(tab.getId());
%>
<h2>Processes</h2>
<table class="wbList">
	<tr><th>Workflow</th><th>Layer</th></tr>
<%
	Enumeration<NorbelioConfigFile> files = TtConfig.cfgFiles("conf-workflow", null, ".workflow");
	while (files.hasMoreElements()) {
		NorbelioConfigFile f = files.nextElement();
		String name = f.getName().substring(0, f.getName().length() - ".workflow".length());
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;name=<%= u(name) %>"><%= h(name) %></a></td><td><%= h(f.getLayer().getName()) %></td></tr>
<% } %>
</table>
<p>New workflow <input type="submit" name="newWorkflow" value="Create"></p>
