<%--
  The versions (runs) of one transform batch. Forwarded to by
  norbelio.workbench.TransformVersionsServlet, which keeps the batch name in the tab value
  "batchName". Links: new (start a new version), select + batchName + version (open its run tab).
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.transform.TransformBatch, norbelio.transform.TransformBatchRun"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	private static String u(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String batchName = tab.getString("batchName");
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.TransformVersionsServlet?tabId=" + u(tab.getId());
	String error = tab.getString("error");
%>
<div class="transformVersions">
<h2>Transform batch <%= h(batchName) %></h2>
<% if (error != null) { %><p class="error"><%= h(error) %></p><% } %>
<p><a href="<%= servlet %>&amp;new=Y">New version</a></p>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Version</th><th>Status</th><th>Steps</th><th></th></tr>
<%
	Enumeration<TransformBatchRun> runs = TransformBatch.getVersions(batchName);
	int cnt = 0;
	while (runs != null && runs.hasMoreElements()) {
		TransformBatchRun run = runs.nextElement();
		cnt++;
		String steps = run.getStartStep().equals("") ? "" : run.getStartStep() + " - " + run.getEndStep();
%>
	<tr>
		<td><%= h(run.getVersion()) %></td>
		<td><%= h(run.statusDescription()) %></td>
		<td><%= h(steps) %></td>
		<td><a href="<%= servlet %>&amp;select=Y&amp;batchName=<%= u(batchName) %>&amp;version=<%= u(run.getVersion()) %>">Open</a></td>
	</tr>
<%
	}
	if (cnt == 0) {
%>
	<tr><td colspan="4">No versions yet.</td></tr>
<%	} %>
</table>
</div>
