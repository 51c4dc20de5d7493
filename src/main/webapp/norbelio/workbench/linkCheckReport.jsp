<%--
  The link check report of one entity (tab value reportEntity): the body of
  linkCheck/report-<entity>.html in the top layer, which LinkCheckHelper writes.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.io.File, java.nio.file.Files, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.workbench.LinkCheckHelper, norbelio.workbench.LinkCheckServlet"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String entityName = tab.getString(LinkCheckServlet.VARIABLE_REPORT_ENTITY);
	String servlet = request.getContextPath() + "/servlet/" + LinkCheckServlet.class.getName()
			+ "?tabId=" + URLEncoder.encode(tab.getId(), "UTF-8");
	File report = new File(LinkCheckHelper.entityReportFilename(entityName == null ? "" : entityName));
%>
<div class="linkCheckReport">
<p><a href="<%= servlet %>&amp;refreshButton=Y">Back to the summary</a></p>
<%
	if (entityName != null && report.exists()) {
		String html = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		// Only the body of the report page
		int start = html.toUpperCase().indexOf("<BODY");
		start = (start < 0) ? 0 : html.indexOf('>', start) + 1;
		int end = html.toUpperCase().lastIndexOf("</BODY>");
		if (end < start) end = html.length();
		out.print(html.substring(start, end));
	} else {
%>
<p>There is no report for <%= h(entityName) %>: its last check found no bad links.</p>
<%	} %>
</div>
