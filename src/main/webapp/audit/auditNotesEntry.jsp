<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of AuditNotesEntryUIM, shown when a module ends after audited changes: section 0 asks
  for the reason for the change (panel confirmChanges, op=acknowledgeChanges).
--%><%
	String uimClass = "norbelio.audit.AuditNotesEntryUIM";
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "audit/auditNotesEntry.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
%>
<html>
<head>
<title>Reason for change</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
<%= pageDef.getText("/*/initFunction/javascript") %>
function startPage() {
	<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>();
	ttLoad(0, 'op=acknowledgeChanges');
}
</script>
</head>
<body onload="startPage()">
<h2>Reason for change</h2>
<div id="section0"></div>
</body>
</html>
