<%@ page contentType="text/html; charset=UTF-8" %><%-- DashboardToolUIM section 0, add: a new dashboard's title and number of items. --%>
<form id="dboardAdd" onsubmit="return saveDboard();">
	<table>
		<tr><td>Title</td><td><input type="text" name="title" size="40" maxlength="100"></td></tr>
		<tr><td>Number of items</td><td><input type="text" name="numItemsAllowed" size="4" value="4"></td></tr>
	</table>
	<input type="submit" name="saveButton" value="Save">
	<input type="button" name="cancelButton" value="Cancel" onclick="return listDboards();">
</form>
