<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericTableAdd.jsp";
%><%@ include file="genericTable.jspf" %><%--
  GenericTableEditUIM, add mode: the new record (rowData) in the fields of
  section0_add_fieldDefinition; Save posts saveNewButton.
--%><%
	XData def = jh.getXml("section0_add_fieldDefinition", 2);
	XData rowData = jh.getXml("rowData", 2);
	XNodes record = rowData.getNodes("/*/*");
	record.next();
%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(jh.getString("addHeading")) %></title>
<link rel="stylesheet" type="text/css" href="<%= contextRoot %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= contextRoot %>javascript/tt.js"></script>
</head>
<body>
<h2><%= XData.htmlString(jh.getString("addHeading")) %> - Add</h2>
<% if (!errorMsg.equals("")) { %><p class="ttError"><%= XData.htmlString(errorMsg) %></p><% } %>
<form name="genericTable" method="post" action="<%= ServletUiModule.quotedString(servletUrl + "?uimId=" + uimId) %>">
<input type="hidden" name="previousMode" value="<%= XData.htmlString(jh.getString("previousMode")) %>">
<table>
<% drawFields(pageContext, out, uimClass, def, record); %>
</table>
<input type="submit" name="saveNewButton" value="Save">
<input type="submit" name="cancelButton" value="Cancel">
</form>
</body>
</html>
