<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %>
<%-- WorkflowMaintUIM section 1, list mode: the workflows found (wfList_data), each with a select button. --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.workflow.WorkflowMaintUIM", "workflow/workflowMaint-s1-list.jsp");
	XData list = jh.getXml("wfList_data", 2);
	String[] columns = { "workflowId", "type", "status", "value", "active", "description" };
	String[] headings = { "ID", "Type", "Status", "Value", "Active", "Description" };
%>
<table id="wfList" border="1" cellspacing="0" cellpadding="3">
	<tr>
<%	for (int i = 0; i < columns.length; i++) { %>
		<th><a href="#" onclick="return sortByColumn(<%= i %>);"><%= headings[i] %></a></th>
<%	} %>
		<th></th>
	</tr>
<%	XNodes rows = list.getNodes("/*/wfWorkflow");
	while (rows.next()) {
		String workflowId = rows.getText("workflowId"); %>
	<tr class="wfRow">
<%		for (int i = 0; i < columns.length; i++) { %>
		<td><%= XData.htmlString(rows.getText(columns[i])) %></td>
<%		} %>
		<td><input type="button" name="select_<%= XData.htmlString(workflowId) %>" value="Select"
			onclick="return selectWf('<%= XData.htmlString(workflowId) %>');"></td>
	</tr>
<%	} %>
</table>
