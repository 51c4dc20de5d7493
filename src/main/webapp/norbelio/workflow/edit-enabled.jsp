<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.*" %><%--
  An enabled condition's edit page (WfEnabled.edit_editJsp), fields as WfEnabled.edit_saveValues
  reads them: negate, extraXML; and those its plugin's edit_saveValues reads: role
  (ifActiveRole, ifCurrentUserRole), documentType (documentLinkedToWorkflow), value
  (nestedWorkflowValue).
--%><%@ include file="wf.jspf" %>
<h3>Enabled <%= h(node.getValue("type")) %></h3>
<%= errors(node) %>
<p><%= h(node.getDescription()) %></p>
<table>
<%= node instanceof EnabledPluggin_ifActiveRole || node instanceof M_Enabled_ifCurrentUserRole ? field(node, "role", "Workflow role") : "" %>
<%= node instanceof M_Enabled_documentLinkedToWorkflow ? field(node, "documentType", "Document type") : "" %>
<%= node instanceof M_Enabled_nestedWorkflowValue ? field(node, "value", "Value") : "" %>
<%= enabledFields((WfEnabled) node) %>
</table>
