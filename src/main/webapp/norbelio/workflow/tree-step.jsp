<%@ page pageEncoding="UTF-8" %><%--
  A step in the designer's tree (WfStep.edit_treeJsp): its name; a control type to add
  (controlType_<nodeId>, addControl); Delete (deleteControl).
--%><%@ include file="wf.jspf" %>
<%= line(node, selectedNode, "step", node.getInternalName()) %>
<%= types("controlType", node, def.getControlPluginTypes()) %> <%= button("Add control", "addControl", node) %>
<%= button("Delete", "deleteControl", node) %>
