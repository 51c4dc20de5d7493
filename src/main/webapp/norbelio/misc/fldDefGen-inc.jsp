<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper, norbelio.misc.NorbelioTableUIM, norbelio.misc.NorbelioUtils, norbelio.misc.ServletUiModule" %><%--
  The table of a definition stored by a module (parameters module, definitionName; included by
  the module's page, re-drawn by NorbelioTableUIM): the first <field> of type table, its rows
  (rowData in the XML named by tableData) sorted by its sortKey, numRecPerPage to a page
  (currentTablePage, else the page NorbelioTableUIM remembered). Column headings sort and the
  page links page through NorbelioTableUIM. Column types: label, hiddenKey (not shown, the
  parameters of the row's button), edit, checkbox (its value the row's number), button (its
  callback is given the row's hiddenKey values joined with ";"). A column shows the row's element
  named by its value, else by its saveAs, else by its name.
--%><%!
	static String columnValue(XNodes column) {
		String value = column.getText("value");
		if (value.equals("")) {
			value = column.getText("saveAs");
		}
		return value.equals("") ? column.getText("name") : value;
	}
%><%
	String module = request.getParameter("module");
	String definitionName = request.getParameter("definitionName");
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "norbelio/misc/fldDefGen-inc.jsp");
	XData def = jh.getXml(definitionName, 2);
	XNodes table = def.getNodes("/*/field[type='table']");
	table.next();
	XNodes columns = table.getNodes("column");

	// A table shown sorted (sortFlag not N) without a sort key is sorted on its first column
	if (table.getNodes("sortKey").getNumNodes() == 0 && !table.getText("sortFlag").equals("N") && columns.next()) {
		def.useDOM();
		org.w3c.dom.Element sortKey = XData.createChild((org.w3c.dom.Element) table.getCurrentNode(), "sortKey", "");
		XData.createChild(sortKey, "column", columnValue(columns));
		XData.createChild(sortKey, "isAscending", "Y");
		XData.createChild(sortKey, "isNumber", "N");
		def.notifyDocumentChanged();
		jh.setXml(definitionName, def);
		table = def.getNodes("/*/field[type='table']");
		table.next();
		columns = table.getNodes("column");
	}
	String rowData = table.getText("rowData").equals("") ? "/data" : table.getText("rowData");
	XData data = jh.getXml(table.getText("tableData"), 2);
	String sortColumn = table.getText("sortKey/column");
	boolean ascending = !table.getText("sortKey/isAscending").equals("N");
	if (!sortColumn.equals("")) {
		data.sortElements(rowData, (table.getText("sortKey/isNumber").equals("Y") ? "#" : "") + sortColumn, ascending);
	}

	int perPage = NorbelioUtils.parseInt(request.getParameter(NorbelioTableUIM.REQUEST_RECORDS_PER_PAGE));
	if (perPage <= 0) {
		perPage = NorbelioUtils.parseInt(table.getText(NorbelioTableUIM.DEFINITION_RECORDS_PER_PAGE));
	}
	XNodes rows = data.getNodes(rowData);
	int numRows = rows.getNumNodes();
	int numPages = perPage > 0 ? Math.max(1, (numRows + perPage - 1) / perPage) : 1;
	int pageNo = NorbelioUtils.parseInt(request.getParameter("currentTablePage"));
	if (pageNo <= 0) {
		pageNo = NorbelioTableUIM.getDefaultPageNo(request, jh, module);
	}
	pageNo = Math.min(Math.max(pageNo, 1), numPages);
	int firstRow = perPage > 0 ? (pageNo - 1) * perPage : 0;
	int lastRow = perPage > 0 ? firstRow + perPage : numRows;

	String id = "ttTable_" + definitionName;
	String tableUrl = request.getContextPath() + "/servlet/norbelio.misc.NorbelioTableUIM?module="
			+ java.net.URLEncoder.encode(module, "UTF-8") + "&definitionName=" + java.net.URLEncoder.encode(definitionName, "UTF-8")
			+ (perPage > 0 ? "&numRecPerPage=" + perPage : "");
%><div class="ttTable" id="<%= XData.htmlString(id) %>">
<script type="text/javascript">
function ttTableLoad(id, url) {
	var req = new XMLHttpRequest();
	req.open('GET', url, true);
	req.onreadystatechange = function() {
		if (req.readyState == 4) {
			document.getElementById(id).outerHTML = req.responseText;
		}
	};
	req.send(null);
	return false;
}
</script>
<table class="ttList" border="1" cellspacing="0" cellpadding="3">
<tr>
<%	for (columns.first(); columns.next();) {
		String type = columns.getText("type");
		if (type.equals("hiddenKey")) {
			continue;
		}
		String value = columnValue(columns);
		String direction = value.equals(sortColumn) && ascending ? "D" : "A";
		String sortUrl = tableUrl + "&sortColumn=" + java.net.URLEncoder.encode(value, "UTF-8") + "&sortDirection=" + direction
				+ "&currentTablePage=1"; %><th><% if (type.equals("button")) { %><% } else { %><a class="ttSort" href="#" onclick="return ttTableLoad('<%= ServletUiModule.quotedString(id) %>', '<%= ServletUiModule.quotedString(sortUrl) %>');"><%= XData.htmlString(columns.getText("heading")) %></a><% } %></th>
<%	} %></tr>
<%	for (int r = 0; rows.next(); r++) {
		if (r < firstRow || r >= lastRow) {
			continue;
		}
		String params = "";
		for (columns.first(); columns.next();) {
			if (columns.getText("type").equals("hiddenKey")) {
				params += (params.equals("") ? "" : ";") + rows.getText(columnValue(columns));
			}
		} %><tr class="ttRow">
<%		for (columns.first(); columns.next();) {
			String type = columns.getText("type");
			String name = columns.getText("name");
			String value = type.equals("button") ? "" : rows.getText(columnValue(columns));
			if (type.equals("hiddenKey")) {
				continue;
			} else if (type.equals("button")) { %><td><input type="button" name="<%= XData.htmlString(name) %>" value="Select" onclick="return <%= XData.htmlString(columns.getText("callback")) %>('<%= XData.htmlString(ServletUiModule.quotedString(params)) %>');"></td>
<%			} else if (type.equals("edit")) { %><td><input type="text" class="textField" name="<%= XData.htmlString(name) %>" value="<%= XData.htmlString(value) %>"></td>
<%			} else if (type.equals("checkbox")) { %><td><input type="checkbox" name="<%= XData.htmlString(name) %>" value="<%= r %>"<%= value.equals("Y") ? " checked" : "" %>></td>
<%			} else {
				String maxlen = columns.getText("maxlen");
				if (NorbelioUtils.parseInt(maxlen) > 0 && value.length() > NorbelioUtils.parseInt(maxlen)) {
					value = value.substring(0, NorbelioUtils.parseInt(maxlen)) + "...";
				} %><td><%= XData.htmlString(value) %></td>
<%			}
		} %></tr>
<%	} %></table>
<%	if (numPages > 1) { %><p class="ttPages">Page <%= pageNo %> of <%= numPages %>:
<%		for (int p = 1; p <= numPages; p++) {
			if (p == pageNo) { %> <b><%= p %></b><% } else { %> <a class="ttPage" href="#" onclick="return ttTableLoad('<%= ServletUiModule.quotedString(id) %>', '<%= ServletUiModule.quotedString(tableUrl + "&currentTablePage=" + p) %>');"><%= p %></a><% }
		} %></p>
<%	} %></div>
