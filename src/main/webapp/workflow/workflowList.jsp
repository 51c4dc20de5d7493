<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of WorkflowListUIM (the user's jobs): section 0 holds the list (panels list / blank),
  section 1 is blank. The page runs the module's init function (initialisePage), whose
  initialSearch() loads the list; the list's buttons call selectWorkflow(workflowId).
--%><%
	String uimClass = "norbelio.workflow.WorkflowListUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "workflow/workflowList.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
	Object heading = jh.getValue("listHeading");
%>
<html>
<head>
<title>My tasks</title>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
function wfLoadSection(sectionNo, query) {
	var req = new XMLHttpRequest();
	req.open('GET', servletUrl + '&section=' + sectionNo + '&' + query, true);
	req.onreadystatechange = function() {
		if (req.readyState == 4) {
			document.getElementById('section' + sectionNo).innerHTML = req.responseText;
		}
	};
	req.send(null);
	return false;
}
function appSetCallbacks(sectionNo) {
}
function initialSearch() {
	wfLoadSection(0, 'op=search');
	wfLoadSection(1, 'op=blank');
}
function sortByColumn(columnNo) {
	return wfLoadSection(0, 'op=sortByColumn&columnNo=' + columnNo);
}
function selectWorkflow(workflowId) {
	window.location = servletUrl + '&show=Y&workflowId=' + encodeURIComponent(workflowId);
	return false;
}
<%= pageDef.getText("/*/initFunction/javascript") %>
</script>
</head>
<body onload="<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>()">
<h2><%= XData.htmlString(heading == null ? "My tasks" : heading.toString()) %></h2>
<div id="section0"></div>
<div id="section1"></div>
</body>
</html>
