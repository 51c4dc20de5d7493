<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.FieldMode, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule, norbelio.repository.EntityType" %>
<%--
  Page of DashboardUIM: choose an RSS feed (field rssFeedLink with its search popup, which
  returns the feed's title and URL) and show it in section 0 (sectionType=rss, feedUrl,
  feedTitle: dashboard/rss/rssDashBoardDisplay.jsp).
--%><%
	String uimClass = "norbelio.dashboard.DashboardUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "dashboard/dashboard.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
%>
<html>
<head>
<title>News</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
var contextPath = '<%= ServletUiModule.quotedString(request.getContextPath()) %>';
var uimClass = '<%= uimClass %>';
function showFeed() {
	var f = document.getElementById('feed');
	if (f.feedUrl.value == '') {
		return false;
	}
	return ttLoad(0, 'sectionType=rss&feedUrl=' + encodeURIComponent(f.feedUrl.value)
		+ '&feedTitle=' + encodeURIComponent(f.feedTitle.value));
}
/* The popup chose a feed: its descriptions are its title and URL. */
function rssFeedLinkChosen(key, descriptions) {
	var f = document.getElementById('feed');
	f.feedTitle.value = descriptions[0];
	f.feedUrl.value = descriptions[1];
	showFeed();
}
function initialLoad() {
	showFeed();
}
<%= pageDef.getText("/*/initFunction/javascript") %>
</script>
</head>
<body onload="<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>()">
<h2>News</h2>
<form id="feed" onsubmit="return showFeed();">
	Feed: <% jh.linkEntityField(jh.findEntity("phinza", EntityType.LAYOUT, "dashboardNews").findAttribute("rssFeedLink"), FieldMode.EDIT, "rssFeedLink", ""); %>
	<input type="hidden" name="feedTitle" value="">
	<input type="hidden" name="feedUrl" value="">
	<input type="submit" name="showButton" value="Show">
</form>
<div id="section0"></div>
<div id="section1"></div>
<p><a href="<%= XData.htmlString(servletUrl) %>&amp;cancel=">Back to the menu</a></p>
</body>
</html>
