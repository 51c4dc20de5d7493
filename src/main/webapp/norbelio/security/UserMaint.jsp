<%@ page contentType="text/html; charset=UTF-8" %><%--
  Page of UserMaintUIM: section 0 searches for users, or edits / adds one; section 1 lists what
  the search found, or changes a user's password. The init function runs initialSearch(),
  selectUserOnLoad(userCode) or addButtonPressed().
--%><%
	String uimClass = "norbelio.security.UserMaintUIM";
	String pageJsp = "norbelio/security/UserMaint.jsp";
	String title = "Users";
%><%@ include file="securityHead.jspf" %>
<script type="text/javascript">
function initialSearch() {
	secLoad(0, 'op=searchMode');
	return secLoad(1, 'op=blank');
}
function searchForUsers() {
	return secLoad(1, 'op=search' + secForm('userSearch'));
}
function selectUser(userCode) {
	return secLoad(0, 'op=select&userCode=' + encodeURIComponent(userCode));
}
function selectUserOnLoad(userCode) {
	selectUser(userCode);
	return secLoad(1, 'op=blank');
}
function deleteUser(userCode) {
	return secLoad(1, 'op=delete&userCodeDelete=' + encodeURIComponent(userCode) + secForm('userSearch'));
}
function addButtonPressed() {
	return secLoad(0, 'op=add');
}
function saveUser() {
	return secLoad(0, 'op=save' + secForm('userEdit'));
}
function showChangePwdPage() {
	var f = document.getElementById('userEdit');
	return secLoad(1, 'op=changePwd&companyNo=' + encodeURIComponent(f.companyNo.value)
			+ '&userCode=' + encodeURIComponent(f.userCode.value));
}
function updatePwd() {
	return secLoad(1, 'op=saveNewPwd' + secForm('changePwd'));
}
function startPage() {
	initialisePage();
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
