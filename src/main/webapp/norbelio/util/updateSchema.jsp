<%--
  Choosing the entity for norbelio.util.UpdateSchemaServlet (its selectEntity button forwards
  here). The form posts entity (an entity name of scope phinza, type D; empty = all of them) to
  the servlet, which lists the changes.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Enumeration, norbelio.repository.DDEntity, norbelio.repository.NorbeLio"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	String current = request.getParameter("entity");
%><!DOCTYPE html>
<html>
<head>
<title>Update schema</title>
</head>
<body>
<h2>Update the database schema</h2>
<p>Compare an entity with its table in the database.</p>
<form method="post" action="<%= request.getContextPath() %>/servlet/norbelio.util.UpdateSchemaServlet">
	<select name="entity">
		<option value="">(all entities)</option>
<%
	Enumeration<DDEntity> entities = NorbeLio.getEntitiesInAlphabeticOrder();
	while (entities.hasMoreElements()) {
		DDEntity entity = entities.nextElement();
		if (!entity.getScopeType().equals("D") || !entity.getScope().equals("phinza")) continue;
%>
		<option value="<%= h(entity.getName()) %>"<%= entity.getName().equals(current) ? " selected" : "" %>><%= h(entity.getName()) %> (<%= h(entity.getTableName()) %>)</option>
<%	} %>
	</select>
	<input type="submit" name="showChanges" value="Show changes">
</form>
</body>
</html>
