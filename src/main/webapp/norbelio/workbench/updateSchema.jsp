<%--
  Schema update tab (norbelio.workbench.UpdateSchemaServlet). Tab values: mode (listEntities,
  showChanges, doUpdate), entityList (the entity ids to check; empty = all), error.
  listEntities: links showChanges + entityId ("-" = all). showChanges: the changes with a checkbox
  each (UpdateSchemaHelper), posted with doUpdate; flagShowSchema=on downloads them as updates.sql
  instead. doUpdate: the checked changes done.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, java.util.Vector, java.net.URLEncoder,
		norbelio.workbench.FsaTab, norbelio.workbench.UpdateSchemaHelper, norbelio.workbench.UpdateSchemaServlet,
		norbelio.repository.DDEntity, norbelio.repository.NorbeLio"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	private static String u(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String action = request.getContextPath() + "/servlet/" + UpdateSchemaServlet.class.getName();
	String servlet = action + "?tabId=" + u(tab.getId());
	String mode = tab.getString("mode");
	String error = tab.getString("error");
	// The skin may already put the content in a form posting to this tab's servlet.
	boolean ownForm = NorbeLio.getFsaLookAndFeel() == null || !"Y".equals(tab.getString("surroundContentWithForm"));
	@SuppressWarnings("unchecked")
	Vector<String> entityList = (Vector<String>) tab.getValue("entityList");
	String entityId = (entityList == null || entityList.size() == 0) ? "-" : entityList.elementAt(0);
%>
<div class="updateSchema">
<h2><%= h(tab.getString("label")) %></h2>
<% if (error != null) { %><p class="error"><%= h(error) %></p><% } %>
<%
	if (UpdateSchemaServlet.MODE_SHOW_CHANGES.equals(mode) || UpdateSchemaServlet.MODE_DO_UPDATE.equals(mode)) {
		boolean update = UpdateSchemaServlet.MODE_DO_UPDATE.equals(mode);
%>
<% if (ownForm) { %><form method="post" action="<%= action %>"><input type="hidden" name="tabId" value="<%= h(tab.getId()) %>"><% } %>
<div class="schemaChanges">
<%
		UpdateSchemaHelper helper = new UpdateSchemaHelper();
		helper.setModeFlag(update ? UpdateSchemaHelper.MODE_DO_UPDATE : UpdateSchemaHelper.MODE_SHOW_CHANGES);
		helper.setJspWriter(out);
		try {
			helper.updateSchema(request, response, entityList, null);
		} catch (Exception e) {
			out.println("<p class=\"error\">Error: " + h(e.getMessage()) + "</p>");
		}
%>
</div>
<% if (update) { %>
<p><a href="<%= servlet %>&amp;showChanges=Y&amp;entityId=<%= u(entityId) %>">Show the changes again</a></p>
<% } else { %>
<p>
	<label><input type="checkbox" name="<%= UpdateSchemaServlet.VARIABLE_FLAG_SCHEMA_UPDATE %>"> Download the checked changes as an SQL script (updates.sql) instead</label><br>
	<input type="submit" name="doUpdate" value="Update database">
</p>
<% } %>
<% if (ownForm) { %></form><% } %>
<%
	} else {
		// The list of table entities
%>
<p><a href="<%= servlet %>&amp;showChanges=Y&amp;entityId=-">Check all entities</a></p>
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Entity</th><th>Table</th><th></th></tr>
<%
		Enumeration<DDEntity> entities = NorbeLio.getEntitiesInAlphabeticOrder();
		while (entities.hasMoreElements()) {
			DDEntity entity = entities.nextElement();
			if (!entity.getScopeType().equals("D")) continue;
%>
	<tr>
		<td><%= h(entity.getName()) %></td>
		<td><%= h(entity.getTableName()) %></td>
		<td><a href="<%= servlet %>&amp;showChanges=Y&amp;entityId=<%= u(entity.getId()) %>">Show changes</a></td>
	</tr>
<%		} %>
</table>
<%	} %>
</div>
