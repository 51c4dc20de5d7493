<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.AjaxUIM, norbelio.misc.JspHelper" %><%--
  GroupMasterMaintUIM section 0, panels "edit" and "add": a user group (usergroup_data, the
  record at /*/sysUserGroup). saveGroup() saves it; "Users" lists its users in section 1.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/GroupMasterMaint-s0-edit.jsp");
	boolean add = AjaxUIM.jspMode(request).equals("add");
	XData group = jh.getXml("usergroup_data", 1);
	String p = "/*/sysUserGroup/";
%><h3><%= add ? "New user group" : "User group " + XData.htmlString(group.getText(p + "groupCode")) %></h3>
<form id="groupEdit" onsubmit="return saveGroup();">
	<table>
		<tr><td>Group code</td><td><input type="text" name="groupCode" class="textField" size="20"
			value="<%= XData.htmlString(group.getText(p + "groupCode")) %>"<%= add ? "" : " readonly" %>></td></tr>
		<tr><td>Name</td><td><input type="text" name="name" class="textField" size="40" value="<%= XData.htmlString(group.getText(p + "name")) %>"></td></tr>
		<tr><td>Description</td><td><input type="text" name="description" class="textField" size="60" value="<%= XData.htmlString(group.getText(p + "description")) %>"></td></tr>
		<tr><td>Administrator (Y/N)</td><td><input type="text" name="administrator" class="textField" size="1" value="<%= XData.htmlString(add ? "N" : group.getText(p + "administrator")) %>"></td></tr>
		<tr><td>System (Y/N)</td><td><input type="text" name="system" class="textField" size="1" value="<%= XData.htmlString(add ? "N" : group.getText(p + "system")) %>"></td></tr>
		<tr><td>Email address</td><td><input type="text" name="emailAddress" class="textField" size="40" value="<%= XData.htmlString(group.getText(p + "emailAddress")) %>"></td></tr>
	</table>
	<input type="submit" name="saveButton" value="Save">
<%	if (!add) { %>	<input type="button" name="userList" value="Users" onclick="return showUserList();">
<%	} %>	<input type="button" name="searchButton" value="Search" onclick="return searchMode();">
</form>
