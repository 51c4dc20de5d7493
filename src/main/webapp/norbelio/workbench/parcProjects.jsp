<%--
  Exporting tab (norbelio.workbench.ParcProjectServlet). The projects are the directories of the
  development directory; the current one is the one named after the current webapp. Its files
  are listed by directory with two checkboxes each: p<id> (in the plugin archive, .parc) and
  e<id> (in the config export, .export). Buttons: update (save the selection to parc-files and
  export-files, reload), exportParc, exportConfig (downloads), selectDefaults,
  hideIgnoredFiles / showIgnoredFiles.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, java.util.Vector, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.workbench.ParcProjectServlet, norbelio.workbench.ParcProject,
		norbelio.workbench.ArchivableDirectory, norbelio.workbench.ArchivableFile, norbelio.repository.NorbeLio"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String action = request.getContextPath() + "/servlet/" + ParcProjectServlet.class.getName();
	boolean ownForm = NorbeLio.getFsaLookAndFeel() == null || !"Y".equals(tab.getString("surroundContentWithForm"));
	boolean hideIgnored = !"N".equals(tab.getString(ParcProjectServlet.VARIABLE_HIDE_IGNORED_FILES));
	String currentName = NorbeLio.getCurrentParcProject();
	@SuppressWarnings("unchecked")
	Vector<ParcProject> projects = (Vector<ParcProject>) tab.getValue(ParcProjectServlet.VARIABLE_PROJECTS);
	ParcProject current = null;
	if (projects != null) {
		for (ParcProject p : projects) {
			if (p.getName().equals(currentName)) current = p;
		}
	}
%>
<div class="parcProjects">
<h2>Exporting</h2>
<p>Development directory: <%= h(NorbeLio.getDevelDir()) %>, current project: <b class="currentProject"><%= h(currentName) %></b></p>
<% if (ownForm) { %><form method="post" action="<%= action %>"><input type="hidden" name="tabId" value="<%= h(tab.getId()) %>"><% } %>
<%
	if (current == null) {
%>
<p class="error">There is no project directory <%= h(currentName) %> in the development directory.</p>
<p><input type="submit" name="update" value="Refresh"></p>
<%
	} else {
%>
<p>
	<input type="submit" name="update" value="Save selection">
	<input type="submit" name="exportParc" value="Export plugin archive (.parc)">
	<input type="submit" name="exportConfig" value="Export config (.export)">
	<input type="submit" name="selectDefaults" value="Default selection">
<% if (hideIgnored) { %>
	<input type="submit" name="showIgnoredFiles" value="Show ignored files">
<% } else { %>
	<input type="submit" name="hideIgnoredFiles" value="Hide ignored files">
<% } %>
</p>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>File</th><th>Type</th><th>Status</th><th>.parc</th><th>.export</th></tr>
<%
		Enumeration<ArchivableDirectory> dirs = current.getDirList();
		while (dirs.hasMoreElements()) {
			ArchivableDirectory dir = dirs.nextElement();
			if (!dir.hasVisibleFiles(hideIgnored)) continue;
%>
	<tr><td colspan="5"><b><%= h(dir.getPath()) %></b></td></tr>
<%
			Enumeration<ArchivableFile> files = dir.getChildren();
			while (files.hasMoreElements()) {
				ArchivableFile file = files.nextElement();
				// Hidden files keep their selection through hidden fields
				if (hideIgnored && file.getIgnore()) {
					if (file.getSelectedForParc()) { %><input type="hidden" name="p<%= file.getId() %>" value="on"><% }
					if (file.getSelectedForExport()) { %><input type="hidden" name="e<%= file.getId() %>" value="on"><% }
					continue;
				}
%>
	<tr class="parcFile">
		<td><%= h(file.getPseudoPath()) %></td>
		<td><%= h(file.getDescription()) %></td>
		<td><%= h(file.getStatus()) %> <%= file.getNotes() %></td>
		<td><% if (file.canBeInParc()) { %><input type="checkbox" name="p<%= file.getId() %>"<%= file.getSelectedForParc() ? " checked" : "" %>><% } %></td>
		<td><% if (file.canBeInExport()) { %><input type="checkbox" name="e<%= file.getId() %>"<%= file.getSelectedForExport() ? " checked" : "" %>><% } %></td>
	</tr>
<%
			}
		}
%>
</table>
<%	} %>
<% if (ownForm) { %></form><% } %>
</div>
