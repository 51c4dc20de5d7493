<%@ page pageEncoding="UTF-8" %><%--
  A control in the designer's tree (WfControl.edit_treeJsp): its name and type; an action type
  (actionType_<nodeId>, addAction) and an enabled type (enabledType_<nodeId>, addEnabled) to add;
  Delete (deleteControl).
--%><%@ include file="wf.jspf" %>
<%= line(node, selectedNode, "control", node.getInternalName() + " (" + node.getValue("type") + ")") %>
<%= types("actionType", node, def.getActionPluginTypes()) %> <%= button("Add action", "addAction", node) %>
<%= types("enabledType", node, def.getEnabledPluginTypes()) %> <%= button("Add enabled", "addEnabled", node) %>
<%= button("Delete", "deleteControl", node) %>
