<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.workflow.WorkflowTabUIM" %>
<%-- Shown by WorkflowTabUIM when the workflow's definition cannot be shown (value "error"). --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, WorkflowTabUIM.class.getName(), "workflow/workflowBadDefinition.jsp");
	Object error = jh.getValue(WorkflowTabUIM.VARIABLE_ERROR);
%>
<html>
<head><title>Workflow definition error</title></head>
<body>
<h2>This workflow cannot be shown</h2>
<p id="wfError"><%= XData.htmlString(error == null ? "" : error.toString()) %></p>
</body>
</html>
