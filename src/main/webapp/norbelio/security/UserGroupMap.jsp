<%@ page contentType="text/html; charset=UTF-8" %><%--
  Page of UserGroupMapMaintUIM: section 0 searches for users or shows the user chosen; section 1
  lists what the search found, or the user's groups (the map), to change and save.
--%><%
	String uimClass = "norbelio.security.UserGroupMapMaintUIM";
	String pageJsp = "norbelio/security/UserGroupMap.jsp";
	String title = "Users in groups";
%><%@ include file="securityHead.jspf" %>
<script type="text/javascript">
function initialSearch() {
	secLoad(0, 'op=search');
	return secLoad(1, 'op=blank');
}
function searchForUsers() {
	return secLoad(1, 'op=search' + secForm('userSearch'));
}
function selectUser(userCode) {
	secLoad(0, 'op=select&userCode=' + encodeURIComponent(userCode));
	return secLoad(1, 'op=showMap&userCode=' + encodeURIComponent(userCode));
}
function selectUserOnLoad(userCode) {
	return selectUser(userCode);
}
function saveUserGroupItems() {
	return secLoad(1, 'op=saveMap' + secMapQuery('userCode', 'numUserGroup', 'group'));
}
function cancel() {
	return secLoad(1, 'op=cancel');
}
function startPage() {
	initialisePage();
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
