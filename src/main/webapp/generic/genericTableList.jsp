<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericTableList.jsp";
%><%@ include file="genericTable.jspf" %><%--
  GenericTableEditUIM, list mode: the records found (listData) in the columns of the table of
  section0_list_fieldDefinition; a row's Select button posts section0_rowIndex.
--%><%
	XData def = jh.getXml("section0_list_fieldDefinition", 2);
	XNodes table = def.getNodes("/*/field[type='table']");
	table.next();
	XNodes columns = def.getNodes("/*/field[type='table']/column");
	boolean selectButtons = table.getText("selectButtons").equals("Y");
	XData listData = jh.getXml("listData", 2);
	XNodes rows = listData.getNodes(table.getText("rowData"));
%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(jh.getString("listHeading")) %></title>
<link rel="stylesheet" type="text/css" href="<%= contextRoot %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= contextRoot %>javascript/tt.js"></script>
</head>
<body>
<h2><%= XData.htmlString(jh.getString("listHeading")) %></h2>
<form name="genericTable" method="post" action="<%= ServletUiModule.quotedString(servletUrl + "?uimId=" + uimId) %>">
<input type="hidden" name="previousMode" value="<%= XData.htmlString(jh.getString("previousMode")) %>">
<table class="ttList" border="1" cellspacing="0" cellpadding="3">
<tr>
<%	while (columns.next()) { %><th><%= XData.htmlString(columns.getText("heading")) %></th><% } %>
<%	if (selectButtons) { %><th></th><% } %>
</tr>
<%	int rowIndex = 0;
	while (rows.next()) { %>
<tr class="ttRow">
<%		for (columns.first(); columns.next();) { %><td><%= XData.htmlString(rows.getText(columns.getText("value"))) %></td><% } %>
<%		if (selectButtons) { %><td><button type="submit" name="section0_rowIndex" value="<%= rowIndex %>">Select</button></td><% } %>
</tr>
<%		rowIndex++;
	} %>
</table>
<% if (jh.getString("searchModeEnabled").equals("Y")) { %><input type="submit" name="searchButton" value="Search again"><% } %>
<% if (jh.getString("addModeEnabled").equals("Y")) { %><input type="submit" name="addButton" value="Add"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form>
</body>
</html>
