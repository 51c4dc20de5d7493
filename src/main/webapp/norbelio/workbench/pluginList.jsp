<%--
  Imported PARCs tab (norbelio.workbench.PluginListServlet): upload a plugin archive (multipart,
  field "archive"), and for the archives of the plugins directory: select, verify, verifyAll,
  delete / deleteConfirmed, installPlugins / installConfirmed (each + archive where it names
  one), hideIgnoredFiles / showIgnoredFiles. Tab values: message, messageColor,
  selectedArchive, deleteArchive, installPlugins, hideIgnoredFiles.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.workbench.PluginListServlet, norbelio.workbench.PluginArchive,
		norbelio.workbench.PluginFile"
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
	String action = request.getContextPath() + "/servlet/" + PluginListServlet.class.getName();
	String servlet = action + "?tabId=" + u(tab.getId());
	String message = tab.getString(PluginListServlet.VARIABLE_MESSAGE);
	String messageColor = tab.getString(PluginListServlet.VARIABLE_MESSAGE_COLOR);
	String selected = tab.getString(PluginListServlet.VARIABLE_SELECTED_ARCHIVE);
	String deleteArchive = tab.getString(PluginListServlet.VARIABLE_DELETE_ARCHIVE);
	boolean confirmInstall = tab.getString(PluginListServlet.VARIABLE_INSTALL_PLUGINS) != null;
	boolean hideIgnored = !"N".equals(tab.getString(PluginListServlet.VARIABLE_HIDE_IGNORED_FILES));
	Enumeration<PluginArchive> archives = PluginListServlet.loadPluginArchives(tab);
%>
<div class="pluginList">
<h2>Imported plugin archives</h2>
<% if (message != null && !message.equals("")) { %>
<pre class="message" style="color: <%= h(messageColor == null ? "#000000" : messageColor) %>"><%= h(message) %></pre>
<% } %>
<% if (deleteArchive != null) { %>
<p class="confirm">Delete the archive <%= h(deleteArchive) %>?
	<a href="<%= servlet %>&amp;deleteConfirmed=Y&amp;archive=<%= u(deleteArchive) %>">Yes, delete it</a>
	<a href="<%= servlet %>">No</a></p>
<% } %>
<% if (confirmInstall) { %>
<p class="confirm">Install all plugins? The installed plugin files are removed first, then every archive is installed again.
	<a href="<%= servlet %>&amp;installConfirmed=Y">Yes, install them</a>
	<a href="<%= servlet %>">No</a></p>
<% } %>
<form method="post" enctype="multipart/form-data" action="<%= action %>">
	Upload a plugin archive (.parc): <input type="file" name="archive">
	<input type="submit" name="upload" value="Upload">
</form>
<p>
	<a href="<%= servlet %>&amp;verifyAll=Y">Verify all</a> |
	<a href="<%= servlet %>&amp;installPlugins=Y">Install all plugins</a> |
<% if (hideIgnored) { %>
	<a href="<%= servlet %>&amp;showIgnoredFiles=Y">Show ignored files</a>
<% } else { %>
	<a href="<%= servlet %>&amp;hideIgnoredFiles=Y">Hide ignored files</a>
<% } %>
</p>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Archive</th><th>Verified</th><th>Notes</th><th></th></tr>
<%
	int cnt = 0;
	PluginArchive current = null;
	while (archives.hasMoreElements()) {
		PluginArchive archive = archives.nextElement();
		cnt++;
		if (archive.getName().equals(selected)) current = archive;
		String status = !archive.beenVerified() ? "no" : archive.hasError() ? "errors" : "ok";
%>
	<tr class="archive">
		<td><%= h(archive.getName()) %></td>
		<td><%= status %></td>
		<td><%= archive.getNotes() %></td>
		<td>
			<a href="<%= servlet %>&amp;select=Y&amp;archive=<%= u(archive.getName()) %>">Select</a>
			<a href="<%= servlet %>&amp;verify=Y&amp;archive=<%= u(archive.getName()) %>">Verify</a>
			<a href="<%= servlet %>&amp;delete=Y&amp;archive=<%= u(archive.getName()) %>">Delete</a>
		</td>
	</tr>
<%
	}
	if (cnt == 0) {
%>
	<tr><td colspan="4">No plugin archives have been uploaded.</td></tr>
<%	} %>
</table>
<%
	if (current != null) {
%>
<h3>Files in <%= h(current.getName()) %></h3>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Directory</th><th>File</th><th>Type</th><th>Status</th></tr>
<%
		Enumeration<PluginFile> files = current.getFiles();
		while (files.hasMoreElements()) {
			PluginFile file = files.nextElement();
			if (hideIgnored && file.isIgnored()) continue;
%>
	<tr class="pluginFile">
		<td><%= h(file.getDirectory()) %></td>
		<td><%= h(file.getName()) %></td>
		<td><%= h(file.getDescription()) %></td>
		<td><%= h(current.beenVerified() ? file.getStatus() : "not verified") %></td>
	</tr>
<%		} %>
</table>
<%	} %>
</div>
