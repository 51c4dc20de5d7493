<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of SearchPopupUIM (a field's search popup, opened by norbelio.search.PopupServlet):
  section 0 holds the search fields (panel search), section 1 the records found (list), each
  with a Select button that hands the record back to the page of the field (ttPopupReturn).
--%><%
	String uimClass = "norbelio.search.SearchPopupUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "search/searchPopup.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
%>
<html>
<head>
<title>Search</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
var fieldName = '<%= ServletUiModule.quotedString(jh.getString("fieldName")) %>';
function searchButtonPressed() {
	var f = document.getElementById('popupSearch');
	return ttLoad(1, 'op=search' + (f == null ? '' : ttFormQuery('popupSearch')));
}
function selectItem(key, descriptions) {
	if (window.opener != null && window.opener.ttPopupReturn) {
		window.opener.ttPopupReturn(fieldName, key, descriptions);
	}
	window.close();
	return false;
}
<%= pageDef.getText("/*/initFunction/javascript") %>
function startPage() {
	ttLoad(0, 'op=searchMode');
	<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>();
}
</script>
</head>
<body onload="startPage()">
<h3>Search</h3>
<div id="section0"></div>
<div id="section1"></div>
<p><a href="#" onclick="window.close(); return false;">Close</a></p>
</body>
</html>
