<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="norbelio.workbench.FsaTab, norbelio.repository.NorbeLio, norbelio.repository.DDUiModule"
%><%--
  The UIM editor's tests (UimServlet), inside the tab's form with currentTab=tests: the test login
  (userType, username, password) and input (inputType, inputData), saved as
  uimTests/uimTest.<class>.xml in the top layer when changed. testButton logs in; then (tab value
  runTest Y) the test runs in a new window (runTest, uimRunTest.jsp).
--%><%@ include file="/norbelio/workbench/wb.jspf" %><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String servlet = request.getContextPath() + "/servlet/norbelio.workbench.UimServlet?tabId=" + u(tab.getId());
	DDUiModule uim = NorbeLio.findUiModule(tab.getString("className"));
%>
<h2>UI module <%= h(uim.getClassName()) %>: tests</h2>
<%@ include file="uimNav.jspf" %>
<input type="hidden" name="currentTab" value="tests">
<input type="hidden" name="currentPanel" value="">
<table>
	<tr><td>User type</td><td><input type="text" name="userType" value="<%= h(tab.getString("userType")) %>" size="15"> (e.g. phinza)</td></tr>
	<tr><td>User</td><td><input type="text" name="username" value="<%= h(tab.getString("username")) %>" size="20"></td></tr>
	<tr><td>Password</td><td><input type="password" name="password" value="<%= h(tab.getString("password")) %>" size="20"></td></tr>
	<tr><td>Input type</td><td><input type="text" name="inputType" value="<%= h(tab.getString("inputType")) %>" size="15"> (default in)</td></tr>
	<tr><td>Input data</td><td><textarea name="inputData" rows="4" cols="60"><%= h(tab.getString("inputData")) %></textarea></td></tr>
</table>
<p><input type="submit" name="testButton" value="Test"></p>
<% if ("Y".equals(tab.getString("runTest"))) { %>
<p class="msg">Running the test: <a id="runTest" href="<%= servlet %>&amp;runTest=Y" target="uimTest">open the module</a></p>
<iframe name="uimTest" src="<%= servlet %>&amp;runTest=Y" width="100%" height="500"></iframe>
<% } %>
