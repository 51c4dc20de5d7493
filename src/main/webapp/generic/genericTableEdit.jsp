<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericTableEdit.jsp";
%><%@ include file="genericTable.jspf" %><%--
  GenericTableEditUIM, edit mode: the record of rowData in the fields of
  section0_edit_fieldDefinition, its link buttons (section0_linkButton = the link's number),
  save, delete, back to the list and cancel.
--%><%
	XData def = jh.getXml("section0_edit_fieldDefinition", 2);
	XData rowData = jh.getXml("rowData", 2);
	XNodes record = rowData.getNodes("/*/*");
	record.next();
	XNodes links = def.getNodes("/*/button[type='link']");
%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(jh.getString("editHeading")) %></title>
<link rel="stylesheet" type="text/css" href="<%= contextRoot %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= contextRoot %>javascript/tt.js"></script>
</head>
<body>
<h2><%= XData.htmlString(jh.getString("editHeading")) %> - Edit</h2>
<% if (!errorMsg.equals("")) { %><p class="ttError"><%= XData.htmlString(errorMsg) %></p><% } %>
<form name="genericTable" method="post" action="<%= ServletUiModule.quotedString(servletUrl + "?uimId=" + uimId) %>">
<input type="hidden" name="previousMode" value="<%= XData.htmlString(jh.getString("previousMode")) %>">
<input type="hidden" name="editMode" value="<%= XData.htmlString(jh.getString("editMode")) %>">
<table>
<% drawFields(pageContext, out, uimClass, def, record); %>
</table>
<%	for (int i = 0; links.next(); i++) { %><button type="submit" name="section0_linkButton" value="<%= i %>"><%= XData.htmlString(links.getText("label")) %></button>
<%	} %>
<input type="submit" name="saveButton" value="Save">
<% if (jh.getString("deleteModeEnabled").equals("Y")) { %><input type="submit" name="deleteButton" value="Delete"><% } %>
<% if (jh.getString("previousMode").equals("searchResult")) { %><input type="submit" name="searchButton" value="Back to the list"><% } %>
<input type="submit" name="cancelButton" value="Cancel">
</form>
</body>
</html>
