<%@ page contentType="text/html; charset=UTF-8" %><%-- UserMaintUIM section 0, panel "search": the search fields; searchForUsers() lists the matches in section 1. --%>
<form id="userSearch" onsubmit="return searchForUsers();">
	<table>
		<tr><td>User code</td><td><input type="text" name="userCode" class="textField" size="20"></td></tr>
		<tr><td>Full name</td><td><input type="text" name="fullname" class="textField" size="40"></td></tr>
		<tr><td>User type</td><td><select name="userType">
			<option value="">(any)</option><option value="E">Employee</option><option value="C">Customer</option><option value="S">Supplier</option>
		</select></td></tr>
		<tr><td>Include deleted</td><td><input type="checkbox" name="ttPseudoDelete" value="Y"></td></tr>
	</table>
	<input type="submit" name="searchButton" value="Search">
	<input type="button" name="addButton" value="Add" onclick="return addButtonPressed();">
</form>
