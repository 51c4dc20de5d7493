<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of DashboardNewUIM: the dashboard's items (sectionList), line by line, each in a box of
  its size. Opening an item posts its number (section) to the module, which enters the item's
  module (a report: SimpleReportUIM, an RSS feed: RssFeedUIM). Close (cancelButton) goes back.
--%><%
	String uimClass = "norbelio.dashboard.DashboardNewUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "dashboard/dashboardNew.jsp");
	String action = jh.getString("servletUrl") + "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XNodes sections = jh.getXml("sectionList", 2).getNodes("/*/section");
	String heading = jh.getString("dashboardHeading");
%>
<html>
<head>
<title><%= XData.htmlString(heading) %></title>
</head>
<body>
<h2 id="dashboardHeading"><%= XData.htmlString(heading) %></h2>
<p>Refreshed every <%= XData.htmlString(jh.getString("refreshInterval")) %> minutes.</p>
<div>
<%	String line = null;
	for (int i = 0; sections.next(); i++) {
		if (line != null && !line.equals(sections.getText("line"))) { %>
</div><div>
<%		}
		line = sections.getText("line"); %>
	<form method="post" action="<%= XData.htmlString(action) %>" class="dashboardItem"
		style="display:inline-block; vertical-align:top; border:1px solid #888; margin:2px; width:<%= XData.htmlString(sections.getText("width")) %>px; height:<%= XData.htmlString(sections.getText("height")) %>px">
		<h3><%= XData.htmlString(sections.getText("name")) %></h3>
		<input type="hidden" name="section" value="<%= i %>">
		<input type="submit" name="open_<%= i %>" value="Open">
	</form>
<%	} %>
</div>
<form method="post" action="<%= XData.htmlString(action) %>">
	<input type="submit" name="cancelButton" value="Close">
</form>
</body>
</html>
