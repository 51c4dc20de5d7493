<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.evnoria.data.XData, com.evnoria.ui.UiModule, norbelio.workbench.FsaTab"
%><%--
  Runs a UIM test (UimServlet runTest): enters the tab's UI module (className) with the test's
  input (inputType, inputData) and the credentials the test login left in the session; when the
  module exits, the UIM editor's tab is shown again.
--%><%
	FsaTab tab = FsaTab.jspGetCurrentTab(pageContext);
	String className = tab.getString("className");
	String inputType = tab.getString("inputType");
	if (inputType == null || inputType.equals("")) inputType = "in";
	String inputData = tab.getString("inputData");
	if (inputData == null || inputData.trim().equals("")) inputData = "<in/>";
	UiModule module = (UiModule) Class.forName(className).newInstance();
	module.enterModule(this, request, response, inputType, new XData(inputData),
			"/servlet/norbelio.workbench.UimServlet?tabId=" + tab.getId());
%>
