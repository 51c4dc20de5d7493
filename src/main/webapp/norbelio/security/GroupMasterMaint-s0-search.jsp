<%@ page contentType="text/html; charset=UTF-8" %><%-- GroupMasterMaintUIM section 0, panel "search": searchForGroups() lists the groups whose code and name contain the values in section 1. --%>
<form id="groupSearch" onsubmit="return searchForGroups();">
	<table>
		<tr><td>Group code</td><td><input type="text" name="groupCode" class="textField" size="20"></td></tr>
		<tr><td>Name</td><td><input type="text" name="name" class="textField" size="40"></td></tr>
	</table>
	<input type="submit" name="searchButton" value="Search">
	<input type="button" name="addButton" value="Add" onclick="return addGroup();">
</form>
