<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDUiModule"
%><%--
  The UI module definitions (UimListServlet; tab values filter, pageNo): select + className opens
  the UIM editor. Inside the tab's form; the skin shows the filter box.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.UimListServlet?tabId=" + u(tab.getId());
	String filter = tab.getString("filter");
	if (filter == null) filter = "";
	List<DDUiModule> uims = new ArrayList<DDUiModule>();
	Enumeration<DDUiModule> e = NorbeLio.getUiModulesInAlphabeticOrder();
	while (e.hasMoreElements()) {
		DDUiModule uim = e.nextElement();
		if (uim.getClassName().toLowerCase().contains(filter.toLowerCase())) uims.add(uim);
	}
	int pageNo = pageNo(tab);
%>
<h2>UI modules</h2>
<table class="wbList">
	<tr><th>Class</th><th>Label</th><th>Type</th><th>Layer</th></tr>
<% for (int i = pageNo * PAGE_SIZE; i < uims.size() && i < (pageNo + 1) * PAGE_SIZE; i++) {
	DDUiModule uim = uims.get(i);
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;className=<%= u(uim.getClassName()) %>"><%= h(uim.getClassName()) %></a></td>
		<td><%= h(uim.getLabel()) %></td><td><%= h(uim.getModuleMode() == null ? "" : uim.getModuleMode().getCode()) %></td>
		<td><%= h(uim.getLayer() == null ? "" : uim.getLayer().getName()) %></td></tr>
<% } %>
</table>
<%= pager(servlet, pageNo, uims.size(), PAGE_SIZE) %>
