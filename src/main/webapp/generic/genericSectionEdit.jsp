<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericSectionEdit.jsp";
%><%@ include file="genericSection.jspf" %><%--
  A section in edit mode (AjaxUIM.genericSectionForwardToEditMode, and panels of type
  fieldDefinition): the fields of the section's definition valued from the record.
--%><%= jh.jspSectionStart() %>
<% printFunctions(out, def); %>
<form id="<%= section %>_form" onsubmit="return false;">
<table class="ttSectionEdit">
<% drawSectionFields(pageContext, out, jh, def, record, entity, false); %>
</table>
</form>
<%= jh.jspSectionEnd() %>
