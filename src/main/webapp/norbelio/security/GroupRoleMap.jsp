<%@ page contentType="text/html; charset=UTF-8" %><%--
  Page of GroupRoleMapMaintUIM: section 0 searches for user groups or shows the group chosen;
  section 1 lists what the search found, or the group's roles (the map), to change and save.
--%><%
	String uimClass = "norbelio.security.GroupRoleMapMaintUIM";
	String pageJsp = "norbelio/security/GroupRoleMap.jsp";
	String title = "Roles of groups";
%><%@ include file="securityHead.jspf" %>
<script type="text/javascript">
function searchForGroups() {
	return secLoad(1, 'op=search' + secForm('groupSearch'));
}
function selectGroup(groupCode) {
	secLoad(0, 'op=select&groupCode=' + encodeURIComponent(groupCode));
	return secLoad(1, 'op=showMap&groupCode=' + encodeURIComponent(groupCode));
}
function saveRoleMenuItems() {
	return secLoad(1, 'op=saveMap' + secMapQuery('groupCode', 'numGroupRoles', 'role'));
}
function cancel() {
	return secLoad(1, 'op=cancel');
}
function startPage() {
	initialisePage();
	secLoad(0, 'op=search');
	secLoad(1, 'op=blank');
}
/* The ticked items of the map form as saveMap wants them: the key, the count and item1..itemN. */
function secMapQuery(keyName, countName, itemName) {
	var f = document.getElementById('mapForm');
	var query = '&' + keyName + '=' + encodeURIComponent(f.mapKey.value);
	var n = 0;
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.type == 'checkbox' && e.checked) {
			n++;
			query += '&' + itemName + n + '=' + encodeURIComponent(e.value);
		}
	}
	return query + '&' + countName + '=' + n;
}
</script>
</head>
<body onload="startPage()">
<h2><%= XData.htmlString(title) %></h2>
<p><a id="back" href="<%= ServletUiModule.quotedString(servletUrl + "&cancel=") %>">Back</a></p>
<div id="section0"></div>
<div id="section1"></div>
</body>
</html>
