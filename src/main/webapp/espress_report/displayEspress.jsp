<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%-- Page of the stand-in phinza.espress_report.DisplayEspressUIM (stubs/java): which report was asked for (description). --%><%
	String uimClass = "phinza.espress_report.DisplayEspressUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "espress_report/displayEspress.jsp");
	String description = jh.getString("description");
%>
<html>
<head>
<title><%= XData.htmlString(description) %></title>
</head>
<body>
<h2 id="espressReport"><%= XData.htmlString(description) %></h2>
<p>Espress report asked for; the Espress report server is not part of this application.</p>
<p><a href="<%= request.getContextPath() %>/servlet/<%= uimClass %>?uimId=<%= ServletUiModule.getUimidFromRequestAttribute(request, uimClass) %>&amp;cancel=">Back</a></p>
</body>
</html>
