<%@ page contentType="text/html; charset=UTF-8" %><%--
  Page of GroupMasterMaintUIM: section 0 searches for user groups, or edits / adds one; section 1
  lists what the search found, or the users of a group.
--%><%
	String uimClass = "norbelio.security.GroupMasterMaintUIM";
	String pageJsp = "norbelio/security/GroupMasterMaint.jsp";
	String title = "User groups";
%><%@ include file="securityHead.jspf" %>
<script type="text/javascript">
function searchForGroups() {
	var f = document.getElementById('groupSearch');
	return secLoad(1, 'op=search&groupCode=' + encodeURIComponent('%' + f.groupCode.value + '%')
			+ '&name=' + encodeURIComponent('%' + f.name.value + '%'));
}
function selectGroup(groupCode) {
	return secLoad(0, 'op=select&groupCode=' + encodeURIComponent(groupCode));
}
function deleteGroup(groupCode) {
	var f = document.getElementById('groupSearch');
	return secLoad(1, 'op=delete&groupCodeDelete=' + encodeURIComponent(groupCode)
			+ '&groupCode=' + encodeURIComponent('%' + f.groupCode.value + '%')
			+ '&name=' + encodeURIComponent('%' + f.name.value + '%'));
}
function addGroup() {
	return secLoad(0, 'op=add');
}
function saveGroup() {
	return secLoad(0, 'op=save' + secForm('groupEdit'));
}
function showUserList() {
	var f = document.getElementById('groupEdit');
	return secLoad(1, 'op=userList&groupCode=' + encodeURIComponent(f.groupCode.value));
}
function searchMode() {
	return secLoad(0, 'op=searchMode');
}
function startPage() {
	initialisePage();
	secLoad(0, 'op=searchMode');
	secLoad(1, 'op=blank');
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
