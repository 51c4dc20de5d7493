<%@ page pageEncoding="UTF-8" %><%--
  A button control's edit page (M_Control_button.edit_editJsp): the control's fields and, as
  M_Control_button.edit_saveValues reads them, menuOption, uim, linkFile, image, jumpType,
  imageType. Upload image (uploadImage2).
--%><%@ include file="wf.jspf" %>
<h3>Button <%= h(node.getInternalName()) %></h3>
<%= errors(node) %>
<table>
<%= controlFields(node) %>
<%= buttonFields(node) %>
<%= textarea(node, "extraXML", "Extra XML", node.getExtraXml()) %>
</table>
<p><input type="submit" name="<%= node.fldName("togglePosition") %>" value="Show positions"> <%= button("Upload image", "uploadImage2", node) %></p>
