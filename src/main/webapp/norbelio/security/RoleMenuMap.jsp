<%@ page contentType="text/html; charset=UTF-8" %><%--
  Page of RoleMenuMapMaintUIM: section 0 searches for roles or shows the role chosen (its Save
  writes the menu items chosen, confirmSave); section 1 lists the roles found, or the menu groups
  with the number of items the role has in each; section 2 lists the items of a menu group with
  a tick for each, kept in the module by "Keep" (saveMenuItems) until Save.
--%><%
	String uimClass = "norbelio.security.RoleMenuMapMaintUIM";
	String pageJsp = "norbelio/security/RoleMenuMap.jsp";
	String title = "Menu items of roles";
%><%@ include file="securityHead.jspf" %>
<script type="text/javascript">
function searchForRoles() {
	return secLoad(1, 'op=search' + secForm('roleSearch'));
}
function selectRole(roleCode) {
	secLoad(0, 'op=select&roleCode=' + encodeURIComponent(roleCode));
	secLoad(1, 'op=showMenuGroups&roleCode=' + encodeURIComponent(roleCode));
	return secLoad(2, 'op=blank');
}
function selectMenuGroup(menuName) {
	return secLoad(2, 'op=showMenuItems&menuName=' + encodeURIComponent(menuName));
}
function keepMenuItems() {
	var f = document.getElementById('menuItems');
	var query = '&menuName=' + encodeURIComponent(f.menuName.value);
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.type == 'checkbox') {
			query += '&isSelected=' + (e.checked ? 'Y' : 'N');
		}
	}
	secLoad(2, 'op=blank');
	return secLoad(1, 'op=saveMenuItems' + query);
}
function confirmSave() {
	return secLoad(0, 'op=confirmSave');
}
function startPage() {
	initialisePage();
	secLoad(0, 'op=search');
	secLoad(1, 'op=blank');
	secLoad(2, 'op=blank');
}
</script>
</head>
<body onload="startPage()">
<h2><%= XData.htmlString(title) %></h2>
<p><a id="back" href="<%= ServletUiModule.quotedString(servletUrl + "&cancel=") %>">Back</a></p>
<div id="section0"></div>
<div id="section1"></div>
<div id="section2"></div>
</body>
</html>
