<%@ page contentType="text/html; charset=UTF-8" %><%-- RoleMenuMapMaintUIM section 0, panel "search": searchForRoles() lists the roles whose code and name contain the values in section 1. --%>
<form id="roleSearch" onsubmit="return searchForRoles();">
	<table>
		<tr><td>Role code</td><td><input type="text" name="roleCode" class="textField" size="20"></td></tr>
		<tr><td>Name</td><td><input type="text" name="name" class="textField" size="40"></td></tr>
	</table>
	<input type="submit" name="searchButton" value="Search">
</form>
