<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.M_Action_next" %><%--
  An action's edit page (WfAction.edit_editJsp), fields as WfAction.edit_saveValues reads them:
  name, extraXML; and step for next (M_Action_next). The setActive, setStatus, setStepValue and
  setValue actions save nothing from the page; their value is shown.
--%><%@ include file="wf.jspf" %>
<h3>Action <%= h(node.getValue("type")) %></h3>
<%= errors(node) %>
<p><%= h(node.getDescription()) %></p>
<table>
<%= field(node, "name", "Name") %>
<%= node instanceof M_Action_next ? field(node, "step", "Step") : "" %>
<%= node.isStandardElement("value") ? "<tr><td>Value</td><td>" + h(node.getValue("value")) + "</td></tr>" : "" %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
