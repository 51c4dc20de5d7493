<%@ page pageEncoding="UTF-8" import="norbelio.workflowPlugins.DrawControlPluggin_timer" %><%--
  A control's edit page (WfControl.edit_editJsp), fields as WfControl.edit_saveValues reads them:
  name, type, label, labelAltLang, left, top, width, height, placement, reference, status, step,
  togglePosition, extraXML; and minutes for a timer (DrawControlPluggin_timer).
--%><%@ include file="wf.jspf" %>
<h3>Control <%= h(node.getInternalName()) %></h3>
<%= errors(node) %>
<table>
<%= controlFields(node) %>
<%= node instanceof DrawControlPluggin_timer ? field(node, "minutes", "Minutes") : "" %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
<p><input type="submit" name="<%= node.fldName("togglePosition") %>" value="Show positions"></p>
