<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %><%--
  Section 1, panel "showMap" of UserGroupMapMaintUIM (the groups of a user), UserRoleMapMaintUIM
  (the roles of a user) and GroupRoleMapMaintUIM (the roles of a group): every group or role of
  the company with a tick for those in the map. Save posts the ticked ones (saveMap: the key, the
  count and item1..itemN, see secMapQuery on the page); Cancel blanks the section.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/showMap.jsp");
	String uimClass = (String) request.getAttribute("AjaxUIM.uimClass");
	String keyName, allName, allRows, mapName, mapRows, itemCode, saveFunction, heading;
	if (uimClass.endsWith("UserGroupMapMaintUIM")) {
		keyName = "userCode"; allName = "allGroups_data"; allRows = "/*/sysUserGroup"; itemCode = "groupCode";
		mapName = "userGroup_data"; mapRows = "/*/groupMap"; saveFunction = "saveUserGroupItems"; heading = "Groups of user ";
	} else if (uimClass.endsWith("UserRoleMapMaintUIM")) {
		keyName = "userCode"; allName = "allRoles_data"; allRows = "/*/sysRoles"; itemCode = "roleCode";
		mapName = "userRole_data"; mapRows = "/*/userRoles"; saveFunction = "saveRoleMenuItems"; heading = "Roles of user ";
	} else {
		keyName = "groupCode"; allName = "allRoles_data"; allRows = "/*/sysRoles"; itemCode = "roleCode";
		mapName = "groupRole_data"; mapRows = "/*/groupRoles"; saveFunction = "saveRoleMenuItems"; heading = "Roles of user group ";
	}
	String key = request.getParameter(keyName) != null ? request.getParameter(keyName) : jh.getString(keyName);
	java.util.Set<String> inMap = new java.util.HashSet<String>();
	XData map = jh.getXml(mapName, 1);
	if (!map.toString().equals("")) {
		XNodes n = map.getNodes(mapRows);
		while (n.next()) {
			inMap.add(n.getText(itemCode));
		}
	}
	XData all = jh.getXml(allName, 1);
%><h3><%= XData.htmlString(heading + key) %></h3>
<form id="mapForm" onsubmit="return <%= saveFunction %>();">
	<input type="hidden" name="mapKey" value="<%= XData.htmlString(key) %>">
	<table class="ttList" border="1" cellspacing="0" cellpadding="3">
<%	if (!all.toString().equals("")) {
		XNodes items = all.getNodes(allRows);
		while (items.next()) {
			String code = items.getText(itemCode); %>
		<tr><td><input type="checkbox" name="item_<%= XData.htmlString(code) %>" value="<%= XData.htmlString(code) %>"<%= inMap.contains(code) ? " checked" : "" %>></td>
			<td><%= XData.htmlString(code) %></td><td><%= XData.htmlString(items.getText("name")) %></td></tr>
<%		}
	} %>
	</table>
	<input type="submit" name="save" value="Save">
	<input type="button" name="cancel" value="Cancel" onclick="return cancel();">
</form>
