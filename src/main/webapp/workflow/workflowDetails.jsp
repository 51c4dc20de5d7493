<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, com.evnoria.misc.AltLang, norbelio.misc.JspHelper, norbelio.workflow.*" %>
<%--
  The workflow's details (action workflowDetails): status history, roles and escalations, each
  table described by its definition (historyDefinition, rolesDefinition, escalationDefinition:
  <field><name/><rowData/><column><name/><heading/><value/>) over its data
  (workflowHistory_history, workflowHistory_roles, workflowHistory_escalation).
  "Back to the workflow" shows the workflow page again (WorkflowTabUIM refresh).
--%><%
	String wfUimClass = "norbelio.workflow.WorkflowTabUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, wfUimClass, "workflow/workflowDetails.jsp");
	AltLang lang = jh.getLang();
	WfInstance wf = WfInstance.jspGetWorkflow(jh);
	String[][] tables = {
		{ "historyDefinition", "workflowHistory_history", "wfHistory" },
		{ "rolesDefinition", "workflowHistory_roles", "wfRoles" },
		{ "escalationDefinition", "workflowHistory_escalation", "wfEscalation" } };
	String backUrl = request.getContextPath() + "/servlet/" + wfUimClass
			+ "?uimId=" + norbelio.misc.ServletUiModule.getUimidFromRequestAttribute(request, wfUimClass) + "&refresh=Y";
%>
<html>
<head><title>Workflow <%= wf.getId() %></title></head>
<body>
<h2><%= XData.htmlString(wf.getWorkflow().getLabel(lang)) %> <%= wf.getId() %></h2>
<p>Status: <%= XData.htmlString(wf.getStatus()) %> &nbsp; Value: <%= XData.htmlString(wf.getValue()) %></p>
<%	for (int t = 0; t < tables.length; t++) {
		XData definition = jh.getXml(tables[t][0], 3);
		XData data = jh.getXml(tables[t][1], 3);
		if (definition == null) {
			continue;
		}
		XNodes columns = definition.getNodes("/*/field/column"); %>
<h3><%= XData.htmlString(definition.getText("/*/field/name")) %></h3>
<table id="<%= tables[t][2] %>" border="1" cellspacing="0" cellpadding="3">
	<tr><%	while (columns.next()) { %><th><%= XData.htmlString(columns.getText("heading")) %></th><% } %></tr>
<%		if (data != null) {
			XNodes rows = data.getNodes(definition.getText("/*/field/rowData"));
			while (rows.next()) { %>
	<tr><%			columns.first();
				while (columns.next()) { %><td><%= XData.htmlString(rows.getText(columns.getText("value"))) %></td><% } %></tr>
<%			}
		} %>
</table>
<%	} %>
<p><a id="wfBack" href="<%= XData.htmlString(backUrl) %>">Back to the workflow</a></p>
</body>
</html>
