<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %><%--
  The table of a definition shown as images (its <field> of type table has imageListDisplay Y;
  NorbelioTableUIM forwards here instead of fldDefGen-inc.jsp): one picture per row, the value of
  its column of type image (a path under local-data, shown by ShowImageUIM), captioned by the
  row's label columns. Parameters module and definitionName as for fldDefGen-inc.jsp.
--%><%
	String module = request.getParameter("module");
	String definitionName = request.getParameter("definitionName");
	JspHelper jh = JspHelper.getJspHelper(pageContext, module, "norbelio/misc/imgDefGen-inc.jsp");
	XData def = jh.getXml(definitionName, 2);
	XNodes table = def.getNodes("/*/field[type='table']");
	table.next();
	XNodes columns = table.getNodes("column");
	String rowData = table.getText("rowData").equals("") ? "/data" : table.getText("rowData");
	XNodes rows = jh.getXml(table.getText("tableData"), 2).getNodes(rowData);
	String showImage = request.getContextPath() + "/servlet/norbelio.misc.ShowImageUIM?imagePath=";
%><div class="ttTable" id="<%= XData.htmlString("ttTable_" + definitionName) %>">
<%	while (rows.next()) { %><div class="ttImage">
<%		for (columns.first(); columns.next();) {
			String type = columns.getText("type");
			String value = rows.getText(columns.getText("value").equals("") ? columns.getText("name") : columns.getText("value"));
			if (type.equals("image")) { %><img src="<%= XData.htmlString(showImage + java.net.URLEncoder.encode(value, "UTF-8")) %>" alt=""><br>
<%			} else if (type.equals("label") || type.equals("")) { %><span class="ttvalue"><%= XData.htmlString(value) %></span>
<%			}
		} %></div>
<%	} %></div>
