<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %><%--
  SimpleReportUIM's page: the heading and the report's table (listData in the table of
  section0_list_fieldDefinition, else of listDefinition), drawn by fldDefGen-inc.jsp so that it
  sorts and pages through NorbelioTableUIM. A row's select button (callback selectItem) sends its
  key values: select, params and reportLink.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "generic/simpleReport.jsp");
	String servletUrl = jh.getString("servletUrl") + "?uimId=" + jh.getUimDataStoredInSession().getUimId();
	String definitionName = jh.getXml("section0_list_fieldDefinition", 3) != null ? "section0_list_fieldDefinition"
			: "listDefinition";
%><!DOCTYPE html>
<html>
<head>
<title><%= XData.htmlString(jh.getString("heading")) %></title>
<link rel="stylesheet" type="text/css" href="<%= jh.getString("contextRoot") %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript">
function selectItem(params) {
	window.location = '<%= ServletUiModule.quotedString(servletUrl) %>&select=Y&reportLink=<%= ServletUiModule.quotedString(jh.getString("reportLink")) %>&params=' + encodeURIComponent(params);
	return false;
}
</script>
</head>
<body>
<h2><%= XData.htmlString(jh.getString("heading")) %></h2>
<jsp:include page="/norbelio/misc/fldDefGen-inc.jsp">
	<jsp:param name="module" value="norbelio.misc.SimpleReportUIM"/>
	<jsp:param name="definitionName" value="<%= definitionName %>"/>
</jsp:include>
<p><a href="<%= jh.getString("contextRoot") %>servlet/norbelio.basic.MenuStartServlet">Back to the menu</a></p>
</body>
</html>
