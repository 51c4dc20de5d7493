<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.JspHelper, norbelio.misc.NorbelioUtils, norbelio.misc.ServletUiModule" %>
<%-- Attachments section 1, moreFiles: inputCount file fields, uploaded together (uploadFiles). --%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "attachments/attachments-moreFiles.jsp");
	String uimClass = (String) request.getAttribute("AjaxUIM.uimClass");
	String action = request.getContextPath() + "/servlet/" + uimClass + "?uimId="
			+ ServletUiModule.getUimidFromRequestAttribute(request, uimClass) + "&section=1&uploadFiles=Y";
	int count = 1;
	try {
		count = Math.max(1, NorbelioUtils.parseInt(jh.getString("inputCount")));
	} catch (NumberFormatException e) {
	}
%>
<form id="uploadForm" method="post" enctype="multipart/form-data" action="<%= XData.htmlString(action) %>">
<%	for (int i = 1; i <= count; i++) { %>
	<input type="file" name="file<%= i %>"><br>
<%	} %>
	<input type="button" name="moreFiles" value="More files" onclick="return attachMoreFiles(<%= count + 1 %>);">
	<input type="submit" name="uploadButton" value="Upload">
</form>
