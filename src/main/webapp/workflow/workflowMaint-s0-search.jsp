<%@ page contentType="text/html; charset=UTF-8" %><%-- WorkflowMaintUIM section 0, search mode. --%>
<form id="wfSearch" onsubmit="return searchForWfs();">
	<table>
		<tr><td>ID</td><td><input type="text" name="workflowId" size="10"></td></tr>
		<tr><td>Type</td><td><input type="text" name="type" size="30"></td></tr>
		<tr><td>Description</td><td><input type="text" name="description" size="50"></td></tr>
	</table>
	<input type="submit" name="searchButton" value="Search">
</form>
