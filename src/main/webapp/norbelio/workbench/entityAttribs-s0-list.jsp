<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.workbench.Mapping, norbelio.workbench.MappingRow,
		norbelio.repository.DDAttribute, norbelio.repository.DDEntity"
%><%--
  The attributes of a UIM panel's layout entity (UimServlet attribList / selectAttrib): the
  tab's Mapping, one column per mapped entity (main, its joins, typedef, primitive); rowId is the
  selected row. Links: selectAttrib / attributeDetails + rowId, showEntity + entityId.
--%><%@ include file="/norbelio/workbench/style1/header.jspf" %><%
	String servlet = ctx + "/servlet/norbelio.workbench.UimServlet?tabId=" + u(currentTab.getId());
	Mapping mapping = (Mapping) currentTab.getValue("mapping");
	String rowId = currentTab.getString("rowId");
%>
<h2>Layout attributes of <%= h(currentTab.getString("className")) %>, panel <%= h(currentTab.getString("currentPanel")) %></h2>
<p><a href="<%= servlet %>&amp;showPanelButton=Y">Back to the panel</a></p>
<% if (mapping == null) { %>
<p class="error">This panel has no layout entity.</p>
<% } else { %>
<table class="wbList">
	<tr><th>Row</th><% for (int i = 0; i < mapping.getNumEntities(); i++) { DDEntity e = mapping.getEntity(i); %>
		<th><%= h(mapping.getAlias(i)) %><% if (e != null) { %><br><a href="<%= servlet %>&amp;showEntity=Y&amp;entityId=<%= u(e.getNewId()) %>"><%= h(e.getNewId()) %></a><% } %></th><% } %></tr>
<% Enumeration<MappingRow> rows = mapping.getRows();
   while (rows.hasMoreElements()) { MappingRow row = rows.nextElement(); %>
	<tr class="<%= row.getId().equals(rowId) ? "wbSelected" : "" %>"><td><a href="<%= servlet %>&amp;selectAttrib=Y&amp;rowId=<%= u(row.getId()) %>"><%= h(row.getId()) %></a>
		<a href="<%= servlet %>&amp;attributeDetails=Y&amp;rowId=<%= u(row.getId()) %>">details</a></td>
	<% for (int i = 0; i < mapping.getNumEntities(); i++) { DDAttribute a = row.getAttribute(i); %><td><%= a == null ? "" : h(a.getName()) %></td><% } %></tr>
<% } %>
</table>
<% } %>
<%@ include file="/norbelio/workbench/style1/footer.jspf" %>
