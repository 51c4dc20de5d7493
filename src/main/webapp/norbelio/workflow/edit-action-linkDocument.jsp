<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.M_Action_linkDocument" %><%--
  A linkDocument action's edit page (M_Action_linkDocument.edit_editJsp), fields as its
  edit_saveValues reads them: menuOption, jumpType (uimJump or menu option), uim, inputData (an
  <inputData> element; blank keeps it), documentType, keyName, wfLinkType, refDocumentType; and
  the action's name, extraXML.
--%><%@ include file="wf.jspf" %><%
	M_Action_linkDocument action = (M_Action_linkDocument) node;
%>
<h3>Action <%= h(node.getValue("type")) %></h3>
<%= errors(node) %>
<table>
<%= field(node, "name", "Name") %>
<%= field(node, "documentType", "Document type") %><%= field(node, "keyName", "Document key") %>
<%= field(node, "wfLinkType", "Workflow link type") %><%= field(node, "refDocumentType", "Reference document type") %>
	<tr><td>Jump to</td><td><select name="<%= node.fldName("jumpType") %>"><option value="menuOption">menu option</option>
		<option value="uimJump"<%= action.useUimForJump() ? " selected" : "" %>>UI module</option></select></td></tr>
<%= field(node, "menuOption", "Menu option") %><%= field(node, "uim", "UI module") %>
<%= textarea(node, "inputData", "Input data", action.getInputData() == null ? "" : action.getInputData().getXml()) %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
