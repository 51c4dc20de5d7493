<%--
  Shown by norbelio.workbench.ParcProjectServlet when changing project created missing
  directories (or the README) in a project (tab value refreshProjects): the user comes back with
  backFromRefreshMessage.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Vector, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.workbench.ParcProjectServlet, norbelio.workbench.ParcProject"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/" + ParcProjectServlet.class.getName()
			+ "?tabId=" + URLEncoder.encode(tab.getId(), "UTF-8");
	@SuppressWarnings("unchecked")
	Vector<ParcProject> refresh = (Vector<ParcProject>) tab.getValue(ParcProjectServlet.VARIABLE_REFRESH_PROJECTS);
%>
<div class="parcProjectsMustRefresh">
<h2>Project directories created</h2>
<p>Directories or a README that a plugin project needs were missing and have been created in:</p>
<ul>
<% if (refresh != null) for (ParcProject p : refresh) { %>
	<li><%= h(p.getName()) %> (<%= h(p.getPath()) %>)</li>
<% } %>
</ul>
<p>If you use an IDE, refresh the project there so it sees them.</p>
<p><a href="<%= servlet %>&amp;backFromRefreshMessage=Y">Continue</a></p>
</div>
