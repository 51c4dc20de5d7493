<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.M_Action_nestedWorkflow" %><%--
  A nestedWorkflow action's edit page (M_Action_nestedWorkflow.edit_editJsp), fields as its
  edit_saveValues reads them: workflowType, inputData (blank gives the default); and the action's
  name, extraXML.
--%><%@ include file="wf.jspf" %><%
	M_Action_nestedWorkflow action = (M_Action_nestedWorkflow) node;
%>
<h3>Action <%= h(node.getValue("type")) %></h3>
<%= errors(node) %>
<table>
<%= field(node, "name", "Name") %>
<%= field(node, "workflowType", "Workflow type") %>
<%= textarea(node, "inputData", "Input data", action.getInputData() == null ? "" : action.getInputData().getXml()) %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
