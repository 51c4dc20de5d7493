<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.AjaxUIM, norbelio.misc.JspHelper" %><%--
  UserMaintUIM section 0, panels "edit" and "add": a user (user_data, the record at
  /*/sysUserMaster). saveUser() posts the fields with currentMode; in add mode the password is
  pwd1, in edit mode "Change password" opens the password panel in section 1. The user details
  of the linked employee or customer (userDetailsData) are shown when there are any.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/UserMaint-s0-edit.jsp");
	String mode = AjaxUIM.jspMode(request);
	boolean add = mode.equals("add");
	XData user = jh.getXml("user_data", 1);
	String p = "/*/sysUserMaster/";
	XData details = jh.getXml("userDetailsData", 3);
	String linkedName = "";
	if (details != null && !details.toString().equals("") && !details.getRootType().equals("notfound")) {
		linkedName = details.getText("/*/*/displayName") + details.getText("/*/*/customerName");
	}
	String companyNo = user.getText(p + "companyNo");
	if (companyNo.equals("")) {
		companyNo = jh.getCredentialString("companyNo");
	}
	String userType = user.getText(p + "userType");
%><h3><%= add ? "New user" : "User " + XData.htmlString(user.getText(p + "userCode")) %></h3>
<form id="userEdit" onsubmit="return saveUser();">
	<input type="hidden" name="currentMode" value="<%= add ? "add" : "edit" %>">
	<table>
		<tr><td>Company</td><td><input type="text" name="companyNo" class="textField" size="6" value="<%= XData.htmlString(companyNo) %>"></td></tr>
		<tr><td>User code</td><td><input type="text" name="userCode" class="textField" size="20" maxlength="<%= jh.getString("userCodeLength") %>"
			value="<%= XData.htmlString(user.getText(p + "userCode")) %>"<%= add ? "" : " readonly" %>></td></tr>
		<tr><td>Full name</td><td><input type="text" name="fullname" class="textField" size="40" value="<%= XData.htmlString(user.getText(p + "fullname")) %>"></td></tr>
		<tr><td>User type</td><td><select name="userType">
<%	String[][] types = { { "E", "Employee" }, { "C", "Customer" }, { "S", "Supplier" } };
	for (String[] t : types) { %>			<option value="<%= t[0] %>"<%= t[0].equals(userType) ? " selected" : "" %>><%= t[1] %></option>
<%	} %>		</select></td></tr>
		<tr><td>Link (employee, customer or supplier)</td><td><input type="text" name="userLink" class="textField" size="8"
			value="<%= XData.htmlString(user.getText(p + "userLink")) %>"> <%= XData.htmlString(linkedName) %></td></tr>
<%	if (add) { %>		<tr><td>Password</td><td><input type="password" name="pwd1" class="textField" maxlength="<%= jh.getString("pwdLength") %>"></td></tr>
<%	} %>		<tr><td>Notes</td><td><textarea name="notes" rows="2" cols="40"><%= XData.htmlString(user.getText(p + "notes")) %></textarea></td></tr>
		<tr><td>Administrator</td><td><input type="checkbox" name="administrator"<%= user.getText(p + "administrator").equals("Y") ? " checked" : "" %>></td></tr>
		<tr><td>System</td><td><input type="checkbox" name="system"<%= user.getText(p + "system").equals("Y") ? " checked" : "" %>></td></tr>
		<tr><td>Language</td><td><input type="text" name="language" class="textField" size="6" value="<%= XData.htmlString(user.getText(p + "language")) %>"></td></tr>
		<tr><td>Appearance</td><td><input type="text" name="appearance" class="textField" size="20" value="<%= XData.htmlString(user.getText(p + "appearance")) %>"></td></tr>
		<tr><td>Initial menu option</td><td><input type="text" name="initialMenuOption" class="textField" size="30" value="<%= XData.htmlString(user.getText(p + "initialMenuOption")) %>"></td></tr>
		<tr><td>Initial menu</td><td><input type="text" name="initialMenu" class="textField" size="30" value="<%= XData.htmlString(user.getText(p + "initialMenu").equals("") && add ? "mainMenu" : user.getText(p + "initialMenu")) %>"></td></tr>
	</table>
	<input type="submit" name="saveButton" value="Save">
<%	if (!add) { %>	<input type="button" name="changePassword" value="Change password" onclick="return showChangePwdPage();">
<%	} %>	<input type="button" name="searchButton" value="Search" onclick="return secLoad(0, 'op=searchMode');">
</form>
