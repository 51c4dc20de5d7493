<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %><%--
  ConfirmFileUploadUIM's page: the message of its input, and section 0 (the details of the
  uploaded file, fileUpload-s0-confirm.jsp) loaded from the module.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "file_upload/fileUpload.jsp");
	String servletUrl = request.getContextPath() + "/servlet/norbelio.misc.ConfirmFileUploadUIM?uimId="
			+ jh.getUimDataStoredInSession().getUimId();
	XData pageDef = jh.getXml("pageDefinition", 2);
%><!DOCTYPE html>
<html>
<head>
<title>Confirm file upload</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/stylesheet/alloy/ttsvr.css">
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
</script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
<%= pageDef.getText("/*/initFunction/javascript") %>
function ttStartPage() {
	<%= pageDef.getText("/*/initFunction/name") %>();
	ttLoad(0, 'op=<%= ServletUiModule.quotedString(pageDef.getText("/*/section/initialMode")) %>');
}
</script>
</head>
<body onload="ttStartPage()">
<h2>Confirm file upload</h2>
<p class="ttMessage"><%= XData.htmlString(jh.getString("message")) %></p>
<div id="section0"></div>
<p><a id="ttCancel" href="<%= ServletUiModule.quotedString(servletUrl + "&cancel=") %>">OK</a></p>
</body>
</html>
