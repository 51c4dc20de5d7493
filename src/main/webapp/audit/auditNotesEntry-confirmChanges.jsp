<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.evnoria.data.XData, norbelio.misc.ServletUiModule" %>
<%-- AuditNotesEntryUIM section 0, confirmChanges: the reason, saved against the changes just made (saveAuditTrail). --%><%
	String uimClass = "norbelio.audit.AuditNotesEntryUIM";
	String action = request.getContextPath() + "/servlet/" + uimClass
			+ "?uimId=" + ServletUiModule.getUimidFromRequestAttribute(request, uimClass) + "&section=0";
%>
<form id="auditNotes" method="post" action="<%= XData.htmlString(action) %>">
	<p>Your changes have been saved. Please give the reason for them.</p>
	<textarea name="reasonForChange" rows="4" cols="60"></textarea><br>
	<input type="submit" name="saveAuditTrail" value="Save">
</form>
