<%@ page contentType="text/html; charset=UTF-8" %><%--
  One node of a style-3 hierarchy and its children (FsaHierarchy.handleRequest, op expandNode
  or collapseNode: the node is the helper value nodeId; nothing for an unknown node, as for a
  deleted one).
--%><%@ include file="fsaHierarchy-style3.jspf" %><%
	FsaHierarchyNode fsaNode = fsaHierarchy.getNode(fsaJh.getString("nodeId"));
	if (fsaNode != null) writeNode(out, fsaHierarchy, fsaNode, fsaUrl);
%>
