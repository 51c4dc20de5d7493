<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDMenuOption"
%><%--
  The menu items (MenuItemListServlet; tab values filter, pageNo, device): select + name opens
  the menu item editor, newMenuItem a new item. Inside the tab's form.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.MenuItemListServlet?tabId=" + u(tab.getId());
	String filter = tab.getString("filter");
	if (filter == null) filter = "";
	List<DDMenuOption> options = new ArrayList<DDMenuOption>();
	Enumeration<DDMenuOption> e = NorbeLio.getMenuOptionsInAlphabeticOrder();
	while (e.hasMoreElements()) {
		DDMenuOption mo = e.nextElement();
		if (mo.getName().toLowerCase().contains(filter.toLowerCase())) options.add(mo);
	}
	int pageNo = pageNo(tab);
%>
<h2>Menu items</h2>
<table class="wbList">
	<tr><th>Menu item</th><th>Label</th><th>UI module</th><th>Layer</th></tr>
<% for (int i = pageNo * PAGE_SIZE; i < options.size() && i < (pageNo + 1) * PAGE_SIZE; i++) {
	DDMenuOption mo = options.get(i);
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;name=<%= u(mo.getName()) %>"><%= h(mo.getName()) %></a></td>
		<td><%= h(mo.getLabel()) %></td><td><%= h(mo.getUiModule()) %></td><td><%= h(mo.getLayer().getName()) %></td></tr>
<% } %>
</table>
<%= pager(servlet, pageNo, options.size(), PAGE_SIZE) %>
<p><input type="submit" name="newMenuItem" value="New menu item"></p>
