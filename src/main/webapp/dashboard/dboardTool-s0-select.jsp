<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper, norbelio.misc.NorbelioUtils, norbelio.dashboard.DashboardToolUIM" %>
<%--
  DashboardToolUIM section 0, select: place items on a dashboard. One row per item (the items
  it has, dbItemList_data, then empty rows up to its number of items): the item's type, the
  item (reports, RSS feeds, ... loaded when the module started), position and size. Save
  sends the rows with an item chosen (saveDashboard).
--%><%!
	static final String[][] TYPES = { { "R", "Report" }, { "X", "RSS feed" }, { "C", "Chart" },
			{ "E", "Espress report" }, { "J", "Jasper report" } };
%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, DashboardToolUIM.class, "dashboard/dboardTool-s0-select.jsp");
	XData dboard = jh.getXml("dboard_data", 2);
	XNodes items = jh.getXml("dbItemList_data", 2).getNodes("/*/sysDashboardItem");
	XNodes reports = jh.getXml("sysReport_data", 2).getNodes("/*/sysReport");
	XNodes charts = jh.getXml("grChartMaster_data", 2).getNodes("/*/grChartMaster");
	XNodes feeds = jh.getXml("sysRssFeeds_data", 2).getNodes("/*/sysRssFeeds");
	XNodes espress = jh.getXml("sysEspressReport_data", 2).getNodes("/*/sysEspressReport");
	XNodes jasper = jh.getXml("sysJasperReport_data", 2).getNodes("/*/sysJasperReports");
	int numRows = 0;
	try {
		numRows = NorbelioUtils.parseInt(dboard.getText("/*/*/numItemsAllowed"));
	} catch (NumberFormatException e) {
	}
	numRows = Math.min(Math.max(numRows, items.getNumNodes()), DashboardToolUIM.MAX_VIEWPORTS);
%>
<h3 id="dboardTitle"><%= XData.htmlString(dboard.getText("/*/*/title")) %></h3>
<%	for (int t = 0; t < TYPES.length; t++) { %>
<select id="options_<%= TYPES[t][0] %>" style="display:none"><option value=""></option><%= DashboardToolUIM.jspGetOptionList(TYPES[t][0], "", reports, charts, feeds, espress, jasper) %></select>
<%	} %>
<form id="dboardItems" onsubmit="return saveDashboard(<%= numRows %>);">
<table border="1" cellspacing="0" cellpadding="3">
	<tr><th>Type</th><th>Item</th><th>Left</th><th>Top</th><th>Width</th><th>Height</th></tr>
<%	for (int i = 0; i < numRows; i++) {
		boolean has = items.next();
		String type = has ? items.getText("itemType") : "R";
		String source = has ? items.getText("sourceLink") : "";
		String[] pos = { "l", has ? items.getText("leftPos") : "" + (i % 3) * 310, "t", has ? items.getText("topPos") : "" + (i / 3) * 210,
				"w", has ? items.getText("width") : "300", "h", has ? items.getText("height") : "200" }; %>
	<tr>
		<td><select id="row<%= i %>_it" name="row<%= i %>_it" onchange="changeItemType(<%= i %>)">
<%		for (int t = 0; t < TYPES.length; t++) { %>
			<option value="<%= TYPES[t][0] %>"<%= TYPES[t][0].equals(type) ? " selected" : "" %>><%= TYPES[t][1] %></option>
<%		} %>
		</select></td>
		<td><select id="row<%= i %>_si" name="row<%= i %>_si"><option value=""></option><%= DashboardToolUIM.jspGetOptionList(type, source, reports, charts, feeds, espress, jasper) %></select></td>
<%		for (int p = 0; p < pos.length; p += 2) { %>
		<td><input type="text" id="row<%= i %>_<%= pos[p] %>" name="row<%= i %>_<%= pos[p] %>" size="5" value="<%= XData.htmlString(pos[p + 1]) %>"></td>
<%		} %>
	</tr>
<%	} %>
</table>
<input type="submit" name="saveButton" value="Save">
<input type="button" name="cancelButton" value="Dashboards" onclick="return listDboards();">
</form>
