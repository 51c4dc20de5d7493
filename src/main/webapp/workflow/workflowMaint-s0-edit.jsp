<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper" %>
<%-- WorkflowMaintUIM section 0, edit mode: the selected workflow (wf_data); only the description can be changed. --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.workflow.WorkflowMaintUIM", "workflow/workflowMaint-s0-edit.jsp");
	XData data = jh.getXml("wf_data", 2);
	String workflowId = data.getText("/*/*/workflowId");
%>
<form id="wfEdit" onsubmit="return saveWf();">
	<h3>Workflow Record</h3>
	<input type="hidden" name="workflowId" value="<%= XData.htmlString(workflowId) %>">
	<table>
		<tr><td>ID</td><td id="wfEditId"><%= XData.htmlString(workflowId) %></td></tr>
		<tr><td>Type</td><td><%= XData.htmlString(data.getText("/*/*/type")) %></td></tr>
		<tr><td>Status</td><td><%= XData.htmlString(data.getText("/*/*/status")) %></td></tr>
		<tr><td>Description</td><td><input type="text" name="description" size="60"
			value="<%= XData.htmlString(data.getText("/*/*/description")) %>"></td></tr>
	</table>
	<input type="submit" name="saveButton" value="Save">
	<input type="button" name="searchModeButton" value="Search" onclick="return wfLoadSection(0, 'op=searchMode');">
</form>
