<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDMenu"
%><%--
  The menus (MenuListServlet; tab values filter, pageNo, device): select + name opens the menu
  editor, newMenu a new menu. Inside the tab's form; the skin shows the filter box.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.MenuListServlet?tabId=" + u(tab.getId());
	String filter = tab.getString("filter");
	if (filter == null) filter = "";
	List<DDMenu> menus = new ArrayList<DDMenu>();
	Enumeration<DDMenu> e = NorbeLio.getMenusInAlphabeticOrder();
	while (e.hasMoreElements()) {
		DDMenu menu = e.nextElement();
		if (menu.getName().toLowerCase().contains(filter.toLowerCase())) menus.add(menu);
	}
	int pageNo = pageNo(tab);
%>
<h2>Menus</h2>
<table class="wbList">
	<tr><th>Menu</th><th>Label</th><th>Device</th><th>Main menu</th><th>Layer</th></tr>
<% for (int i = pageNo * PAGE_SIZE; i < menus.size() && i < (pageNo + 1) * PAGE_SIZE; i++) {
	DDMenu menu = menus.get(i);
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;name=<%= u(menu.getName()) %>"><%= h(menu.getName()) %></a></td>
		<td><%= h(menu.getLabel()) %></td><td><%= h(menu.getDevice()) %></td><td><%= menu.getIsMainMenu() ? "Y" : "" %></td>
		<td><%= h(menu.getLayer().getName()) %></td></tr>
<% } %>
</table>
<%= pager(servlet, pageNo, menus.size(), PAGE_SIZE) %>
<p><input type="submit" name="newMenu" value="New menu"></p>
