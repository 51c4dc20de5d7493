<%@ page contentType="text/html; charset=UTF-8" %><%-- Section 0, panel "search" of UserGroupMapMaintUIM and UserRoleMapMaintUIM: searchForUsers() lists the users whose code and name contain the values in section 1. --%>
<form id="userSearch" onsubmit="return searchForUsers();">
	<table>
		<tr><td>User code</td><td><input type="text" name="userCode" class="textField" size="20"></td></tr>
		<tr><td>Full name</td><td><input type="text" name="fullname" class="textField" size="40"></td></tr>
	</table>
	<input type="submit" name="searchButton" value="Search">
</form>
