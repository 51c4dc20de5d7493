<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.AjaxUIM, norbelio.misc.JspHelper" %><%--
  A list panel of the security screens: the table field of the section's definition
  (section<N>_<mode>_fieldDefinition), its rows from the XML it names (tableData, rows at rowData
  when that is a path from the root, else every child of the root). Label columns show a value of
  the row, their headings re-sort (sortByColumn; sortByColumnUser for a group's users,
  sortByColumnMenu for the menu groups); button columns and the table's buttons call their
  callback with the row's key: its first hidden key (ttPseudoDelete, a status, is no key), else the
  first label column. Pseudo-deleted rows have class listDeleted.
--%><%!
	/** The path of a column's value in a row: its value, else its name (listFieldDefinition's columns). */
	static String valuePath(XNodes column) {
		String value = column.getText("value");
		return value.equals("") ? column.getText("name") : value;
	}
%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/list.jsp");
	String section = AjaxUIM.jspSection(request);
	String mode = AjaxUIM.jspMode(request);
	int sectionNo = AjaxUIM.jspSectionNo(request);
	String sortOp = mode.equals("userList") ? "sortByColumnUser"
			: (mode.equals("showMenuOptions") ? "sortByColumnMenu" : "sortByColumn");
	XData definition = jh.getXml(section + "_" + mode + "_fieldDefinition", 2);
	XNodes table = definition.getNodes("/*/field[type='table']");
	table.next();
	XData data = jh.getXml(table.getText("tableData"), 3);
	String rowData = table.getText("rowData");
	XNodes columns = table.getNodes("column");
	XNodes buttons = table.getNodes("button");
	String keyPath = "";
	String firstLabel = "";
	while (columns.next()) {
		String type = columns.getText("type");
		if (type.equals("hiddenKey") && keyPath.equals("") && !columns.getText("value").equals("ttPseudoDelete")) {
			keyPath = valuePath(columns);
		} else if (type.equals("label") && firstLabel.equals("")) {
			firstLabel = valuePath(columns);
		}
	}
	if (keyPath.equals("")) {
		keyPath = firstLabel;
	}
%><table class="ttList" id="<%= XData.htmlString(section + "_" + mode) %>" border="1" cellspacing="0" cellpadding="3">
	<tr>
<%	int columnNo = 0;
	columns.first();
	while (columns.next()) {
		String type = columns.getText("type");
		if (type.equals("label")) { %>
		<th><a href="#" onclick="return sortList(<%= sectionNo %>, '<%= sortOp %>', <%= columnNo %>);"><%= XData.htmlString(columns.getText("heading")) %></a></th>
<%		} else if (type.equals("button")) { %>
		<th></th>
<%		}
		columnNo++;
	}
	if (buttons.getNumNodes() > 0) { %>
		<th></th>
<%	} %>
	</tr>
<%	XNodes rows = (data == null || data.getRootType().equals("notfound")) ? null
			: data.getNodes(rowData.startsWith("/") ? rowData : "/*/*");
	while (rows != null && rows.next()) {
		String key = keyPath.equals("") ? "" : XData.htmlString(rows.getText(keyPath).replace("\\", "\\\\").replace("'", "\\'")); %>
	<tr class="<%= rows.getText("ttPseudoDelete").equals("Y") ? "listDeleted" : "ttRow" %>">
<%		columns.first();
		while (columns.next()) {
			String type = columns.getText("type");
			if (type.equals("label")) { %>
		<td><%= XData.htmlString(rows.getText(valuePath(columns))) %></td>
<%			} else if (type.equals("button")) { %>
		<td><input type="button" name="<%= XData.htmlString(columns.getText("name")) %>_<%= key %>" value="Select"
			onclick="return <%= columns.getText("callback") %>('<%= key %>');"></td>
<%			}
		}
		if (buttons.getNumNodes() > 0) { %>
		<td><%	buttons.first();
			while (buttons.next()) { %><input type="button" name="<%= XData.htmlString(buttons.getText("name")) %>_<%= key %>" value="<%= XData.htmlString(buttons.getText("label")) %>"
			onclick="return <%= buttons.getText("callback") %>('<%= key %>');"> <%
			} %></td>
<%		} %>
	</tr>
<%	} %>
</table>
