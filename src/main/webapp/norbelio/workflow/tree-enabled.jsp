<%@ page pageEncoding="UTF-8" %><%--
  An enabled condition in the designer's tree (WfEnabled.edit_treeJsp): its type ("!" negates);
  Delete (deleteControl).
--%><%@ include file="wf.jspf" %>
<%= line(node, selectedNode, "enabled", node.getValue("type")) %>
<%= button("Delete", "deleteControl", node) %>
