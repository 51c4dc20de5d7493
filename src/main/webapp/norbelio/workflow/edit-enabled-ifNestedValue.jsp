<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.M_Enabled_ifNestedValue" %><%--
  An ifNestedValue condition's edit page (M_Enabled_ifNestedValue.edit_editJsp), fields as its
  edit_saveValues reads them: value; and negate, extraXML.
--%><%@ include file="wf.jspf" %>
<h3>Enabled <%= h(node.getValue("type")) %></h3>
<%= errors(node) %>
<table>
<%= text(node, "value", "Nested workflow value", ((M_Enabled_ifNestedValue) node).getValue()) %>
<%= enabledFields((WfEnabled) node) %>
</table>
