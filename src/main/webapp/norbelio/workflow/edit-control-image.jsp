<%@ page pageEncoding="UTF-8" import="java.util.Hashtable, norbelio.workflowPlugins.ControlPluggin_image" %><%--
  An image control's edit page (ControlPluggin_image.edit_editJsp): the button's fields and its
  option, as ControlPluggin_image.edit_saveValues reads it: option1 (step value), option2
  (workflow status), option3 (workflow value), option4 (image shown when one matches).
--%><%@ include file="wf.jspf" %><%
	Hashtable<String, String> options = ((ControlPluggin_image) node).getOptions();
%>
<h3>Image <%= h(node.getInternalName()) %></h3>
<%= errors(node) %>
<table>
<%= controlFields(node) %>
<%= buttonFields(node) %>
<%= text(node, "option1", "Option: step value", options.get("value")) %>
<%= text(node, "option2", "Option: workflow status", options.get("workflowStatus")) %>
<%= text(node, "option3", "Option: workflow value", options.get("workflowValue")) %>
<%= text(node, "option4", "Option: image", options.get("image")) %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
<p><input type="submit" name="<%= node.fldName("togglePosition") %>" value="Show positions"> <%= button("Upload image", "uploadImage2", node) %></p>
