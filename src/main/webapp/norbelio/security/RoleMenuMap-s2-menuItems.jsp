<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %><%--
  RoleMenuMapMaintUIM section 2, panel "showMenuItems": the items of the menu group chosen
  (selectedMenu_data, a <menu> with its <menuItem>s), a tick for each the role has. "Keep" sends
  one isSelected (Y or N) per item, in order, to saveMenuItems.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/RoleMenuMap-s2-menuItems.jsp");
	XData menu = jh.getXml("selectedMenu_data", 2);
	XNodes items = menu.getNodes("/*/menuItem");
%><h3><%= XData.htmlString(menu.getText("/*/description")) %></h3>
<form id="menuItems" onsubmit="return keepMenuItems();">
	<input type="hidden" name="menuName" value="<%= XData.htmlString(jh.getString("menuName")) %>">
	<table class="ttList" border="1" cellspacing="0" cellpadding="3">
		<tr><th>Menu item</th><th>Selected</th></tr>
<%	while (items.next()) { %>
		<tr><td><%= XData.htmlString(items.getText("label")) %></td>
			<td><input type="checkbox" name="isSelected_<%= XData.htmlString(items.getText("itemName")) %>"<%= items.getText("isSelected").equals("Y") ? " checked" : "" %>></td></tr>
<%	} %>
	</table>
	<input type="submit" name="keepButton" value="Keep">
</form>
