<%@ page contentType="text/html; charset=UTF-8" %><%--
  One node of a style-3 hierarchy and its children (FsaHierarchy.handleRequest, op expandNode
  or collapseNode: the node is the helper value nodeId).
--%><%@ include file="fsaHierarchy-style3.jspf" %><%
	writeNode(out, fsaHierarchy, fsaHierarchy.getNode(fsaJh.getString("nodeId")), fsaUrl);
%>
