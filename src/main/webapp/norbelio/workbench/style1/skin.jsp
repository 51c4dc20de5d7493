<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  The style1 page of a workbench tab (FsaTab.jumpToContentPage): header, then the tab's content
  JSP (tab value contentJsp, under /norbelio/workbench/), inside a form posting to the tab's
  servlet with tabId when surroundContentWithForm is Y, with a filter box when showFilter is Y.
--%><%@ include file="header.jspf" %><%
	String contentJsp = currentTab == null ? null : currentTab.getString("contentJsp");
	boolean withForm = currentTab != null && "Y".equals(currentTab.getString("surroundContentWithForm"));
	boolean showFilter = currentTab != null && "Y".equals(currentTab.getString("showFilter"));
	String action = currentTab == null ? "" : ctx + "/servlet/" + currentTab.getUim();
	if (showFilter) {
%><form class="wbFilter" method="post" action="<%= action %>">
	<input type="hidden" name="tabId" value="<%= h(currentTab.getId()) %>">
	Filter <input type="text" name="filter" value="<%= h(currentTab.getString("filter")) %>" size="20">
	<input type="submit" value="Apply">
</form><%
	}
	if (withForm) {
%><form name="tabForm" method="post" action="<%= action %>">
<input type="hidden" name="tabId" value="<%= h(currentTab.getId()) %>"><%
	}
	String jsp = contentJsp == null ? null : "/norbelio/workbench/" + contentJsp;
	if (jsp != null && application.getResource(jsp) != null) {
%><jsp:include page="<%= jsp %>"/><%
	} else {
%><p class="error">This tab has no page (<%= h(contentJsp) %>).</p><%
	}
	if (withForm) {
%></form><%
	}
%><%@ include file="footer.jspf" %>
