<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.M_Enabled_workflowStatus" %><%--
  A workflowStatus condition's edit page (M_Enabled_workflowStatus.edit_editJsp), fields as its
  edit_saveValues reads them: useStepStatus (stepStatus: a step's status), status; and negate,
  extraXML.
--%><%@ include file="wf.jspf" %><%
	M_Enabled_workflowStatus enabled = (M_Enabled_workflowStatus) node;
%>
<h3>Enabled <%= h(node.getValue("type")) %></h3>
<%= errors(node) %>
<table>
	<tr><td>Status is</td><td><select name="<%= node.fldName("useStepStatus") %>"><option value="stepStatus">a step's status</option>
		<option value="other"<%= enabled.getUseStepStatus() ? "" : " selected" %>>another status</option></select></td></tr>
<%= text(node, "status", "Status", enabled.getStatus()) %>
<%= enabledFields(enabled) %>
</table>
