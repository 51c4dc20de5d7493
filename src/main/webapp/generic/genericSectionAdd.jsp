<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericSectionAdd.jsp";
%><%@ include file="genericSection.jspf" %><%--
  A section in add mode (AjaxUIM.genericSectionForwardToAddMode):
  the fields of the section's definition, empty unless a record was stored.
--%><%= jh.jspSectionStart() %>
<% printFunctions(out, def); %>
<form id="<%= section %>_form" onsubmit="return false;">
<table class="ttSectionAdd">
<% drawSectionFields(pageContext, out, jh, def, record, entity, false); %>
</table>
</form>
<%= jh.jspSectionEnd() %>
