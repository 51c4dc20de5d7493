<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, java.util.Vector, norbelio.misc.JspHelper" %>
<%-- SearchPopupUIM section 0, search: a field per column of the popup (descriptionInfo: name, heading, type). --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.search.SearchPopupUIM", "search/searchPopup-search.jsp");
	@SuppressWarnings("unchecked")
	Vector<Vector<String>> columns = (Vector<Vector<String>>) jh.getValue("descriptionInfo");
%>
<form id="popupSearch" onsubmit="return searchButtonPressed();">
	<table>
<%	for (Vector<String> column : columns) { %>
		<tr><td><%= XData.htmlString(column.elementAt(1)) %></td>
			<td><input type="text" name="<%= XData.htmlString(column.elementAt(0)) %>" size="30"></td></tr>
<%	} %>
	</table>
	<input type="submit" name="searchButton" value="Search">
</form>
