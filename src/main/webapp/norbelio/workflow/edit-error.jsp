<%@ page pageEncoding="UTF-8" %><%--
  An error in the definition (WfError.edit_editJsp): where it is and the message; nothing to edit.
--%><%@ include file="wf.jspf" %>
<h3>Error in <%= h(((WfError) node).getLabel()) %></h3>
<%= errors(node) %>
