<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.attachments.AttachmentsUIM, norbelio.attachments.AttachmentsUtil, norbelio.misc.JspHelper" %>
<%--
  Attachments section 0, list: the document's files (ATTACHMENT_DATA; documentPath is URL
  encoded), each with its icon, a download link (norbelio.misc.DownloadFileServlet) and,
  when attaching is allowed, a remove button.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "attachments/attachments-list.jsp");
	XNodes rows = jh.getXml(AttachmentsUIM.ATTACHMENT_DATA, 2).getNodes("/*/coAttachments");
	boolean allowed = Boolean.TRUE.equals(request.getAttribute("isAttachmentAllowed"));
	String download = request.getContextPath() + "/servlet/norbelio.misc.DownloadFileServlet?isEncoded=true&documentPath=";
%>
<table id="attachmentList" border="1" cellspacing="0" cellpadding="3">
	<tr><th>Document</th><th>Download</th><% if (allowed) { %><th>Remove</th><% } %></tr>
<%	while (rows.next()) {
		String name = rows.getText("documentName");
		String path = rows.getText("documentPath");
		String link = rows.getText("coAttachmentsLink"); %>
	<tr class="attachmentRow">
		<td><img src="<%= XData.htmlString(AttachmentsUtil.jspGetMimeImage(name, rows.getText("contentType"))) %>" alt="">
			<%= XData.htmlString(AttachmentsUtil.jspGetAttachmentOriginalName(name)) %></td>
		<td><a class="download" href="<%= XData.htmlString(download + path) %>">Download</a></td>
<%		if (allowed) { %>
		<td><input type="button" name="removeButton" value="Remove"
			onclick="return removeFile('<%= XData.htmlString(link) %>', '<%= XData.htmlString(path) %>');"></td>
<%		} %>
	</tr>
<%	} %>
</table>
