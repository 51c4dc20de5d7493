<%@ page contentType="text/html; charset=UTF-8" %><%--
  A hierarchy's section (FsaHierarchy.handleRequest, op selectNode or none): the whole tree
  from its root, and the node selected.
--%><%@ include file="fsaHierarchy-style3.jspf" %>
<div class="fsaHierarchy" id="<%= XData.htmlString(fsaHierarchy.javascriptPrefix()) %>tree">
<%	writeNode(out, fsaHierarchy, fsaHierarchy.getRoot(), fsaUrl); %>
</div>
<p>Selected: <span id="<%= XData.htmlString(fsaHierarchy.javascriptPrefix()) %>selected"><%= fsaHierarchy.getSelectedNode() == null ? "" : XData.htmlString(fsaHierarchy.getSelectedNode().getLabel()) %></span></p>
