<%@ page pageEncoding="UTF-8" %><%--
  An error in the definition, in the designer's tree (WfError.edit_treeJsp): where it is.
--%><%@ include file="wf.jspf" %>
<%= line(node, selectedNode, "error", ((WfError) node).getLabel()) %>
