<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="norbelio.misc.JspHelper" %>
<%-- DashboardUIM, an RSS section (sectionType=rss): the feed at feedUrl under its title feedTitle. --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.dashboard.DashboardUIM", "dashboard/rss/rssDashBoardDisplay.jsp");
	String feedUrl = jh.getString("feedUrl");
	String feedTitle = jh.getString("feedTitle");
%>
<div class="rssSection">
<h3 class="feedTitle"><%= XData.htmlString(feedTitle) %></h3>
<%@ include file="../../rss/rssItems.jspf" %>
</div>
