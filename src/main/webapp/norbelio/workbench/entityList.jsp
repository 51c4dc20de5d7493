<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*, norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDEntity"
%><%--
  The entities of one scope type (EntityListServlet; tab values scopeType, scope, filter,
  pageNo): select + entityId (scope.T.name) opens the entity editor, newEntity a new one.
  Inside the tab's form; the skin shows the filter box.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.EntityListServlet?tabId=" + u(tab.getId());
	String scopeType = tab.getString("scopeType");
	String filter = tab.getString("filter");
	if (filter == null) filter = "";
	List<DDEntity> entities = new ArrayList<DDEntity>();
	Enumeration<DDEntity> e = NorbeLio.getEntitiesInAlphabeticOrder();
	while (e.hasMoreElements()) {
		DDEntity entity = e.nextElement();
		if (scopeType != null && !scopeType.equals(entity.getScopeType())) continue;
		if (!entity.getName().toLowerCase().contains(filter.toLowerCase())) continue;
		entities.add(entity);
	}
	int pageNo = pageNo(tab);
%>
<h2><%= h(tab.getString(FsaTab.LABEL_VARIABLE)) %></h2>
<table class="wbList">
	<tr><th>Entity</th><th>Scope</th><th>Heading</th><th>Table</th><th>Layer</th></tr>
<%
	for (int i = pageNo * PAGE_SIZE; i < entities.size() && i < (pageNo + 1) * PAGE_SIZE; i++) {
		DDEntity entity = entities.get(i);
%>
	<tr><td><a href="<%= servlet %>&amp;select=Y&amp;entityId=<%= u(entity.getNewId()) %>"><%= h(entity.getName()) %></a></td>
		<td><%= h(entity.getScope()) %></td><td><%= h(entity.getHeading()) %></td>
		<td><%= h(entity.getTableName()) %></td><td><%= h(entity.getLayer().getName()) %></td></tr>
<% } %>
</table>
<%= pager(servlet, pageNo, entities.size(), PAGE_SIZE) %>
<p><input type="submit" name="newEntity" value="New entity"></p>
