<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper" %><%--
  UserMaintUIM section 1, panel "changePwd": the new password (pwd1) of the user chosen in
  section 0 (values companyNo, userCode); updatePwd() saves it (saveNewPwd).
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/UserMaint-s1-changePwd.jsp");
%><h3>Change the password of <%= XData.htmlString(jh.getString("userCode")) %></h3>
<form id="changePwd" onsubmit="return updatePwd();">
	<input type="hidden" name="companyNo" value="<%= XData.htmlString(jh.getString("companyNo")) %>">
	<input type="hidden" name="userCode" value="<%= XData.htmlString(jh.getString("userCode")) %>">
	<table>
		<tr><td>New password</td><td><input type="password" name="pwd1" class="textField" maxlength="<%= jh.getString("pwdLength") %>"></td></tr>
	</table>
	<input type="submit" name="savePassword" value="Save password">
	<input type="button" name="cancelButton" value="Cancel" onclick="return secLoad(1, 'op=blank');">
</form>
