<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %>
<%-- DashboardToolUIM section 0, list: the dashboards (dboard_data), each with Design and Preview. --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.dashboard.DashboardToolUIM", "dashboard/dboardTool-s0-list.jsp");
	XNodes rows = jh.getXml("dboard_data", 2).getNodes("/*/sysDashboard");
%>
<table id="dboardList" border="1" cellspacing="0" cellpadding="3">
	<tr><th>Dashboard</th><th>Design</th><th>Preview</th></tr>
<%	while (rows.next()) {
		String link = XData.htmlString(rows.getText("sysDashboardLink")); %>
	<tr class="dboardRow">
		<td><%= XData.htmlString(rows.getText("title")) %></td>
		<td><input type="button" name="select_<%= link %>" value="Design" onclick="return selectDboard('<%= link %>');"></td>
		<td><input type="button" name="preview_<%= link %>" value="Preview" onclick="return previewDboard('<%= link %>');"></td>
	</tr>
<%	} %>
</table>
<input type="button" name="addButton" value="Add a dashboard" onclick="return addDboard();">
