<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%-- Page of DisplayJasperUIM: the report filled on entry (reportName, reportHtml, the exporter's HTML). --%><%
	String uimClass = "norbelio.reports.DisplayJasperUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "reports/displayJasper.jsp");
	String reportName = jh.getString("reportName");
%>
<html>
<head>
<title><%= XData.htmlString(reportName) %></title>
</head>
<body>
<h2 id="reportName"><%= XData.htmlString(reportName) %></h2>
<div id="report"><%= jh.getString("reportHtml") %></div>
<p><a href="<%= request.getContextPath() %>/servlet/<%= uimClass %>?uimId=<%= ServletUiModule.getUimidFromRequestAttribute(request, uimClass) %>&amp;cancel=">Back</a></p>
</body>
</html>
