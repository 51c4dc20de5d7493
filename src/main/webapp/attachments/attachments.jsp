<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.ServletUiModule" %>
<%--
  Page of an attachments module (norbelio.attachments.AttachmentsUIM, e.g. CompanyAttachmentsUIM):
  section 0 lists the document's files (panel list: download, remove), section 1 uploads files
  (panel moreFiles; blank when attaching is not allowed).
--%><%
	String uimClass = (String) request.getAttribute("AjaxUIM.uimClass");
	JspHelper jh = JspHelper.getJspHelper(pageContext, uimClass, "attachments/attachments.jsp");
	String servletUrl = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass);
	XData pageDef = jh.getXml("pageDefinition", 2);
	Object heading = request.getAttribute("pageHeading");
%>
<html>
<head>
<title><%= XData.htmlString(heading == null ? "Documents" : heading.toString()) %></title>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/tt.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/javascript/ttSections.js"></script>
<script type="text/javascript">
var servletUrl = '<%= ServletUiModule.quotedString(servletUrl) %>';
function listAttachments() {
	return ttLoad(0, 'op=list');
}
function displayAttachmentEntry() {
	return ttLoad(1, 'op=attachmentEntry');
}
function attachMoreFiles(count) {
	return ttLoad(1, 'op=moreFiles&nextInputCount=' + count);
}
function removeFile(link, documentPath) {
	return ttLoad(0, 'op=removeFile&smServiceAttachmentsLink=' + encodeURIComponent(link)
		+ '&documentPath=' + encodeURIComponent(documentPath));
}
<%= pageDef.getText("/*/initFunction/javascript") %>
</script>
</head>
<body onload="<%= XData.htmlString(pageDef.getText("/*/initFunction/name")) %>()">
<h2 id="pageHeading"><%= XData.htmlString(heading == null ? "" : heading.toString()) %></h2>
<div id="section0"></div>
<div id="section1"></div>
<p><a href="<%= XData.htmlString(servletUrl) %>&amp;cancel=">Back to the menu</a></p>
</body>
</html>
