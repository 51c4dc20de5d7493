<%--
  Jars tab (norbelio.workbench.JarListServlet): the .jar files of the tab's directory (tab value
  directory; the setting jarList.directory) whose names contain the filter (search + filter),
  and the entries of the selected one (select + jar).
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.io.File, java.util.Arrays, java.util.Enumeration, java.util.zip.ZipEntry, java.util.zip.ZipFile,
		java.net.URLEncoder, norbelio.workbench.FsaTab, norbelio.workbench.JarListServlet"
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
	String action = request.getContextPath() + "/servlet/" + JarListServlet.class.getName();
	String servlet = action + "?tabId=" + u(tab.getId());
	String directory = tab.getString(JarListServlet.VARIABLE_DIRECTORY);
	String selected = tab.getString(JarListServlet.VARIABLE_SELECTED_JAR);
	String filter = tab.getString("filter");
	if (filter == null) filter = "";
	File dir = new File(directory == null ? "." : directory);
	File[] jars = dir.listFiles();
	if (jars == null) jars = new File[0];
	Arrays.sort(jars);
%>
<div class="jarList">
<h2><%= h(tab.getString("label")) %></h2>
<p>Directory: <%= h(dir.getPath()) %></p>
<form method="post" action="<%= action %>">
	<input type="hidden" name="tabId" value="<%= h(tab.getId()) %>">
	<input type="text" name="filter" value="<%= h(filter) %>">
	<input type="submit" name="search" value="Search">
</form>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Jar</th><th>Size</th></tr>
<%
	int cnt = 0;
	for (File jar : jars) {
		if (!jar.isFile() || !jar.getName().endsWith(".jar") || jar.getName().indexOf(filter) < 0) continue;
		cnt++;
%>
	<tr class="jar">
		<td><a href="<%= servlet %>&amp;select=Y&amp;jar=<%= u(jar.getName()) %>"><%= h(jar.getName()) %></a></td>
		<td><%= jar.length() %></td>
	</tr>
<%
	}
	if (cnt == 0) {
%>
	<tr><td colspan="2">No jars found.</td></tr>
<%	} %>
</table>
<%
	File jar = (selected == null || selected.equals("") || selected.indexOf('/') >= 0) ? null : new File(dir, selected);
	if (jar != null && jar.isFile()) {
%>
<h3>Contents of <%= h(selected) %></h3>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Entry</th><th>Size</th></tr>
<%
		ZipFile zip = new ZipFile(jar);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
%>
	<tr class="jarEntry"><td><%= h(entry.getName()) %></td><td><%= entry.getSize() %></td></tr>
<%
			}
		} finally {
			zip.close();
		}
%>
</table>
<%	} %>
</div>
