<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="norbelio.misc.JspHelper, norbelio.misc.ServletUiModule, norbelio.misc.TtConfig" %><%--
  The main menu page of MainMenuUIM: the user, the search box and logout, then section 1 (the
  tabs and options, subMenu.jsp), which the tab and favourite links reload.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/basic/mainMenu.jsp");
	String servletUrl = jh.getString("servletUrl");
	String uimId = "" + jh.getUimDataStoredInSession().getUimId();
%><!DOCTYPE html>
<html>
<head>
<title>Main menu</title>
<link rel="stylesheet" type="text/css" href="<%= jh.getString("contextRoot") %>stylesheet/alloy/ttsvr.css">
<script type="text/javascript" src="<%= jh.getString("contextRoot") %>javascript/tt.js"></script>
</head>
<body>
<div class="ttHeader">
	<span class="ttUser"><%= ServletUiModule.htmlString(TtConfig.jspUserDescription(pageContext)) %>
		| <a id="logout" href="<%= ServletUiModule.quotedString(servletUrl + "?uimId=" + uimId + "&logout=Y") %>">Log out</a></span>
	<form name="searchForm" method="get" action="<%= ServletUiModule.quotedString(servletUrl) %>">
		<input type="hidden" name="uimId" value="<%= uimId %>">
		<input type="text" name="searchInputBox" class="textField" size="20">
		<input type="submit" value="Search">
	</form>
</div>
<div id="section1"><jsp:include page="subMenu.jsp"/></div>
</body>
</html>
