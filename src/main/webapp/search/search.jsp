<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of phinza.search.SearchUIM (the main menu's search box): section 0 lists the documents
  of the search index found for the search string (panel results, op=search); Back returns to
  the menu.
--%><%
	String uimClass = "phinza.search.SearchUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "search/search.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
%><!DOCTYPE html>
<html>
<head>
<title>Search</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
<%= pageDef.getText("/*/initFunction/javascript") %>
function startPage() {
	<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>();
	ttLoad(0, 'op=search');
}
</script>
</head>
<body onload="startPage()">
<h2>Search: <%= XData.htmlString(jh.getString("searchString")) %></h2>
<p><a id="back" href="<%= ServletUiModule.quotedString(servletUrl + "&cancel=") %>">Back</a></p>
<div id="section0"></div>
</body>
</html>
