<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericSectionSearch.jsp";
%><%@ include file="genericSection.jspf" %><%--
  A section in search mode (AjaxUIM.genericSectionForwardToSearchMode, panels of type
  search*Entity): a text field per searchable attribute and the search button, whose callback
  (<mode>_search) sends the section's fields with op=<mode>_search.
--%><%= jh.jspSectionStart() %>
<% printFunctions(out, def); %>
<form id="<%= section %>_form" onsubmit="return ttLoad(<%= sectionNo %>, 'op=<%= ServletUiModule.quotedString(mode) %>_search' + ttFormQuery('<%= section %>_form'));">
<table class="ttSectionSearch">
<% drawSectionFields(pageContext, out, jh, def, null, entity, false); %>
</table>
</form>
<%= jh.jspSectionEnd() %>
