<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDMenu,
		norbelio.repository.DDItemOnMenu, norbelio.repository.DDMenuOption"
%><%--
  The menu editor (MenuEditServlet; tab value name), inside the tab's form. A new menu asks for
  its name first. Fields label, imageFile, device, menuType (mainMenu), tabName<n>; buttons save,
  moveUpButton / moveDownButton / deleteItemButton (+index, set by the button), addMenuButton
  (+newMenu), addMenuOptionButton (+newMenuOption), closeTab.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String name = tab.getString("name");
	DDMenu menu = (name == null || name.equals("")) ? null : NorbeLio.findMenu(name);
%>
<% if (menu == null) { %>
<h2>New menu</h2>
<p>Name <input type="text" name="name" size="30"> <input type="submit" name="create" value="Create"></p>
<p>The menu is created in the top layer (<%= h(NorbeLio.getCurrentWebapp().getTopLayer().getName()) %>).</p>
<% } else { %>
<h2>Menu <%= h(menu.getName()) %> (layer <%= h(menu.getLayer().getName()) %>)</h2>
<input type="hidden" name="index" value="">
<table>
	<tr><td>Label</td><td><input type="text" name="label" value="<%= h(menu.getLabel()) %>" size="40"></td></tr>
	<tr><td>Image file</td><td><input type="text" name="imageFile" value="<%= h(menu.getImageFile()) %>" size="40"></td></tr>
	<tr><td>Device</td><td><input type="text" name="device" value="<%= h(menu.getDevice()) %>" size="20"></td></tr>
	<tr><td>Type</td><td><select name="menuType"><option value="mainMenu"<%= menu.getIsMainMenu() ? " selected" : "" %>>Main menu</option><option value="subMenu"<%= menu.getIsMainMenu() ? "" : " selected" %>>Sub-menu</option></select></td></tr>
</table>
<h3>Items</h3>
<table class="wbList">
	<tr><th>#</th><th>Item</th><th>Kind</th><th>Label</th><th>Tab</th><th></th></tr>
<%
	int n = 0;
	Enumeration<DDItemOnMenu> items = menu.getItemsOnMenu();
	while (items.hasMoreElements()) {
		DDItemOnMenu item = items.nextElement();
		String label = "";
		if (item.isMenu()) {
			DDMenu sub = NorbeLio.findMenu(item.getName());
			label = sub == null ? "(missing)" : sub.getLabel();
		} else {
			DDMenuOption mo = NorbeLio.findMenuOption(item.getName());
			label = mo == null ? "(missing)" : mo.getLabel();
		}
%>
	<tr><td><%= n %></td><td class="item"><%= h(item.getName()) %></td><td><%= item.isMenu() ? "menu" : "item" %></td><td><%= h(label) %></td>
		<td><input type="text" name="tabName<%= n %>" value="<%= h(item.getTab()) %>" size="15"></td>
		<td><input type="submit" name="moveUpButton" value="Up" onclick="this.form.index.value='<%= n %>'">
			<input type="submit" name="moveDownButton" value="Down" onclick="this.form.index.value='<%= n %>'">
			<input type="submit" name="deleteItemButton" value="Delete" onclick="this.form.index.value='<%= n %>'"></td></tr>
<%
		n++;
	}
%>
</table>
<p>Add menu item <select name="newMenuOption"><option value=""></option><%
	Enumeration<DDMenuOption> mos = NorbeLio.getMenuOptionsInAlphabeticOrder();
	while (mos.hasMoreElements()) { DDMenuOption mo = mos.nextElement();
%><option value="<%= h(mo.getName()) %>"><%= h(mo.getName()) %></option><% } %></select>
	<input type="submit" name="addMenuOptionButton" value="Add"></p>
<p>Add sub-menu <select name="newMenu"><option value=""></option><%
	Enumeration<DDMenu> ms = NorbeLio.getMenusInAlphabeticOrder();
	while (ms.hasMoreElements()) { DDMenu m = ms.nextElement();
%><option value="<%= h(m.getName()) %>"><%= h(m.getName()) %></option><% } %></select>
	<input type="submit" name="addMenuButton" value="Add"></p>
<p><input type="submit" name="save" value="Save"> <input type="submit" name="closeTab" value="Close"></p>
<% } %>
