<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper" %><%--
  ConfirmFileUploadUIM section 0: the uploaded file's path, size and type.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio.misc.ConfirmFileUploadUIM", "file_upload/fileUpload-s0-confirm.jsp");
%><table class="ttFileUpload">
<tr><td class="labelField">File</td><td id="filePath"><%= XData.htmlString(jh.getString("filePath")) %></td></tr>
<tr><td class="labelField">Size</td><td id="fileSize"><%= XData.htmlString(jh.getString("fileSize")) %></td></tr>
<tr><td class="labelField">Type</td><td id="fileType"><%= XData.htmlString(jh.getString("fileType")) %></td></tr>
</table>
