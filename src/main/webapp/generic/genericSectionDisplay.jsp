<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericSectionDisplay.jsp";
%><%@ include file="genericSection.jspf" %><%--
  A section in display mode (AjaxUIM.genericSectionForwardToDisplayMode):
  the fields of the section's definition, as text.
--%><%= jh.jspSectionStart() %>
<% printFunctions(out, def); %>
<form id="<%= section %>_form" onsubmit="return false;">
<table class="ttSectionDisplay">
<% drawSectionFields(pageContext, out, jh, def, record, entity, true); %>
</table>
</form>
<%= jh.jspSectionEnd() %>
