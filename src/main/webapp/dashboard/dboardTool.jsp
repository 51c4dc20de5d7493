<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of DashboardToolUIM (design dashboards): section 0 lists the dashboards (panels list,
  noData), adds one (add) or places items on one (select); section 1 is blank. The module's
  init function loads the list.
--%><%
	String uimClass = "norbelio.dashboard.DashboardToolUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "dashboard/dboardTool.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
%>
<html>
<head>
<title>Dashboard design</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
function listDboards() {
	return ttLoad(0, 'op=listDboard');
}
function addDboard() {
	return ttLoad(0, 'op=addDboard');
}
function saveDboard() {
	return ttLoad(0, 'op=saveDboard' + ttFormQuery('dboardAdd'));
}
function selectDboard(link) {
	return ttLoad(0, 'op=select&sysDashboardLink=' + encodeURIComponent(link));
}
function previewDboard(link) {
	window.location = servletUrl + '&op=preview&sysDashboardLink=' + encodeURIComponent(link);
	return false;
}
/* Save the placed items: the rows with a chosen item, numbered vp0, vp1, ... */
function saveDashboard(numRows) {
	var query = 'op=saveDashboard';
	var n = 0;
	for (var i = 0; i < numRows; i++) {
		var source = document.getElementById('row' + i + '_si');
		if (source.selectedIndex < 0 || source.value == '') {
			continue;
		}
		var names = ['l', 't', 'w', 'h', 'it', 'si'];
		for (var j = 0; j < names.length; j++) {
			query += '&vp' + n + '_' + names[j] + '=' + encodeURIComponent(document.getElementById('row' + i + '_' + names[j]).value);
		}
		query += '&vp' + n + '_sd=' + encodeURIComponent(source.options[source.selectedIndex].text);
		n++;
	}
	return ttLoad(0, query);
}
/* Another item type: the form is shown again with that type's items. */
function changeItemType(rowNo) {
	document.getElementById('row' + rowNo + '_si').innerHTML
		= document.getElementById('options_' + document.getElementById('row' + rowNo + '_it').value).innerHTML;
}
<%= pageDef.getText("/*/initFunction/javascript") %>
</script>
</head>
<body onload="<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>()">
<h2>Dashboard design</h2>
<div id="section0"></div>
<div id="section1"></div>
<p><a href="<%= request.getContextPath() %>/servlet/<%= uimClass %>?uimId=<%= ServletUiModule.getUimidFromRequestAttribute(request, uimClass) %>&amp;cancel=">Back to the menu</a></p>
</body>
</html>
