<%@ page pageEncoding="UTF-8" %><%--
  An action in the designer's tree (WfAction.edit_treeJsp): its type; Delete (deleteControl).
--%><%@ include file="wf.jspf" %>
<%= line(node, selectedNode, "action", node.getValue("type")) %>
<%= button("Delete", "deleteControl", node) %>
