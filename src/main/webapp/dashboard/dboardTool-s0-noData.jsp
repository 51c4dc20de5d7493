<%@ page contentType="text/html; charset=UTF-8" %><%-- DashboardToolUIM section 0, noData: there are no dashboards yet. --%>
<p>There are no dashboards yet.</p>
<input type="button" name="addButton" value="Add a dashboard" onclick="return addDboard();">
