<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%-- Page of RssFeedUIM: the feed chosen by the module's input rssFeedLink (feedUrl, feedTitle). --%><%
	String uimClass = "norbelio.rss.RssFeedUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "rss/rssDisplay.jsp");
	String feedUrl = jh.getString("feedUrl");
	String feedTitle = jh.getString("feedTitle");
%>
<html>
<head>
<title><%= XData.htmlString(feedTitle) %></title>
</head>
<body>
<h2 id="feedTitle"><%= XData.htmlString(feedTitle) %></h2>
<%@ include file="rssItems.jspf" %>
<p><a href="<%= request.getContextPath() %>/servlet/<%= uimClass %>?uimId=<%= ServletUiModule.getUimidFromRequestAttribute(request, uimClass) %>&amp;linkToPreviousModule=Y">Back</a></p>
</body>
</html>
