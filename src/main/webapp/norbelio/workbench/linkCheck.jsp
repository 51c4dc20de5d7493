<%--
  Link check tab (norbelio.workbench.LinkCheckServlet): the running check's status, buttons
  startCheck (+ entityName, empty = every table entity), cancelCheck, refreshButton, and for each
  table entity its last result (linkCheck/status-<entity id> of the top layer) with a link to its
  report (showReportButton + entityName) when linkCheck/report-<entity>.html exists.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.io.File, java.nio.file.Files, java.util.Enumeration, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.workbench.LinkCheckHelper, norbelio.workbench.LinkCheckServlet,
		norbelio.repository.DDEntity, norbelio.repository.NorbeLio"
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
	String action = request.getContextPath() + "/servlet/" + LinkCheckServlet.class.getName();
	String servlet = action + "?tabId=" + u(tab.getId());
	boolean ownForm = NorbeLio.getFsaLookAndFeel() == null || !"Y".equals(tab.getString("surroundContentWithForm"));
	LinkCheckHelper checker = LinkCheckHelper.findChecker();
%>
<div class="linkCheck">
<h2>Integrity checking</h2>
<p class="checkStatus">Status: <%= checker == null ? "not running" : "running - " + h(checker.getStatus()) %></p>
<% if (ownForm) { %><form method="post" action="<%= action %>"><input type="hidden" name="tabId" value="<%= h(tab.getId()) %>"><% } %>
<p>
	<select name="entityName">
		<option value="">(all table entities)</option>
<%
	Enumeration<DDEntity> entities = NorbeLio.getEntitiesInAlphabeticOrder();
	while (entities.hasMoreElements()) {
		DDEntity entity = entities.nextElement();
		if (!entity.getScopeType().equals("D")) continue;
%>
		<option value="<%= h(entity.getName()) %>"><%= h(entity.getName()) %></option>
<%	} %>
	</select>
	<input type="submit" name="startCheck" value="Start check">
	<input type="submit" name="cancelCheck" value="Cancel check">
	<input type="submit" name="refreshButton" value="Refresh">
</p>
<% if (ownForm) { %></form><% } %>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Entity</th><th>Checked</th><th></th><th>Result</th><th>Report</th></tr>
<%
	entities = NorbeLio.getEntitiesInAlphabeticOrder();
	while (entities.hasMoreElements()) {
		DDEntity entity = entities.nextElement();
		if (!entity.getScopeType().equals("D")) continue;
		File status = new File(LinkCheckHelper.entitySummaryFilename(entity));
		File report = new File(LinkCheckHelper.entityReportFilename(entity.getName()));
%>
	<tr>
		<td><%= h(entity.getName()) %></td>
<%		if (status.exists()) { %>
		<%= new String(Files.readAllBytes(status.toPath()), "UTF-8") %>
<%		} else { %>
		<td></td><td></td><td>not checked</td>
<%		} %>
		<td><% if (report.exists()) { %><a href="<%= servlet %>&amp;showReportButton=Y&amp;entityName=<%= u(entity.getName()) %>">Report</a><% } %></td>
	</tr>
<%	} %>
</table>
</div>
