<%--
  Identity values tab (norbelio.workbench.IdentitySetServlet): every identity (auto increment)
  column of the table entities with the next value its table gives now (tab value
  identityitemlist, IdentityItem), an input named <table>|<column> for a new value, and
  actionType SAVE (ALTER TABLE ... AUTO_INCREMENT), DUMPMYSQL or DUMPORACLE (the statements,
  tab value identitysqldump).
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Vector, norbelio.workbench.FsaTab, norbelio.workbench.IdentityItem,
		norbelio.workbench.IdentitySetServlet"
%><%!
	private static String h(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String action = request.getContextPath() + "/servlet/" + IdentitySetServlet.class.getName();
	@SuppressWarnings("unchecked")
	Vector<IdentityItem> items = (Vector<IdentityItem>) tab.getValue(IdentitySetServlet.IDENTITYITEMLIST);
	String dump = tab.getString(IdentitySetServlet.SQLDUMP);
	String error = tab.getString("error");
%>
<div class="identitySet">
<h2><%= h(IdentitySetServlet.TAB_LABEL) %></h2>
<% if (error != null) { %><p class="error"><%= h(error) %></p><% } %>
<form method="post" action="<%= action %>">
<input type="hidden" name="tabId" value="<%= h(tab.getId()) %>">
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Table</th><th>Column</th><th>Next value</th><th>New value</th></tr>
<%
	if (items != null) for (IdentityItem item : items) {
		// Entities without an identity column give an empty item
		if (item.strTableName == null || item.strTableName.equals("")) continue;
%>
	<tr class="identityItem">
		<td><%= h(item.strTableName) %></td>
		<td><%= h(item.strColumnName) %></td>
		<td><%= item.intOrigCount %></td>
		<td><input type="text" name="<%= h(item.strTableName + "|" + item.strColumnName) %>" value="<%= item.intNewCount %>"></td>
	</tr>
<%	} %>
</table>
<p>
	<button type="submit" name="actionType" value="SAVE">Save</button>
	<button type="submit" name="actionType" value="DUMPMYSQL">MySQL statements</button>
	<button type="submit" name="actionType" value="DUMPORACLE">Oracle statements</button>
</p>
</form>
<% if (dump != null && !dump.equals("")) { %>
<div class="sqlDump"><%= dump %></div>
<% } %>
</div>
