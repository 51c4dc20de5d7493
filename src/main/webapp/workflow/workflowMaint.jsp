<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of WorkflowMaintUIM: section 0 searches for workflows or edits one (description), section 1
  lists what the search found. Sections are loaded from the module with
  ?section=N&op=... (searchMode, search, select, save, sortByColumn).
--%><%
	String uimClass = "norbelio.workflow.WorkflowMaintUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "workflow/workflowMaint.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
%>
<html>
<head>
<title>Workflow maintenance</title>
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
function wfFormQuery(formId) {
	var f = document.getElementById(formId);
	var query = '';
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.name) {
			query += '&' + encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value);
		}
	}
	return query;
}
function appSetCallbacks(sectionNo) {
}
function searchForWfs() {
	return wfLoadSection(1, 'op=search' + wfFormQuery('wfSearch'));
}
function selectWf(workflowId) {
	return wfLoadSection(0, 'op=select&workflowId=' + encodeURIComponent(workflowId));
}
function saveWf() {
	return wfLoadSection(0, 'op=save' + wfFormQuery('wfEdit'));
}
function sortByColumn(columnNo) {
	return wfLoadSection(1, 'op=sortByColumn&columnNo=' + columnNo);
}
<%= pageDef.getText("/*/initFunction/javascript") %>
function startPage() {
	<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>();
	wfLoadSection(0, 'op=searchMode');
}
</script>
</head>
<body onload="startPage()">
<h2>Workflow maintenance</h2>
<div id="section0"></div>
<div id="section1"></div>
</body>
</html>
