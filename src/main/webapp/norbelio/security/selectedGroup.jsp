<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="com.evnoria.data.XData, norbelio.misc.JspHelper" %><%--
  GroupRoleMapMaintUIM section 0, panel "select": the group chosen (groupMaster_data), whose
  roles section 1 shows.
--%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/security/selectedGroup.jsp");
	XData group = jh.getXml("groupMaster_data", 2);
	String groupCode = group.getText("/*/sysUserGroup/groupCode");
	String jsGroupCode = XData.htmlString(groupCode.replace("\\", "\\\\").replace("'", "\\'"));
%><h3 id="selectedGroup">User group <%= XData.htmlString(groupCode) %>: <%= XData.htmlString(group.getText("/*/sysUserGroup/name")) %></h3>
<input type="button" name="showMap" value="Roles" onclick="return secLoad(1, 'op=showMap&amp;groupCode=' + encodeURIComponent('<%= jsGroupCode %>'));">
<input type="button" name="searchButton" value="Search" onclick="return secLoad(0, 'op=search');">
