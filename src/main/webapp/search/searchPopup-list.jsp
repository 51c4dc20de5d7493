<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, java.util.Vector, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  SearchPopupUIM section 1, list: the records found (searchpopup_data), one column per
  description; Select hands the record's key (keyField) and descriptions back to the field.
--%><%!
	/** The text in a quoted JavaScript string. */
	static String js(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.search.SearchPopupUIM", "search/searchPopup-list.jsp");
	@SuppressWarnings("unchecked")
	Vector<Vector<String>> columns = (Vector<Vector<String>>) jh.getValue("descriptionInfo");
	XData otherParam = jh.getXml("otherParam", 2);
	String keyField = otherParam.getText("/parameters/keyField");
	XNodes rows = jh.getXml("searchpopup_data", 2).getNodes("/*/" + otherParam.getText("/parameters/topLevel"));
%>
<table id="popupList" border="1" cellspacing="0" cellpadding="3">
	<tr>
<%	for (Vector<String> column : columns) { %>
		<th><%= XData.htmlString(column.elementAt(1)) %></th>
<%	} %>
		<th></th>
	</tr>
<%	while (rows.next()) {
		StringBuilder values = new StringBuilder(); %>
	<tr class="popupRow">
<%		for (Vector<String> column : columns) {
			String value = rows.getText(column.elementAt(0));
			values.append(values.length() == 0 ? "" : ", ").append('\'').append(js(value)).append('\''); %>
		<td><%= XData.htmlString(value) %></td>
<%		} %>
		<td><input type="button" name="selectButton" value="Select"
			onclick="return selectItem('<%= XData.htmlString(js(rows.getText(keyField))) %>', [<%= XData.htmlString(values.toString()) %>]);"></td>
	</tr>
<%	} %>
</table>
