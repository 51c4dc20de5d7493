<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="norbelio.misc.AjaxUIM" %>
<%-- DashboardToolUIM blank0 / blank1: after a save section 0 confirms it; section 1 is empty. --%>
<%	if ("section0".equals(AjaxUIM.jspSection(request))) { %>
<p id="saved">The dashboard is saved; it is on the menu "Dashboards".</p>
<input type="button" name="listButton" value="Dashboards" onclick="return listDboards();">
<%	} %>
