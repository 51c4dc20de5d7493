<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, com.evnoria.data.XNodes, norbelio.misc.JspHelper" %><%--
  PagenoMaintenanceUIM section 1, panel details: one row per page control type
  (rpPageControl_data) with the company's page numbers record of that type
  (pageNumberDetails_data): f1 its link (0 when there is none yet), f2 the type, f3 the prefix,
  f4 the length. Save sends them with op=savePageNumbers, Reset clears the section.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/misc/pagenoMaintenance-details.jsp");
	XData types = jh.getXml("rpPageControl_data", 2);
	XData numbers = jh.getXml("pageNumberDetails_data", 2);
%><%= jh.jspSectionStart() %>
<p>Company <%= XData.htmlString(jh.getString("selected_companyNo")) %>, building
<%= XData.htmlString(jh.getString("selected_buildingNo")) %>, department
<%= XData.htmlString(jh.getString("selected_departmentNo")) %></p>
<form id="section1_form" onsubmit="return false;">
<table class="ttList" border="1" cellspacing="0" cellpadding="3">
<tr><th>Type</th><th>Description</th><th>Prefix</th><th>Length</th><th>Next number</th></tr>
<%	XNodes rows = types.getNodes("/*/rpPageControl");
	while (rows.next()) {
		String type = rows.getText("pageControlType");
		XNodes number = numbers.getNodes("/*/pageNumbers[pageControlType='" + type.replace("'", "") + "']");
		boolean exists = number.next();
		String link = exists ? number.getText("coPageNumbersLink") : "0";
		String length = exists ? number.getText("pageNoLength") : "0"; %>
<tr class="ttRow">
	<td><input type="hidden" name="f1" value="<%= XData.htmlString(link) %>"><input type="hidden" name="f2" value="<%= XData.htmlString(type) %>"><%= XData.htmlString(type) %></td>
	<td><%= XData.htmlString(rows.getText("description")) %></td>
	<td><input type="text" class="textField" name="f3" size="10" value="<%= XData.htmlString(exists ? number.getText("pagePrefix") : "") %>"></td>
	<td><input type="text" class="textField" name="f4" size="4" value="<%= XData.htmlString(length) %>"></td>
	<td><%= XData.htmlString(exists ? number.getText("nextPageNo") : "") %></td>
</tr>
<%	} %>
</table>
<input type="button" name="savePageNumbers" value="Save" onclick="return savePageNumbers();">
<input type="button" name="reset" value="Reset" onclick="return resetPageNumbers();">
</form>
<%= jh.jspSectionEnd() %>
