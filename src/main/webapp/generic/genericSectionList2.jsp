<%@ page contentType="text/html; charset=UTF-8" %><%!
	static final String JSP_NAME = "generic/genericSectionList2.jsp";
%><%@ include file="genericSection.jspf" %><%--
  A section in list mode (AjaxUIM.genericSectionForwardToListMode, panels of type list*Entity):
  the records of listData-<section>-<mode> in a column per attribute of the search list; with
  the selectButton or selectableRow attribute, each row selects its record
  (op=<mode>_select with the key attributes).
--%><%
	XData list = jh.getXml(AjaxUIM.genericSectionListVariable(section, mode), 3);
	boolean select = details != null && (details.attributeIsSet("selectButton") || details.attributeIsSet("selectableRow"));
%><%= jh.jspSectionStart() %>
<%	if (entity == null || list == null || list.getNodes("/*/" + entity.getName()).getNumNodes() == 0) { %>
<p class="ttNotFound">No records found.</p>
<%	} else {
		java.util.List<DDAttribute> columns = new java.util.ArrayList<DDAttribute>();
		java.util.List<DDAttribute> keys = new java.util.ArrayList<DDAttribute>();
		for (java.util.Enumeration<DDAttribute> e = entity.getAttributes(); e.hasMoreElements();) {
			DDAttribute a = e.nextElement();
			if (a.g_InSearchList() && !a.g_InitialVisibility().equals("N")) {
				columns.add(a);
			}
			if (a.g_PrimaryKey() || a.g_UniqueKey()) {
				keys.add(a);
			}
		} %>
<table class="ttList" border="1" cellspacing="0" cellpadding="3">
<tr><% for (DDAttribute a : columns) { %><th><%= XData.htmlString(a.g_ColumnHeading()) %></th><% } %><% if (select) { %><th></th><% } %></tr>
<%		XNodes rows = list.getNodes("/*/" + entity.getName());
		while (rows.next()) {
			String query = "op=" + mode + "_select";
			for (DDAttribute k : keys) {
				query += "&" + k.getName() + "=" + java.net.URLEncoder.encode(rows.getText(k.getName()), "UTF-8");
			} %>
<tr class="ttRow"><% for (DDAttribute a : columns) { %><td><%= XData.htmlString(rows.getText(a.getName())) %></td><% } %><%
			if (select) { %><td><a class="ttSelect" href="#" onclick="return ttLoad(<%= sectionNo %>, '<%= ServletUiModule.quotedString(query) %>');">Select</a></td><% } %></tr>
<%		} %>
</table>
<%	} %>
<%= jh.jspSectionEnd() %>
