<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%-- Page of the stand-in phinza.chart_maintenance.ChartUIM (stubs/java): which chart was asked for (chartName, mode). --%><%
	String uimClass = "phinza.chart_maintenance.ChartUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "chart_maintenance/chart.jsp");
	String chartName = jh.getString("chartName");
%>
<html>
<head>
<title><%= XData.htmlString(chartName) %></title>
</head>
<body>
<h2 id="chartName"><%= XData.htmlString(chartName) %></h2>
<p>Chart asked for (mode <%= XData.htmlString(jh.getString("mode")) %>); the chart engine is not part of this application.</p>
<p><a href="<%= request.getContextPath() %>/servlet/<%= uimClass %>?uimId=<%= ServletUiModule.getUimidFromRequestAttribute(request, uimClass) %>&amp;cancel=">Back</a></p>
</body>
</html>
