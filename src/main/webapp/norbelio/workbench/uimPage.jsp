<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDUiModule,
		norbelio.repository.DDPanel, norbelio.repository.DDPage"
%><%--
  The UIM editor's pages (UimServlet, tab value uimTab "page"): the module's pages, each opened
  with showPageButton + newPage; addPage adds one.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.UimServlet?tabId=" + u(tab.getId());
	DDUiModule uim = NorbeLio.findUiModule(tab.getString("className"));
%>
<h2>UI module <%= h(uim.getClassName()) %>: pages</h2>
<%@ include file="uimNav.jspf" %>
<table class="wbList">
	<tr><th>Page</th><th>Heading</th><th>JSP</th></tr>
<% for (DDPanel p : uim.getPanels()) { if (!(p instanceof DDPage)) continue; %>
	<tr><td><a href="<%= servlet %>&amp;showPageButton=Y&amp;newPage=<%= u(p.getName()) %>"><%= h(p.getName()) %></a></td>
		<td><%= h(((DDPage) p).getHeading()) %></td><td><%= h(p.getJspFile()) %></td></tr>
<% } %>
</table>
<p><input type="submit" name="addPage" value="Add page"></p>
