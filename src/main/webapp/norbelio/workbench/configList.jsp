<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.io.File, java.util.*, norbelio.workbench.FsaTab, norbelio.misc.TtConfig,
		norbelio.misc.NorbelioConfigFile, norbelio.repository.NorbeLio, norbelio.repository.TProject"
%><%--
  Config files (ConfigListServlet): the directories of the layers (selectConfigDir +
  configDir), the files of the current one (tab value currentDir) in every layer, with the
  filter (tab value filter) and paging (pageNo); select + layer + path opens Edit config.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.ConfigListServlet?tabId=" + u(tab.getId());
	String dir = tab.getString("currentDir");
	if (dir == null || dir.equals("")) dir = "conf";
	String filter = tab.getString("filter");
	if (filter == null) filter = "";

	List<TProject> layers = new ArrayList<TProject>();
	TreeSet<String> dirs = new TreeSet<String>();
	for (TProject l : NorbeLio.getCurrentWebapp().getProjectLayers()) {
		layers.add(l);
		File[] subs = new File(l.getAbsolutePath()).listFiles();
		if (subs != null) for (File f : subs) if (f.isDirectory()) dirs.add(f.getName());
	}
	List<NorbelioConfigFile> files = new ArrayList<NorbelioConfigFile>();
	Enumeration<NorbelioConfigFile> e = TtConfig.cfgFiles(dir, null, null);
	while (e.hasMoreElements()) {
		NorbelioConfigFile f = e.nextElement();
		if (f.getName().toLowerCase().contains(filter.toLowerCase())) files.add(f);
	}
	int pageNo = pageNo(tab);
%>
<h2>Config files in <%= h(dir) %></h2>
<p>Directories: <% for (String d : dirs) { %><a class="<%= d.equals(dir) ? "wbCurrentSub" : "" %>" href="<%= servlet %>&amp;selectConfigDir=Y&amp;configDir=<%= u(d) %>"><%= h(d) %></a> <% } %></p>
<p>Filter <input type="text" name="filter" value="<%= h(filter) %>" size="20"> <input type="submit" value="Apply"></p>
<table class="wbList">
	<tr><th>File</th><% for (TProject l : layers) { %><th><%= h(l.getName()) %></th><% } %></tr>
<%
	for (int i = pageNo * PAGE_SIZE; i < files.size() && i < (pageNo + 1) * PAGE_SIZE; i++) {
		NorbelioConfigFile f = files.get(i);
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;path=<%= u(dir + "/" + f.getName()) %>"><%= h(f.getName()) %></a></td><%
		for (int k = 0; k < layers.size(); k++) {
	%><td><% if (f.getUsedInLayer(k)) { %><a href="<%= servlet %>&amp;select=Y&amp;layer=<%= u(layers.get(k).getName()) %>&amp;path=<%= u(dir + "/" + f.getName()) %>">open</a><% } %></td><% } %></tr>
<% } %>
</table>
<%= pager(servlet, pageNo, files.size(), PAGE_SIZE) %>
