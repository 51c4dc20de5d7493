<%@ page pageEncoding="UTF-8" %><%--
  The workflow in the designer's tree (WfDefinition.edit_treeJsp): its name; Add step (addStep).
--%><%@ include file="wf.jspf" %>
<%= line(node, selectedNode, "workflow", def.getWorkflowName() == null ? "(new)" : def.getWorkflowName()) %>
<%= button("Add step", "addStep", node) %>
