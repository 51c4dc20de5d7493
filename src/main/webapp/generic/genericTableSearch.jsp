<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericTableSearch.jsp";
%><%@ include file="genericTable.jspf" %><%--
  GenericTableEditUIM, search mode: the searchable fields (section0_search_fieldDefinition).
--%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(jh.getString("searchHeading")) %></title>
<link rel="stylesheet" type="text/css" href="<%= contextRoot %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= contextRoot %>javascript/tt.js"></script>
</head>
<body>
<h2><%= XData.htmlString(jh.getString("searchHeading")) %> - Search</h2>
<form name="genericTable" method="post" action="<%= ServletUiModule.quotedString(servletUrl + "?uimId=" + uimId) %>">
<input type="hidden" name="previousMode" value="<%= XData.htmlString(jh.getString("previousMode")) %>">
<table>
<% drawFields(pageContext, out, uimClass, jh.getXml("section0_search_fieldDefinition", 2), null); %>
</table>
<input type="submit" name="searchButton" value="Search">
<% if (jh.getString("addModeEnabled").equals("Y")) { %><input type="submit" name="addButton" value="Add"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form>
</body>
</html>
