<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.workbench.FsaTab, norbelio.workbench.EntityServlet,
		norbelio.workbench.EntityEditor, norbelio.workbench.MapAllowableValues,
		norbelio.workbench.MapAllowableValuesRow, norbelio.repository.DDEntity,
		norbelio.repository.DDAttribute, norbelio.repository.DDAllowableValue, norbelio.repository.DDEntityJoin"
%><%--
  The entity editor (EntityServlet), inside the tab's form. Columns: the entity in each layer
  (EntityEditor; column 0 is the top layer, which saves go to). Fields e_<property> (entity) and
  a_<property> (the selected attribute, rowNo); an empty field inherits the lower layers' value,
  shown beside it. Buttons save, addAttribute, refresh, closeTab; selectAttribute + rowNo;
  for a new entity createEntity + newName.
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.EntityServlet?tabId=" + u(tab.getId());
	String error = tab.getString("error");
	String msg = tab.getString("msg");
	EntityEditor editor = (EntityEditor) tab.getValue(EntityServlet.VARIABLE_EDITOR);
%>
<% if (error != null) { %><p class="error"><%= h(error) %></p><% } %>
<% if (msg != null) { %><p class="msg"><%= h(msg) %></p><% } %>
<% if (editor == null) { %>
<h2>New entity (<%= h(tab.getString("scope")) %>, type <%= h(tab.getString("scopeType")) %>)</h2>
<table>
	<tr><td>Name</td><td><input type="text" name="newName" size="30"></td></tr>
<% for (int i = 0; i < EntityServlet.ENTITY_PROPERTIES.length; i++) { %>
	<tr><td><%= h(EntityServlet.ENTITY_PROPERTY_LABELS[i]) %></td><td><input type="text" name="e_<%= EntityServlet.ENTITY_PROPERTIES[i] %>" size="40"></td></tr>
<% } %>
</table>
<input type="submit" name="createEntity" value="Create"> <input type="submit" name="closeTab" value="Close">
<% } else {
	DDEntity entity = editor.getColumnEntity(0);
	int rowNo = EntityServlet.selectedRow(tab, editor);
%>
<h2>Entity <%= h(entity.getNewId()) %></h2>
<table class="wbList">
	<tr><th>Property</th><th>Layer <%= h(entity.getLayer().getName()) %></th><th>Inherited</th></tr>
<% for (int i = 0; i < EntityServlet.ENTITY_PROPERTIES.length; i++) {
	int p = EntityServlet.ENTITY_PROPERTIES[i];
	String inherited = "";
	for (int c = 1; c < editor.getNumColumns(); c++) {
		DDEntity lower = editor.getColumnEntity(c);
		if (lower != null && !lower.getProperty(p).equals("")) { inherited = lower.getProperty(p); break; }
	}
%>
	<tr><td><%= h(EntityServlet.ENTITY_PROPERTY_LABELS[i]) %></td>
		<td><input type="text" name="e_<%= p %>" value="<%= h(entity.getProperty(p)) %>" size="40"></td>
		<td class="inherited"><%= h(inherited) %></td></tr>
<% } %>
</table>
<% boolean joins = false; for (DDEntityJoin join : entity.joins()) { if (!joins) { %><p>Joins:<% joins = true; } %> <%= h(join.getAlias()) %> (<%= h(join.getJoinEntity() == null ? "?" : join.getJoinEntity().getNewId()) %>)<% } if (joins) { %></p><% } %>

<h3>Attributes</h3>
<table class="wbList">
	<tr><th>#</th><th>Attribute</th><% for (int c = 0; c < editor.getNumColumns(); c++) { %><th><%= h(editor.getColumnLayer(c).getName()) %><%= editor.getColumnEntity(c) == null ? " (none)" : "" %></th><% } %></tr>
<% for (int r = 0; r < editor.getNumRows(); r++) { %>
	<tr class="<%= r == rowNo ? "wbSelected" : "" %>"><td><%= r %></td>
		<td><a href="<%= servlet %>&amp;selectAttribute=Y&amp;rowNo=<%= r %>"><%= h(EntityServlet.rowName(editor, r)) %></a></td>
	<% for (int c = 0; c < editor.getNumColumns(); c++) {
		DDAttribute a = editor.getAttribute(r, c);
	%><td><%= a == null ? "" : h(a.getProperty(DDAttribute.PROPERTY_HEADING).equals("") ? (c == 0 ? "(inherits)" : "") : a.getProperty(DDAttribute.PROPERTY_HEADING)) %></td><% } %></tr>
<% } %>
</table>

<% if (rowNo >= 0) {
	DDAttribute attrib = editor.getAttribute(rowNo, 0);
	DDAttribute lowerAttrib = null;
	for (int c = 1; c < editor.getNumColumns() && lowerAttrib == null; c++) lowerAttrib = editor.getAttribute(rowNo, c);
%>
<h3>Attribute <%= h(EntityServlet.rowName(editor, rowNo)) %></h3>
<table class="wbList">
	<tr><th>Property</th><th>Layer <%= h(entity.getLayer().getName()) %></th><th>Inherited</th></tr>
<% for (int i = 0; i < EntityServlet.ATTRIBUTE_PROPERTIES.length; i++) {
	int p = EntityServlet.ATTRIBUTE_PROPERTIES[i];
%>
	<tr><td><%= h(EntityServlet.ATTRIBUTE_PROPERTY_LABELS[i]) %></td>
		<td><input type="text" name="a_<%= p %>" value="<%= attrib == null ? "" : h(attrib.getProperty(p)) %>" size="40"></td>
		<td class="inherited"><%= lowerAttrib == null ? "" : h(lowerAttrib.getProperty(p)) %></td></tr>
<% } %>
</table>
<%	DDAttribute avAttrib = attrib != null ? attrib : lowerAttrib;
	if (avAttrib != null) {
		MapAllowableValues map = new MapAllowableValues(avAttrib);
		Enumeration<MapAllowableValuesRow> avRows = map.getRows();
		if (avRows.hasMoreElements()) {
%>
<h4>Allowable values</h4>
<table class="wbList">
	<tr><th>Value</th><% for (int c = 0; c < map.getNumColumns(); c++) { %><th><%= h(map.getColumnHeading(c)) %></th><% } %><th>Shown as</th></tr>
<%			while (avRows.hasMoreElements()) {
				MapAllowableValuesRow row = avRows.nextElement();
%>
	<tr><td><%= h(row.getValue()) %></td><% for (int c = 0; c < map.getNumColumns(); c++) { DDAllowableValue av = row.getAllowableValue(c); %><td><%= av == null ? "" : h(av.getDescription()) + (av.getHidden() ? " (hidden)" : "") %></td><% } %><td><%= h(row.getFinalDescription()) %></td></tr>
<%			} %>
</table>
<%		}
	}
} %>
<input type="hidden" name="rowNo" value="<%= rowNo < 0 ? "" : "" + rowNo %>">
<p><input type="submit" name="save" value="Save"> <input type="submit" name="addAttribute" value="Add attribute">
	<input type="submit" name="refresh" value="Reload"> <input type="submit" name="closeTab" value="Close"></p>
<p>Saving writes the entity into layer <%= h(entity.getLayer().getName()) %>.</p>
<% } %>
