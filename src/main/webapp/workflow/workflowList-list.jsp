<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %>
<%--
  Panel "list" of WorkflowListUIM: the jobs (workflowList, rows /*/wfWorkflow, already sorted)
  in the columns of section0_list_fieldDefinition. A heading re-sorts by its column; the select
  button opens the workflow.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.workflow.WorkflowListUIM", "workflow/workflowList-list.jsp");
	XData definition = jh.getXml("section0_list_fieldDefinition", 2);
	XData list = jh.getXml("workflowList", 2);
	XNodes columns = definition.getNodes("/*/field/column");
%>
<table id="wfJobList" border="1" cellspacing="0" cellpadding="3">
	<tr>
<%	int columnNo = 0;
	while (columns.next()) {
		String type = columns.getText("type");
		if (type.equals("label")) { %>
		<th><a href="#" onclick="return sortByColumn(<%= columnNo %>);"><%= XData.htmlString(columns.getText("heading")) %></a></th>
<%		} else if (type.equals("button")) { %>
		<th></th>
<%		}
		columnNo++;
	} %>
	</tr>
<%	XNodes rows = list.getNodes(definition.getText("/*/field/rowData"));
	while (rows.next()) {
		String workflowId = rows.getText("workflowId"); %>
	<tr class="wfJob">
<%		columns.first();
		while (columns.next()) {
			String type = columns.getText("type");
			String valuePath = columns.getText("value");
			String value = valuePath.equals("") ? "" : rows.getText(valuePath);
			if (type.equals("label")) {
				XNodes options = columns.getNodes("option");
				while (options.next()) {
					if (options.getText("value").equals(value)) {
						value = options.getText("description");
						break;
					}
				} %>
		<td><%= XData.htmlString(value) %></td>
<%			} else if (type.equals("button")) { %>
		<td><input type="button" name="select_<%= XData.htmlString(workflowId) %>" value="Open"
			onclick="return <%= columns.getText("callback") %>('<%= XData.htmlString(workflowId) %>');"></td>
<%			}
		} %>
	</tr>
<%	} %>
</table>
