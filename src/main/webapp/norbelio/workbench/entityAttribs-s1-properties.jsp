<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="norbelio.workbench.Mapping, norbelio.workbench.MappingRow, norbelio.workbench.EntityServlet,
		norbelio.repository.DDAttribute"
%><%--
  One attribute of a UIM panel's layout entity (UimServlet attributeDetails + rowId): its
  properties in each mapped entity of the tab's Mapping.
--%><%@ include file="/norbelio/workbench/style1/header.jspf" %><%
	String servlet = ctx + "/servlet/norbelio.workbench.UimServlet?tabId=" + u(currentTab.getId());
	Mapping mapping = (Mapping) currentTab.getValue("mapping");
	MappingRow row = mapping == null ? null : mapping.getRow(currentTab.getString("rowId"));
%>
<h2>Layout attribute <%= h(currentTab.getString("rowId")) %></h2>
<p><a href="<%= servlet %>&amp;attribList=Y">Back to the attributes</a></p>
<% if (row == null) { %>
<p class="error">No such attribute.</p>
<% } else { %>
<table class="wbList">
	<tr><th>Property</th><% for (int i = 0; i < mapping.getNumEntities(); i++) { %><th><%= h(mapping.getAlias(i)) %></th><% } %></tr>
<% for (int k = 0; k < EntityServlet.ATTRIBUTE_PROPERTIES.length; k++) { int p = EntityServlet.ATTRIBUTE_PROPERTIES[k]; %>
	<tr><td><%= h(EntityServlet.ATTRIBUTE_PROPERTY_LABELS[k]) %></td>
	<% for (int i = 0; i < mapping.getNumEntities(); i++) { DDAttribute a = row.getAttribute(i); %><td><%= a == null ? "" : h(a.getProperty(p)) %></td><% } %></tr>
<% } %>
</table>
<% } %>
<%@ include file="/norbelio/workbench/style1/footer.jspf" %>
