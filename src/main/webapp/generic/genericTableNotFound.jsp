<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericTableNotFound.jsp";
%><%@ include file="genericTable.jspf" %><%--
  GenericTableEditUIM: a search found nothing. Search again goes back to the search page.
--%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(jh.getString("notFoundHeading")) %></title>
<link rel="stylesheet" type="text/css" href="<%= contextRoot %>stylesheet/alloy/ttsvr.css">
</head>
<body>
<h2><%= XData.htmlString(jh.getString("notFoundHeading")) %></h2>
<p class="ttNotFound">No records found.</p>
<form name="genericTable" method="post" action="<%= ServletUiModule.quotedString(servletUrl + "?uimId=" + uimId) %>">
<input type="hidden" name="previousMode" value="searchResult">
<input type="submit" name="searchButton" value="Search again">
<% if (jh.getString("addModeEnabled").equals("Y")) { %><input type="submit" name="addButton" value="Add"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form>
</body>
</html>
